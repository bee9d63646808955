/*
 * Hosts one RapportinoFragment for the Rapportino passed in the intent extras under
 * "currentRapportino", and guards leaving with a confirmation dialog. The static canBack flag is
 * shared with RapportinoFragment, which sets it when a save starts or a PDF arrives and clears it
 * when a save fails. While canBack is false and the back stack is empty, back asks before leaving.
 * On a fresh start onCreate reads the extra and builds the toolbar, then setupActivity resets
 * canBack and shows the fragment.
 */
package eu.selbenex.ideapresenze;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.privezo.alto.AltoAppCompatActivity;

import eu.selbenex.ideapresenze.ideaazienda.Rapportino;

public class RapportinoActivity extends AltoAppCompatActivity implements AltoAppCompatActivity.BackButtonInterface {

    public Rapportino currentRapportino;
    private Toolbar toolbar;

    // Se true si puo tornare indietro senza chiedere conferma
    public static boolean canBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_rapportino);

        // When checkIfAndroidKilledMyApp reports true, reading extras and showing the fragment are
        // skipped; super.onCreate is called again with null and AppDelegate is reinitialised
        // instead.
        if (checkIfAndroidKilledMyApp()) {
            super.onCreate(null);
            AppDelegate.getInstance().init(getApplicationContext());
            return;
        }

        // The intent must carry extras holding this key, since getExtras() is dereferenced
        // directly.
        currentRapportino = (Rapportino)getIntent().getExtras().getSerializable("currentRapportino");

        createActionBar();

        this.backWithoutAsk = true;

        setupActivity(savedInstanceState);

    }

    private void setupActivity(Bundle savedInstanceState) {

        // Only on a first creation: after a restore the fragment manager recreates the fragment
        // and canBack keeps its static value.
        if (savedInstanceState == null) {
            // canBack is static and outlives earlier instances, so it is reset here so that a true
            // left over from before does not skip the confirmation.
            canBack = false;
            gotoRapportino();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    private void createActionBar() {

        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void gotoRapportino() {

        RapportinoFragment rapportinoFragment = new RapportinoFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("currentRapportino", currentRapportino);
        rapportinoFragment.setArguments(arguments);

        gotoFragment(rapportinoFragment, "rapportinoFragment", false);
    }

    @Override
    public void onBackPressed() {

        // With fragments pushed on the back stack, back just pops one without asking; the
        // confirmation applies only at the root screen.
        if (this.getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            if (!canBack) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.confirm_exit_rapportino))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // canBack is set before the base back handling so that shouldBack
                                // already answers true during it.
                                canBack = true;
                                RapportinoActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                this.popFragment(null);
            }
        }
        else {
            this.popFragment(null);
        }
    }

    /**
     * Reports the same static flag to the base class through BackButtonInterface.
     */
    @Override
    public boolean shouldBack() {
        return canBack;
    }
}
