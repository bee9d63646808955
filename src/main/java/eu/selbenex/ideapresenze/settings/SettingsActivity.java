/*
 * Shows the preferences defined in pref_settings through a PreferenceFragment placed over the
 * activity's content area, so every edit is stored by the preference framework without code here.
 */
package eu.selbenex.ideapresenze.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import eu.selbenex.ideapresenze.R;

/**
 * Edits the installation settings that LoginActivity reads from the default SharedPreferences:
 * settingsCodiceCliente, settingsPartitaIva, settingsNome and settingsCognome.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace rather than add means a recreated activity still holds a single settings
        // fragment.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    /**
     * Only SettingsFragment may be started through this activity by fragment name; any other name
     * is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return SettingsFragment.class.getName().equals(fragmentName);
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);
        }
    }
}
