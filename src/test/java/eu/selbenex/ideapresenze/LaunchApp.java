/*
 * Launches the app under Robolectric the way the home screen would, then prints each screen it
 * reaches. launch grants fine location, turns the launcher intent into an activity class by name,
 * then builds and sets up that activity. It then advances the main looper three seconds so delayed
 * work runs, and builds and prints every activity started from the newest one in turn. print walks
 * the window's view tree through printTexts, which recurses into view groups and prints each
 * visible text view under its resource entry name, or its class name when it has no id.
 */
package eu.selbenex.ideapresenze;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host as a user would: the launcher intent, location allowed, the splash
 * delay, then prints the activity in front and the texts its views show. Run it with the command
 * in the README; it is left out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before the first activity is created, so the permission already holds when that
        // activity checks or requests it.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());

        // The launch intent names its component only by class name, so the class is loaded by
        // reflection and built with the intent it came with.
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        print(activity);

        // Moves the looper clock forward three seconds and runs every task that falls due,
        // including delayed posts made during setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next;
        // Each getNextStartedActivity call pops one intent, so the loop follows a chain of starts,
        // always from the newest activity, and ends when that one has started nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("Activity in front: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String name = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
            // Text wins over hint, and an empty view with no hint prints nothing; buttons and edit
            // texts are TextView subclasses and are caught here too.
            if (textView.getText().length() > 0)
                System.out.println("  " + name + ": " + textView.getText());
            else if (textView.getHint() != null)
                System.out.println("  " + name + ": (hint) " + textView.getHint());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
