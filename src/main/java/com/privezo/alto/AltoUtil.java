/*
 * Gathers static helpers for an Android app: alert, toast and progress dialogs built from app
 * resources, calendar date arithmetic, delayed or main-thread execution, loading a JSON array or
 * object from assets or private files, field string substitutions, simple checks, an MD5 hex
 * digest and a random MAC-style string. The methods share no state. The dialog helpers must run on
 * a thread that can show UI, and updateProgressDialog takes the dialog that showProgressDialog
 * returned.
 */
package com.privezo.alto;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import eu.selbenex.ideapresenze.R;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltoUtil {
    public interface  BackButtoInterface {
        public boolean shouldBack();
    }

    private static AltoUtil ourInstance = new AltoUtil();
    public static AltoUtil getInstance() {
        return ourInstance;
    }

    private AltoUtil() {
    }


    /**
     * Passes a null title, so the custom title view is hidden and only the message shows.
     */
    public static AlertDialog showWarning(Context context, String strMessage, DialogInterface.OnDismissListener listener)
    {
        return showWarning(context,null, strMessage, listener );
    }

    public static AlertDialog showWarning(Context context, String strMessage)
    {
        // Uses the R.string.attention resource as the title and attaches no dismiss listener.
        return showWarning(context, context.getResources().getString(R.string.attention), strMessage, null);
    }
    public static AlertDialog showWarning(Context context, String strTitle, String strMessage )
    {
        return showWarning(context, strTitle, strMessage, null );
    }
    /**
     * Builds a centred, black, 22sp custom title and one OK button whose null listener just
     * dismisses. The title view is set to GONE when strTitle is null so no empty band shows. A
     * given listener fires on any dismissal, including OK.
     */
    public static AlertDialog showWarning(Context context, String strTitle, String strMessage ,DialogInterface.OnDismissListener listener)
    {
        AlertDialog.Builder builder =  new AlertDialog.Builder(context);
        AlertDialog dialog;
        if (listener != null) {
            builder.setOnDismissListener(listener);
        }

        TextView textView = new TextView(context);
        textView.setText(strTitle);
        textView.setPadding(10, 15, 15, 10);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(22);
        builder.setCustomTitle(textView);
        textView.setVisibility(strTitle != null ? View.VISIBLE: View.GONE);

        builder.setMessage(strMessage);

        builder.setPositiveButton(context.getString(R.string.ok), null);

        dialog = builder.show();
        // The message TextView exists only once show() has built the dialog, so centring it has to
        // come after builder.show().
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        return dialog;
    }
    /**
     * color is a colour resource id resolved through getResources().getColor, not an ARGB value.
     */
    public static Toast showToast(Context context, String strMessage, int color) {
        Toast toast = Toast.makeText(context, strMessage, Toast.LENGTH_LONG);

        View view = toast.getView();
        view.setBackgroundResource(R.drawable.alto_toast_border);
        // The cast needs alto_toast_border to be a shape drawable that inflates to a
        // GradientDrawable; setColor then replaces its fill colour.
        GradientDrawable drawable =  (GradientDrawable)view.getBackground();
        drawable.setColor(context.getResources().getColor(color));

        TextView text = (TextView) view.findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);

        // Places the toast at the top centre, 40 pixels down from the top edge.
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 40);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
        return toast;
    }

	/*
	 * Progress Dialog
	 */
    public static AlertDialog showProgressDialog(final Context context,String message)
    {
        // Inflates dialog_progress, fills lblMessage and wires btnCancel to dismiss only. The
        // caller learns of a cancel only through the returned dialog, for example when isShowing()
        // turns false.
        AlertDialog.Builder dialogBuilder;
        LayoutInflater inflater;
        dialogBuilder = new AlertDialog.Builder(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_progress, null);


        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        final TextView lblMessage = (TextView)dialogView.findViewById(R.id.lblMessage);
        lblMessage.setText(message);

        Button btnCancel = (Button)dialogView.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

        return alertDialog;
    }
    public static void updateProgressDialog(AlertDialog alertDialog,String strMessage)
    {
        // Silently ignores a null or already dismissed dialog, for example after Cancel, so
        // repeated progress updates can keep calling it.
        if (alertDialog == null || !alertDialog.isShowing()) return;
        TextView lblMessage = (TextView)alertDialog.findViewById(R.id.lblMessage);
        lblMessage.setText(strMessage);
    }
    /**
     * month is zero-based like Calendar.MONTH (0 is January), and the result is local midnight.
     * Calendar is lenient by default, so getDate(y, 1, 30) rolls over into March.
     */
    public static Date getDate(int year, int month,int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTime();
    }
    /**
     * Adds days, then months, then years, each in turn, and the order matters at month ends. The
     * 30th of a 31-day month plus one day and one month becomes the 31st, then clamps to the last
     * day of the next month. Negative offsets go backward.
     */
    public static Date dateWithOffset(Date date,int dayOffset,int monthOffset,int yearOffset ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        calendar.add(Calendar.MONTH, monthOffset);
        calendar.add(Calendar.YEAR,yearOffset);
        return calendar.getTime();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so call this from a thread that has one,
     * usually the main thread. The runnable then runs on that same thread after dalay
     * milliseconds.
     */
    public static void delayRunnable(Runnable runnable, long dalay) {
        new Handler().postDelayed(runnable,dalay);
    }
    /**
     * Blocks the calling thread. An interrupt ends the wait early, is printed, and is not raised
     * again.
     */
    public static void justWait(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stream in chunks sized by available(), decodes each chunk as UTF-8, then parses
     * the text first as a JSONArray and then as a JSONObject; callers tell the two apart with
     * instanceof. Returns null if the file cannot be opened or read, or if neither parse succeeds.
     * islocal true reads from the APK assets, false from the app's private files.
     */
    public static Object loadJSON(Context context, String fileName, Boolean islocal) {
        try {
            InputStream is;
            if (islocal) {
                is = context.getAssets().open(fileName);
            } else {
                is =  context.openFileInput(fileName);
            }
            String json = new String();
            int size = is.available();
            while (size > 0) {
                byte[] buffer = new byte[size]; //declare the size of the byte array with size of the file
                int read = is.read(buffer); //read file
                json += new String(buffer, 0, read, "utf-8");
                size = is.available();
            }
            is.close();
            Boolean loaded = true;
            Object obj = null;
            try {
                obj = new JSONArray(json);
            } catch (JSONException e)
            {
                loaded = false;
            }
            if (!loaded)
            {
                try {
                    obj = new JSONObject(json);
                } catch (JSONException e)
                {
                    return null;
                }
            }
            return obj;

        } catch (Exception ex) {
            return  null;
        }
    }

    //rimuove tutti i doppi apici.
    public static String ipsAttendantPulisciApici(String strCampo)
    {
        // Trims, then drops every double quote. A null field throws inside the try and yields an
        // empty string.
        try {
            strCampo = strCampo.trim();
            return strCampo.replaceAll("\"","");
        }catch(Exception e)
        {
            return "";
        }

    }
    /**
     * Six random bytes become twelve uppercase hex digits with no separators, e.g. 0A1B2C3D4E5F.
     */
    public static String getRandomMACAddress () {
        Random rand = new Random();
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);

        // ANDing with 254 clears the lowest bit of the first byte, e.g. 0x0B becomes 0x0A.
        macAddr[0] &= (byte)254;  //clear the multicast bit to make it unicast


        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {

            if (sb.length() > 0)
                sb.append("");

            // %02x formats a byte as two digits even when it is negative, e.g. (byte)0xF0 gives
            // f0.
            sb.append(String.format("%02x", b));
        }


        return sb.toString().toUpperCase();
    }

    //sostituisce i separatori con caratteri alternativi.
    public static String ipsAttendantPulisci(String strCampo)
    {
        // Trims, then swaps . / # doubled-backslash : for , Ç ü { } using literal replace, not
        // regex. ipsAttendantRicostruisci applies the reverse mapping. A null field yields an
        // empty string.
        try {
            strCampo = strCampo.trim();
            strCampo = strCampo.replace(".",",");
            strCampo = strCampo.replace("/","Ç");
            strCampo = strCampo.replace("#","ü");
            // The Java literal is two backslash characters, so only a doubled backslash becomes {;
            // a single backslash is kept.
            strCampo = strCampo.replace("\\\\","{");
            strCampo = strCampo.replace(":","}");

            return strCampo;

        }catch(Exception e)
        {
            return "";
        }

    }

    /**
     * Applies the reverse substitutions. A round trip gives back the trimmed input only when it
     * held none of , Ç ü { } beforehand, because those characters are converted here too.
     */
    public static String ipsAttendantRicostruisci(String strCampo)

    {
        try {
            strCampo = strCampo.trim();
            strCampo = strCampo.replace(",",".");
            strCampo = strCampo.replace("Ç","/");
            strCampo = strCampo.replace("ü","#");
            strCampo = strCampo.replace("{","\\\\");
            strCampo = strCampo.replace("}",":");
            return strCampo;
        }catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric, including surrounding whitespace,
     * exponents like 1e3, NaN and Infinity.
     */
    public static boolean isNumeric(String field) {
        try
        {
            Double.parseDouble(field);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * A whitespace-only string such as " " does not count as empty here.
     */
    public static boolean isNullOrEmpty(String s)
    {
        try
        {
            return (s == null || s.isEmpty());
        }
        catch(NumberFormatException nfe)
        {

        }
        return true;
    }
    public static boolean isValidEmail(String mail) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher  matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * digits. An empty string comes back only when MD5 is unavailable.
     */
    public static String md5(final String s) {

        try
        {

            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // 0xFF & widens the byte as unsigned, so a negative byte gives two digits rather
                // than a sign-extended ffffffxx. The loop pads a single digit, e.g. a becomes 0a.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }


    /**
     * Always posts, so even on the main thread the runnable runs later, after the current message
     * finishes.
     */
    public static void runOnMainThread(Context context, Runnable runnable) {
        Handler mainThreadHandler = new Handler(context.getMainLooper());
        mainThreadHandler.post(runnable);
    }

}
