/*
 * Holds one lazily created object per process that owns the shared WebServiceManager and
 * descriptors of the app and device. init must run before anyone reads webServiceManager or the
 * device fields, because they stay null or zero until it does. isInitialized turns true only at
 * the end of init.
 */
package eu.selbenex.ideapresenze;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import eu.selbenex.ideapresenze.webservice.WebServiceManager;

/**
 * Application main class
 */
public class AppDelegate {

    //region APP SETTINGS
    public static String TAG = "IdeaPresenze";
    public boolean isInitialized = false;
    private static AppDelegate instance = null;
    //endregion

    //region MANAGERS
    public WebServiceManager webServiceManager;
    //endregion

    //region DEVICE AND DEBUG SETTINGS
    public String bundleId;
    public String deviceName;
    public String deviceModel;
    public String deviceVersion;
    public String deviceType;
    public String udid;
    public int appVersionCode;
    public String appVersionName;
    public String osVersion;
    //endregion

    //region SINGLETON METHODS
    private AppDelegate() {}

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static AppDelegate getInstance() {
        if (instance == null) {
            instance = new AppDelegate();
        }

        return instance;
    }

    /**
     * Each call builds a new WebServiceManager; fragments that already copied the old reference in
     * onCreate keep using it.
     */
    public void init (Context context)
    {
        webServiceManager = new WebServiceManager();

        bundleId = getClass().getPackage().getName();
        deviceName = "androidDeviceName";
        deviceModel = Build.MODEL;
        deviceVersion = String.valueOf(Build.VERSION.SDK_INT);
        deviceType = "android";
        appVersionCode = BuildConfig.VERSION_CODE;
        appVersionName = BuildConfig.VERSION_NAME;
        osVersion = Build.VERSION.RELEASE;

        // Reads the device's ANDROID_ID from secure settings; this is the only use of the context.
        udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        isInitialized = true;
    }
}
