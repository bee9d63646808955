package com.privezo.alto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import eu.selbenex.ideapresenze.R;

import java.util.ArrayList;

/**
 * Base fragment of the app: navigation inside the host AltoAppCompatActivity and the dialogs that
 * must be dismissed when the fragment goes away.
 */
public class AltoFragment extends Fragment {

    // popToRoot() stops at the nearest fragment that has this set.
    protected boolean isRootFragment = false;

    private boolean isFragmentSetup = false;
    private ArrayList<AlertDialog> dialogs = new ArrayList<>();

    public AltoFragment() {
        // A fragment rebuilt in the back stack is not created again until it is shown, but it has
        // its arguments: onSaveInstanceState keeps isRootFragment there for popToRoot().
        setArguments(new Bundle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getArguments().putBoolean("isRootFragment", isRootFragment);
    }

    /**
     * Called once the view exists, the first time the fragment's view is created, with the state
     * saved by onSaveInstanceState if the fragment is being recreated.
     */
    public void setupFragment(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isFragmentSetup) {
            isFragmentSetup = true;
            setupFragment(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (AlertDialog dialog : dialogs)
            dialog.dismiss();
        dialogs.clear();
    }

    /**
     * Puts fragment on top and on the back stack under tag. With replace it takes the place of
     * the current fragment, which stops; otherwise it is laid over it, which keeps running.
     */
    public void pushFragment(Fragment fragment, String tag, boolean replace) {
        android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (replace)
            transaction.replace(R.id.fragmentContainer, fragment, tag);
        else
            transaction.add(R.id.fragmentContainer, fragment, tag);
        transaction.addToBackStack(tag).commit();
    }

    public void popFragment(String tag) {
        ((AltoAppCompatActivity) getActivity()).popFragment(tag);
    }

    /**
     * Goes back to the nearest fragment below this one that is a root fragment, or to the first
     * fragment of the activity.
     */
    public void popToRoot() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            String name = fragmentManager.getBackStackEntryAt(i).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(name);
            if (fragment != this && fragment instanceof AltoFragment && (((AltoFragment) fragment).isRootFragment
                    || fragment.getArguments().getBoolean("isRootFragment"))) {
                fragmentManager.popBackStack(name, 0);
                return;
            }
        }
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Keeps an already shown dialog, to dismiss it with the fragment; null is ignored.
     */
    public void addDialog(AlertDialog dialog) {
        if (dialog != null)
            dialogs.add(dialog);
    }

    public void showDialog(AlertDialog dialog) {
        dialog.show();
        addDialog(dialog);
    }

    public AltoAppCompatActivity.DataRetainerFragment getDataRetainerFragment() {
        return ((AltoAppCompatActivity) getActivity()).getDataRetainerFragment();
    }
}
