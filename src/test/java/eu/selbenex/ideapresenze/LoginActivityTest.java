/*
 * Robolectric tests of the entry flow: the splash hands off to login, the settings screen writes
 * the values login reads, and login checks for missing settings and the licence key. storeSettings
 * writes the default preferences under the keys the settings fragment uses. storeActivationKey
 * writes the key into a separate private preferences file. startLogin then creates a fresh
 * LoginActivity that picks them up. Toasts are read through ShadowToast, so each assertion is on
 * the latest message the screen showed.
 */
package eu.selbenex.ideapresenze;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import eu.selbenex.ideapresenze.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The keys match the preference keys the settings fragment exposes in the second test; commit
     * writes at once, so an activity built right after sees the values.
     */
    private void storeSettings(String codiceCliente, String partitaIva, String nome, String cognome) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("settingsCodiceCliente", codiceCliente)
                .putString("settingsPartitaIva", partitaIva)
                .putString("settingsNome", nome)
                .putString("settingsCognome", cognome)
                .commit();
    }

    /**
     * Kept in a named preferences file apart from the default one that holds the settings.
     */
    private void storeActivationKey(String key) {
        context.getSharedPreferences("IdeaAziendaPreferences", Context.MODE_PRIVATE).edit()
                .putString("chiaveAttivazione", key).commit();
    }

    /**
     * setup runs create, start and resume, so views and their click listeners are in place before
     * a test clicks.
     */
    private LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void launcherOpensSplashWhichAsksLocationThenOpensLogin() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Drops any start made during setup, so the next intent popped is the one that follows the
        // permission answer.
        shadowOf(splash).clearNextStartedActivities();

        // Answers the location request as granted, as the system does after the user allows it.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The handoff is delayed: nothing has started after 1.9 s, and login has started after 2.1
        // s, so the delay ends between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsEnteredInSettingsActivityAreTheOnesLoginReads() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.btnSettings).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // The preferences fragment is looked up by the content container it was placed in.
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        String[][] values = {{"settingsCodiceCliente", "C001"}, {"settingsPartitaIva", "01234567890"},
                {"settingsNome", "Mario"}, {"settingsCognome", "Rossi"}};
        for (String[] value : values) {
            EditTextPreference preference = (EditTextPreference) fragment.findPreference(value[0]);
            preference.getEditText().setText(value[1]);
            // A positive click followed by dismiss is the dialog path that makes an
            // EditTextPreference store its field; setText alone only fills the dialog's edit text.
            preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
            preference.onDismiss(null);
        }
        assertEquals("Mario", PreferenceManager.getDefaultSharedPreferences(context).getString("settingsNome", ""));

        // All four read back: login goes past the settings check to the licence check.
        login.findViewById(R.id.btnLogin).performClick();
        // No activation key is stored in this test, so the licence error is what proves the
        // settings check passed.
        assertEquals(context.getString(R.string.error_licenza), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithASettingLeftEmptyShowsNoSettings() {
        // One empty value is enough for the settings check to fail, even with a key stored.
        storeSettings("C001", "01234567890", "Mario", "");
        storeActivationKey("KEY");
        LoginActivity login = startLogin();

        login.findViewById(R.id.btnLogin).performClick();

        assertEquals(context.getString(R.string.error_no_settings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceButtonFollowsStoredKeyAndRequestFailsWithoutLicenceServer() {
        storeSettings("C001", "01234567890", "Mario", "Rossi");
        // Without a stored key the button offers activation in red.
        Button button = startLogin().findViewById(R.id.btnLicenseManager);
        assertEquals(context.getString(R.string.btn_activate_license), button.getText().toString());
        assertEquals(context.getColor(R.color.ipsColorRed), button.getCurrentTextColor());

        storeActivationKey("KEY");
        // A new LoginActivity built after the key is stored shows deactivate in green, so the
        // button state is read when the activity is created.
        LoginActivity login = startLogin();
        button = login.findViewById(R.id.btnLicenseManager);
        assertEquals(context.getString(R.string.btn_deactivate_license), button.getText().toString());
        assertEquals(context.getColor(R.color.ipsColorGreen), button.getCurrentTextColor());

        // No licence server answers here, so the request ends in the no-internet toast and the
        // button keeps its deactivate label.
        button.performClick();
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(context.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.btn_deactivate_license), button.getText().toString());
    }
}
