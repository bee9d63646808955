package com.privezo.alto;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import eu.selbenex.ideapresenze.R;

import java.util.HashMap;

/**
 * Base activity of the app. It swaps fragments in the R.id.fragmentContainer view, keeps a retained
 * DataRetainerFragment for state that a Bundle cannot hold, and tells when Android killed the
 * process and is recreating this activity from saved state.
 */
public class AltoAppCompatActivity extends AppCompatActivity {

    /**
     * Implemented by activities that decide themselves whether back may leave them.
     */
    public interface BackButtonInterface extends AltoUtil.BackButtoInterface {
    }

    private static final String DATA_RETAINER_TAG = "dataRetainerFragment";

    // Static, so it is false only in a process that Android started again after killing the app.
    private static boolean isProcessAlive = false;

    // If false, leaving the activity with back asks for a confirmation first.
    protected boolean backWithoutAsk = false;

    private boolean isAndroidKilledMyApp = false;
    private DataRetainerFragment dataRetainerFragment;

    public AltoAppCompatActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After a kill a subclass calls this again with null: the activity is created already.
        if (isAndroidKilledMyApp) return;
        isAndroidKilledMyApp = savedInstanceState != null && !isProcessAlive;
        isProcessAlive = true;

        // After a kill nothing is restored: the fragments would find AppDelegate empty.
        super.onCreate(isAndroidKilledMyApp ? null : savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        dataRetainerFragment = (DataRetainerFragment) fragmentManager.findFragmentByTag(DATA_RETAINER_TAG);
        if (dataRetainerFragment == null) {
            dataRetainerFragment = new DataRetainerFragment();
            fragmentManager.beginTransaction().add(dataRetainerFragment, DATA_RETAINER_TAG).commitNow();
        }
    }

    /**
     * True when Android killed the process and is recreating this activity. In that case the app
     * is started again from its launcher activity and this one finishes.
     */
    public boolean checkIfAndroidKilledMyApp() {
        if (!isAndroidKilledMyApp)
            return false;

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        return true;
    }

    public DataRetainerFragment getDataRetainerFragment() {
        return dataRetainerFragment;
    }

    /**
     * Shows a top level fragment: the back stack is emptied, then the fragment replaces the
     * current one, and is put on the back stack under its tag when addToBackStack is true.
     */
    public void gotoFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Pops the back stack down to and including the entry of tag, or only the top entry when tag
     * is null. With nothing left to pop the activity finishes.
     */
    public void popFragment(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0)
            finish();
        else if (tag == null)
            fragmentManager.popBackStack();
        else
            fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popFragment(null);
        } else if (this instanceof BackButtonInterface) {
            if (((BackButtonInterface) this).shouldBack())
                finish();
        } else if (backWithoutAsk) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.confirm_exit_app))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        }
    }

    /**
     * Hands the answer to a permission request made with ActivityCompat on to the fragments; the
     * support library forwards only the requests that fragments made themselves.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode >> 16) != 0)
            return;
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Headless fragment kept across configuration changes, holding objects that cannot go in a
     * Bundle, such as a Path.
     */
    public static class DataRetainerFragment extends Fragment {
        public Snapshot snapshot = new Snapshot();

        public DataRetainerFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public static class Snapshot extends HashMap<String, Object> {
            public Snapshot() {
                super();
            }
        }
    }
}
