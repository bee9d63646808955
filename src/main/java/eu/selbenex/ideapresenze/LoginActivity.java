/*
 * Implements the login screen, which checks the device license with the web service before it
 * verifies the user's credentials. login() reads four settings from the default preferences and
 * needs a locally stored activation key before it sends a license check.
 * didGetCheckIpsAziendaLicenza then stores the returned company and URL on the shared
 * WebServiceManager and starts a cloud or plain login. didLogin publishes the user and opens
 * MainActivity. The license button activates or deactivates the license, which saves or clears the
 * activation key in the private IdeaAziendaPreferences file. Every callback ignores actions it did
 * not start by comparing identity against the action fields.
 */
package eu.selbenex.ideapresenze;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.privezo.alto.AltoAppCompatActivity;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.ideaazienda.Azienda;
import eu.selbenex.ideapresenze.ideaazienda.User;
import eu.selbenex.ideapresenze.settings.SettingsActivity;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Because the activity registers as a delegate of the app-wide WebServiceManager, it can receive
 * callbacks for actions started anywhere, so each handler first filters by identity against
 * loginAction or aziendaLicenzaAction.
 */
public class LoginActivity extends AltoAppCompatActivity implements
        WebServiceManager.WebServiceManagerDelegateAccess {

    // Members
    public SharedPreferences prefs;
    /**
     * Shared instance from AppDelegate; this screen writes its currentAzienda, currentUser and
     * WEB_SERVICE_URL, which other screens then read.
     */
    private WebServiceManager webServiceManager;

    // Settings values
    private String settingsCodiceCliente;
    /**
     * Reloaded from the default preferences on every login or license button press, so edits made
     * in SettingsActivity take effect without recreating this screen.
     */
    private String settingsPartitaIva;
    private String settingsNome;
    private String settingsCognome;

    // Components
    private EditText txtUsername;
    private EditText txtPassword;
    private Button btnLogin;
    private Button btnSettings;
    private Button btnLicenseManager;
    private CheckBox checkRememberMe;
    private ProgressBar activityIndicator;

    // Actions
    private WebServiceAction loginAction;
    /**
     * Single slot for whichever license request is pending (check, activate or deactivate);
     * starting a new one cancels the old, and loginAction is tracked the same way for the
     * credential request.
     */
    private WebServiceAction aziendaLicenzaAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Init app
        AppDelegate mDelegate = AppDelegate.getInstance();
        // Initialization runs once per process; later launches of this screen reuse the
        // AppDelegate state already built.
        if (!mDelegate.isInitialized) {
            mDelegate.init(this);
        }

        webServiceManager = mDelegate.webServiceManager;
        // Paired with removeDelegate in onDestroy so a finished activity stops receiving
        // callbacks.
        webServiceManager.addDelegate(this);

        setupView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Clean the web service manager from this
        webServiceManager.removeDelegate(this);

    }

    /**
     * Binds views and listeners, then fills the username, password and remember-me box from
     * IdeaAziendaPreferences.
     */
    private void setupView() {

        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.login();
            }
        });

        btnSettings = (Button) findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        btnLicenseManager = (Button) findViewById(R.id.btnLicenseManager);
        btnLicenseManager.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginActivity.this.licenseManager();
            }
        });

        // refresh the license manager button depending if the license is active
        this.RefreshFields();

        // RefreshFields has already run above; it needs only btnLicenseManager, which is bound
        // before it.
        checkRememberMe = (CheckBox) findViewById(R.id.checkRememberMe);
        checkRememberMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);

        // Missing values default to empty strings for the text fields and to false for the
        // checkbox.
        txtUsername.setText(retrieveUsername());
        txtPassword.setText(retrievePassword());
        checkRememberMe.setChecked(retrieveRememberMe());

        // clean the password if logged out
        Intent intent = getIntent();
        boolean loggedOut = intent.getBooleanExtra("logout", false);
        // A launch with extra logout=true blanks both the saved and the shown password but keeps
        // the username; setting the extra back to false means a later getIntent() read sees no
        // logout.
        if (loggedOut) {
            savePassword("");
            txtPassword.setText(null);
            intent.putExtra("logout", false);
        }
    }

    /**
     * First step of logging in: it checks the settings and the local license, then asks the server
     * to check the license; the credential login starts only in didGetCheckIpsAziendaLicenza.
     */
    private void login() {
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        settingsCodiceCliente = prefs.getString("settingsCodiceCliente", "");
        settingsPartitaIva = prefs.getString("settingsPartitaIva", "");
        settingsNome = prefs.getString("settingsNome", "");
        settingsCognome = prefs.getString("settingsCognome", "");
        // Empty when no activation has saved an address yet; it is sent as is.
        String macAddress = this.retrieveMacAddress();

        String appVersion = getString(R.string.ipsAttendantLicenseVersion);
        String deviceName = Build.MODEL;

        // All four settings must be non-empty; a blank surname, for example, shows
        // error_no_settings and sends nothing.
        if(settingsCodiceCliente.isEmpty() || settingsPartitaIva.isEmpty() || settingsCognome.isEmpty() || settingsNome.isEmpty()) {
            AltoUtil.showToast(this, getString(R.string.error_no_settings), R.color.ipsColorRed);
        } else {
            // Check license before log
            if(this.isLicenzaAttiva()) {
                // Cancelling any pending license request keeps one in flight and lets the callback
                // filter match only the new action.
                if (aziendaLicenzaAction != null) {
                    webServiceManager.cancelAction(aziendaLicenzaAction);
                }
                // The last argument joins first name and surname with no separator, so "Nome" and
                // "Cognome" give "NomeCognome".
                this.aziendaLicenzaAction = webServiceManager.getCheckIpsAziendaLicenza(settingsCodiceCliente, settingsPartitaIva, appVersion, macAddress, deviceName,settingsNome+settingsCognome);
                // Hidden again by whichever check callback, success or failure, matches this
                // action.
                activityIndicator.setVisibility(View.VISIBLE);
            }
            else {
                // Show toast for error
                AltoUtil.showToast(this, getString(R.string.error_licenza), R.color.ipsColorRed);
            }
        }
    }

    /**
     * Toggles the device license: it activates when no activation key is stored and deactivates
     * otherwise, using the same action slot as login.
     */
    private void licenseManager() {

        String deviceName = Build.MODEL;
        String appVersion = this.getString(R.string.ipsAttendantLicenseVersion);
        // When no address has been saved yet, a random MAC from AltoUtil is sent; it is persisted
        // only after activation succeeds, from the reply's macAddress.
        String macAddress = this.retrieveMacAddress().isEmpty() ? AltoUtil.getRandomMACAddress() : this.retrieveMacAddress();

        // Load default prefs
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        settingsCodiceCliente = prefs.getString("settingsCodiceCliente", "");
        settingsPartitaIva = prefs.getString("settingsPartitaIva", "");
        settingsNome = prefs.getString("settingsNome", "");
        settingsCognome = prefs.getString("settingsCognome", "");

        // Same rule as login: all four settings must be non-empty.
        if(settingsCodiceCliente.isEmpty() || settingsPartitaIva.isEmpty() || settingsCognome.isEmpty() || settingsNome.isEmpty()) {
            AltoUtil.showToast(this, getString(R.string.error_no_settings), R.color.ipsColorRed);
        } else {

            // Se la licenza non è attiva
            if(!this.isLicenzaAttiva()) {
                // Prima di tutto svuoto l'azione nel caso ne esistesse una precedente
                if (aziendaLicenzaAction != null) {
                    webServiceManager.cancelAction(aziendaLicenzaAction);
                }

                // Effettuo le chiamate attivando la licenza
                this.aziendaLicenzaAction = webServiceManager
                        .getAttivaIpsAziendaLicenza(settingsCodiceCliente,
                                settingsPartitaIva, appVersion, macAddress, deviceName, settingsNome+settingsCognome);

                activityIndicator.setVisibility(View.VISIBLE);
            }
            else {
                // Deactivation sends the stored MAC address, or the random fallback computed above
                // if none is stored.
                if (aziendaLicenzaAction != null) {
                    webServiceManager.cancelAction(aziendaLicenzaAction);
                }
                // Effettuo le chiamate per disattivare la licenza
                this.aziendaLicenzaAction = webServiceManager
                        .getDisattivaIpsAziendaLicenza(settingsCodiceCliente,
                                settingsPartitaIva, appVersion, macAddress, deviceName, settingsNome+settingsCognome);
                activityIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Button styling follows isLicenzaAttiva: green with the deactivate label when a key is
     * stored, red with the activate label otherwise; call it after every change to the stored key.
     */
    private void RefreshFields() {

        this.btnLicenseManager.setBackgroundResource(isLicenzaAttiva() ? R.drawable.button_rounded_white_border_green : R.drawable.button_rounded_white_border_red);
        this.btnLicenseManager.setText(isLicenzaAttiva() ? R.string.btn_deactivate_license : R.string.btn_activate_license );
        this.btnLicenseManager.setTextColor(isLicenzaAttiva() ? getResources().getColor(R.color.ipsColorGreen) : getResources().getColor(R.color.ipsColorRed));
    }

    /**
     * The license counts as active purely because a non-empty activation key is stored locally;
     * the server is asked only through the check call in login.
     */
    private boolean isLicenzaAttiva() {
        return !this.retrieveChiaveAttivazione().isEmpty();
    }

    @Override
    public void didGetAttivaIpsAziendaLicenza(WebServiceAction action,
                                              Azienda azienda) {

        // Replies to actions not started here, or already replaced by a newer request, are dropped
        // so they cannot change the indicator or the stored state.
        if (action != aziendaLicenzaAction) {
            return;
        }
        // Clearing the slot means the next request will not try to cancel an action that has
        // already completed.
        aziendaLicenzaAction = null;

        activityIndicator.setVisibility(View.GONE);

        if(azienda != null) {
            // The manager's base URL switches to the one the company returned, so the following
            // requests go there.
            webServiceManager.currentAzienda = azienda;
            webServiceManager.WEB_SERVICE_URL = azienda.webServiceURL;
            // Saving the key makes isLicenzaAttiva true; RefreshFields then relabels the button as
            // deactivate.
            this.saveChiaveAttivazione(azienda.chiaveAttivazione);
            this.saveMacAddress(azienda.macAddress);
            this.RefreshFields();


            AltoUtil.showToast(this, getString(R.string.ipsAttendantLicenseActivationOk), R.color.ipsColorGreen);
        }
        else {
            // Show toast for error
            AltoUtil.showToast(LoginActivity.this, getString(R.string.error_licenza), R.color.ipsColorRed);
        }
    }

    @Override
    public void didFailGetAttivaIpsAziendaLicenza(WebServiceAction action,
                                                  AltoReturnCode errorCode) {

        if (action != aziendaLicenzaAction) {
            return;
        }
        aziendaLicenzaAction = null;

        activityIndicator.setVisibility(View.GONE);

        // Show toast for error
        WebServiceManager.manageWebServiceFail(this, errorCode, AltoUtil.isNullOrEmpty(errorCode.message) ? getString(R.string.ipsAttendantLicenseError) : errorCode.message, null, true, false);
    }

    @Override
    public void didGetDisattivaIpsAziendaLicenza(WebServiceAction action,
                                                 Azienda azienda) {

        if (action != aziendaLicenzaAction) {
            return;
        }
        aziendaLicenzaAction = null;

        activityIndicator.setVisibility(View.GONE);

        if(azienda != null) {
            // Only the key is cleared; the saved MAC address stays, so a later activation sends
            // the same one.
            webServiceManager.currentAzienda = null;
            this.saveChiaveAttivazione("");
            this.RefreshFields();

            AltoUtil.showToast(this, getString(R.string.ipsAttendantLicenseDeactivationOk), R.color.ipsColorGreen);

        }
        else {
            // Show toast for error
            AltoUtil.showToast(LoginActivity.this, getString(R.string.error_licenza), R.color.ipsColorRed);
        }
    }

    @Override
    public void didFailGetDisattivaIpsAziendaLicenza(WebServiceAction action,
                                                     AltoReturnCode errorCode) {

        if (action != aziendaLicenzaAction) {
            return;
        }
        aziendaLicenzaAction = null;

        activityIndicator.setVisibility(View.GONE);

        // Show toast for error
        WebServiceManager.manageWebServiceFail(this, errorCode, AltoUtil.isNullOrEmpty(errorCode.message) ? getString(R.string.ipsAttendantLicenseError) : errorCode.message, null, true, false);
    }

    /**
     * Second step of logging in: it continues only when the reply is non-null, the company's
     * isLicenzaValida is true and a key is still stored locally.
     */
    @Override
    public void didGetCheckIpsAziendaLicenza(WebServiceAction action,
                                             Azienda azienda) {

        if (action != aziendaLicenzaAction) {
            return;
        }
        aziendaLicenzaAction = null;

        activityIndicator.setVisibility(View.GONE);

        if(azienda != null && azienda.isLicenzaValida && this.isLicenzaAttiva()) {
            webServiceManager.currentAzienda = azienda;
            webServiceManager.WEB_SERVICE_URL = azienda.webServiceURL;
            // Username and remember-me choice are saved once the license passes, before the
            // credentials are verified.
            this.saveUsername(txtUsername.getText().toString());
            this.saveRememberMe(checkRememberMe.isChecked());

            if (loginAction != null) {
                this.webServiceManager.cancelAction(loginAction);
            }

            // Cloud companies log in with codiceAzienda and partitaIva plus the typed credentials,
            // and others with username and password only; the fields are read now, when the reply
            // arrives, not when the button was pressed.
            if(webServiceManager.currentAzienda.isIpsAttendantCloud) {
                this.loginAction = webServiceManager
                        .loginIpsAttendantCloud(webServiceManager.currentAzienda.codiceAzienda, webServiceManager.currentAzienda.partitaIva, txtUsername.getText().toString(),
                                txtPassword.getText().toString());
            }
            else {
                this.loginAction = webServiceManager
                        .login(txtUsername.getText().toString(), txtPassword.getText().toString());
            }
            // Shown again for the login request, because the license reply hid it above.
            activityIndicator.setVisibility(View.VISIBLE);
        }
        else {
            // Show toast for error
            AltoUtil.showToast(this, getString(R.string.error_licenza), R.color.ipsColorRed);
        }
    }

    @Override
    public void didFailGetCheckIpsAziendaLicenza(WebServiceAction action,
                                                   AltoReturnCode errorCode) {

        if (action != aziendaLicenzaAction) {
            return;
        }
        aziendaLicenzaAction = null;

        activityIndicator.setVisibility(View.GONE);

        // Show toast for error
        WebServiceManager.manageWebServiceFail(this, errorCode, AltoUtil.isNullOrEmpty(errorCode.message) ? getString(R.string.ipsAttendantLicenseError) : errorCode.message, null, true, false);
    }

    /**
     * Same flow as the check reply, but it takes the first company of a list; an empty list leaves
     * azienda null and shows the license error.
     */
    @Override
    public void didGetAziendaLicenza(WebServiceAction action,
                                     ArrayList<Azienda> aziende) {

        if (action != aziendaLicenzaAction) {
            return;
        }

        Azienda azienda = null;

        aziendaLicenzaAction = null;

        activityIndicator.setVisibility(View.GONE);

        if(aziende.size() > 0) {
            azienda = aziende.get(0);
        }

        if(azienda != null && azienda.isLicenzaValida && this.isLicenzaAttiva()) {
            webServiceManager.currentAzienda = azienda;
            webServiceManager.WEB_SERVICE_URL = azienda.webServiceURL;
            this.saveUsername(txtUsername.getText().toString());
            this.saveRememberMe(checkRememberMe.isChecked());

            if (loginAction != null) {
                this.webServiceManager.cancelAction(loginAction);
            }

            if(webServiceManager.currentAzienda.isIpsAttendantCloud) {
                this.loginAction = webServiceManager
                        .loginIpsAttendantCloud(webServiceManager.currentAzienda.codiceAzienda, webServiceManager.currentAzienda.partitaIva, txtUsername.getText().toString(),
                                txtPassword.getText().toString());
            }
            else {
                this.loginAction = webServiceManager
                        .login(txtUsername.getText().toString(), txtPassword.getText().toString());
            }
            activityIndicator.setVisibility(View.VISIBLE);
        }
        else {
            // Show toast for error
            AltoUtil.showToast(this, getString(R.string.error_licenza), R.color.ipsColorRed);
        }
    }

    @Override
    public void didFailGetAziendaLicenza(WebServiceAction action,
                                           AltoReturnCode errorCode) {

        if (action != aziendaLicenzaAction) {
            return;
        }
        aziendaLicenzaAction = null;

        activityIndicator.setVisibility(View.GONE);

        // Show toast for error
        WebServiceManager.manageWebServiceFail(this, errorCode, getString(R.string.error_licenza), null, true, false);
    }

    /**
     * Final step of logging in: it saves or clears the password according to the remember-me box,
     * publishes the user on the manager and moves to MainActivity.
     */
    @Override
    public void didLogin(WebServiceAction action, User user) {

        if (action != loginAction) {
            return;
        }

        loginAction = null;

        activityIndicator.setVisibility(View.GONE);

        // The box is read at reply time, so unticking it while the request runs still clears the
        // saved password.
        if (checkRememberMe.isChecked()) {
            savePassword(txtPassword.getText().toString());
        } else {
            savePassword(null);
        }

        // Set before gotoMain so MainActivity finds the user already on the shared manager.
        webServiceManager.currentUser = user;

        gotoMain();
    }

    @Override
    public void didFailLogin(WebServiceAction action, AltoReturnCode errorCode) {

        if (action != loginAction) {
            return;
        }

        loginAction = null;

        activityIndicator.setVisibility(View.GONE);

        WebServiceManager.manageWebServiceFail(this, errorCode, getString(R.string.error_logging_in), null, true, false);
    }

    /**
     * Handles the cloud login reply exactly like didLogin.
     */
    @Override
    public void didGetLoginIpsAttendantCloud(WebServiceAction action, User user) {

        if (action != loginAction) {
            return;
        }

        loginAction = null;

        activityIndicator.setVisibility(View.GONE);

        if (checkRememberMe.isChecked()) {
            savePassword(txtPassword.getText().toString());
        } else {
            savePassword(null);
        }

        webServiceManager.currentUser = user;

        gotoMain();
    }

    @Override
    public void didFailGetLoginIpsAttendantCloud(WebServiceAction action, AltoReturnCode errorCode) {

        if (action != loginAction) {
            return;
        }

        loginAction = null;

        activityIndicator.setVisibility(View.GONE);

        WebServiceManager.manageWebServiceFail(this, errorCode, getString(R.string.error_logging_in), null, true, false);
    }

    /**
     * Empty: this screen takes no action on logout replies.
     */
    @Override
    public void didLogout(WebServiceAction action) {
    }

    @Override
    public void didFailLogout(WebServiceAction action, AltoReturnCode errorCode) {
    }

    /**
     * Every retrieve and save helper uses the private IdeaAziendaPreferences file, which is
     * separate from the default preferences that hold the settings.
     */
    private String retrieveUsername() {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        return preferences.getString("username", "");
    }

    private String retrievePassword() {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        return preferences.getString("password", "");
    }

    private String retrieveChiaveAttivazione() {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        String chiaveAttivazione = preferences.getString("chiaveAttivazione", "");
        return chiaveAttivazione;
    }

    private String retrieveMacAddress() {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        String macAddress = preferences.getString("macAddress", "");
        return macAddress;
    }

    private boolean retrieveRememberMe() {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("rememberMe", false);
    }

    /**
     * apply() writes to disk in the background, but the new value is visible to the next read
     * straight away.
     */
    private void saveUsername(String username) {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("username", username);
        editor.apply();
    }

    private void savePassword(String password) {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("password", password);
        editor.apply();
    }

    private void saveRememberMe(boolean rememberMe) {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("rememberMe", rememberMe);
        editor.apply();
    }

    /**
     * The stored key alone decides isLicenzaAttiva; an empty string means no license.
     */
    private void saveChiaveAttivazione(String chiaveAttivazione) {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("chiaveAttivazione", chiaveAttivazione);
        editor.apply();
    }

    /**
     * Called only on successful activation, with the address the server returned.
     */
    private void saveMacAddress(String macAddress) {
        SharedPreferences preferences = getSharedPreferences(
                "IdeaAziendaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("macAddress", macAddress);
        editor.apply();
    }

    /**
     * finish() removes the login screen from the back stack, so Back from MainActivity does not
     * return here; the extra isLoginAccess tells MainActivity that it came from this screen.
     */
    private void gotoMain() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isLoginAccess", true);
        startActivity(intent);
        finish();
    }

    /**
     * Copies the bundled sample.pdf asset into the cache directory once and opens it in
     * PdfReaderActivity; later calls reuse the cached copy.
     */
    private void gotoTestDocumentoPdf() {

        try {
            File document = new File(getCacheDir(), "sample.pdf");
            if (!document.exists()) {
                InputStream inputStream = getAssets().open("sample.pdf");
                FileOutputStream fileOutputStream = new FileOutputStream(
                        document);
                byte[] buffer = new byte[1024];
                int size;
                // read returns -1 at end of stream; only size bytes of each 1024-byte chunk are
                // written, so the final partial chunk is not padded.
                while ((size = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, size);
                }
                inputStream.close();
                fileOutputStream.close();
            }

            Intent intent = new Intent(this, PdfReaderActivity.class);
            // File is Serializable, so it goes into the intent as a serializable extra.
            intent.putExtra("pdfFile", document);
            startActivity(intent);
        } catch (Exception e) {
            // Any failure is only logged under the tag IPS; no message is shown to the user.
            Log.e("IPS", e.toString());
        }
    }

    /**
     * Progress values are ignored; the indicator is only shown or hidden.
     */
    @Override
    public void didProgress(WebServiceAction action, float percent) {

    }
}
