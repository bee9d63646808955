package eu.selbenex.ideapresenze.misc;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filtro per le quantità
 */
public class QtaInputFilter implements InputFilter {
    /**
     * Accepts up to three digits with an optional comma and up to three decimals, as the dialog
     * pre-fills them, or empty text, or a lone comma. Examples: "120,5" and "," match, "1234"
     * does not.
     */
    private Pattern txtQtaPattern = Pattern.compile("[0-9]{0,3}((,[0-9]{0,3})?)||(,)?");

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // The check runs on the text the edit would leave, with dots read as the commas they
        // become. Returning "" drops the incoming characters; returning null keeps them unchanged.
        String result = "" + dest.subSequence(0, dstart) + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        Matcher m = txtQtaPattern.matcher(result.replace('.', ','));
        if (!m.matches())
            return "";

        return null;
    }
}
