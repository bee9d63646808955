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
     * Accepts up to three digits with an optional comma and up to two decimals, or empty text, or
     * a lone comma. Examples: "120,5" and "," match, "1234" does not.
     */
    private Pattern txtQtaPattern = Pattern.compile("[0-9]{0,3}((,[0-9]{0,2})?)||(,)?");

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // The check runs on dest, the text already in the field. Returning "" drops the incoming
        // characters; returning null keeps them unchanged.
        Matcher m = txtQtaPattern.matcher(dest);
        if (!m.matches())
            return "";

        return null;
    }
}
