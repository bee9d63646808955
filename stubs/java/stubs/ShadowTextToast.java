/*
 * Stand-in for the host, not part of the app: Android gives an app that targets an SDK below 30 a
 * text toast whose view holds a TextView with id android.R.id.message, and AltoUtil.showToast
 * styles that view. Robolectric's ShadowToast makes no view; this shadow, registered for all tests
 * in robolectric.properties, adds that standard view and keeps ShadowToast's bookkeeping.
 */
package stubs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);

        LinearLayout view = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
