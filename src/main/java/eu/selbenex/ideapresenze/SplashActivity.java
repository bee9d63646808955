/*
 * Splash screen that initialises the shared AppDelegate with this activity, asks for location
 * permission if needed, and then opens LoginActivity with a fade after a 2000 ms delay. On Android
 * M and later, if ACCESS_FINE_LOCATION is not yet granted, onCreate requests it and the login step
 * starts from onRequestPermissionsResult. Otherwise onCreate starts it directly. The login step
 * runs whether the permission is granted or denied.
 */
package eu.selbenex.ideapresenze;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.privezo.alto.AltoAppCompatActivity;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.webservice.WebServiceManager;

public class SplashActivity extends AltoAppCompatActivity {

    private WebServiceManager webServiceManager;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the reply to the location
     * request.
     */
    private final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 1;

    public SplashActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        AppDelegate appDelegate = AppDelegate.getInstance();
        appDelegate.init(SplashActivity.this);
        webServiceManager = appDelegate.webServiceManager;

        if (checkLocalizationPermission()) {
            gotoMain();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void goOn() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private boolean checkLocalizationPermission() {
        // Before API 23 permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perm = android.Manifest.permission.ACCESS_FINE_LOCATION;
            if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
                // Returning false stops onCreate from going on; the permission callback continues
                // instead.
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case REQUEST_PERMISSION_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
                gotoMain();
                break;

        }
    }

    private void gotoMain() {
        // goOn runs after 2000 ms. This activity is not finished here.
        AltoUtil.delayRunnable(new Runnable() {
            @Override
            public void run() {
                goOn();
            }
        }, 2000);
    }

}
