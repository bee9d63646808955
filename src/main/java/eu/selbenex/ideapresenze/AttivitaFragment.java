/*
 * Home screen for clocking: it shows the user's name, today's date and a live clock, and two
 * buttons that lead to starting a work unit or to choosing an extra activity. The attendance row
 * from the arguments decides which button works: start is enabled when there is no row or its
 * punch is not open, end only when a row has an open punch, so exactly one is enabled. A Timer
 * started in onCreateView refreshes the clock until onDestroy cancels it. Either button opens the
 * next fragment with the same row.
 */
package eu.selbenex.ideapresenze;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class: AttivitaFragment
 *
 * Menu principale di scelta del tipo di attività: unità lavorativa oppure attività extra
 */
public class AttivitaFragment extends AltoFragment {

    //region UI MEMBERS
    private View rootView;
    private Button btnInizio;
    private Button btnFine;
    private TextView lblUser;
    private TextView lblDate;
    private TextView lblClock;
    private ProgressBar activityIndicator;
    //endregion

    //region DATA MEMBERS
    private SimpleDateFormat clockDateFormatter;
    private Timer clockTimer;

    private RigaPresenza currentRigaPresenza;
    //endregion

    //region DRIVER MEMBERS
    private final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 1;
    //endregion

    //region WEB SERVICE
    private WebServiceManager webServiceManager;
    //endregion

    //region INIT
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // May be null; the button rules below treat null as no open punch.
        currentRigaPresenza = (RigaPresenza)getArguments().getSerializable("currentRigaPresenza");

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_attivita, null);

        lblUser = (TextView) rootView.findViewById(R.id.lblUser);
        lblDate = (TextView) rootView.findViewById(R.id.lblDate);
        lblClock = (TextView) rootView.findViewById(R.id.lblClock);
        btnInizio = (Button) rootView.findViewById(R.id.btnInizio);
        btnFine = (Button) rootView.findViewById(R.id.btnFine);
        activityIndicator = (ProgressBar) rootView.findViewById(R.id.activityIndicator);

        // Needs a logged-in user on the manager; a null currentUser throws here.
        lblUser.setText(webServiceManager.currentUser.fullName());

        // Uses the device's default locale, so the weekday and month names follow the system
        // language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM");
        lblDate.setText(dateFormat.format(new Date()));

        // The font is loaded from the app's assets each time the view is built, which with the
        // rootView check happens once per instance.
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/erbos_draco_1st_open_nbp.ttf");
        lblClock.setTypeface(face);

        // The formatter is kept in a field so every tick reuses it rather than creating one.
        clockDateFormatter = new SimpleDateFormat("HH:mm:ss");
        clockTimer = new Timer();
        // Starts with no delay and repeats every 500 ms, so the clock shows at once and the shown
        // second trails the real one by under half a second.
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, while views may only change on the
                // main thread, so the text update is posted there.
                AltoUtil.runOnMainThread(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        lblClock.setText(clockDateFormatter.format(new Date()));
                    }
                });
            }
        }, 0, 500);

        btnInizio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                gotoUnitaLavorativa();
            }
        });

        btnFine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                gotoAttivitaExtra();
            }
        });

        // The two conditions are complements: with no row or a closed punch only start is usable,
        // and with an open punch only end.
        btnInizio.setEnabled(currentRigaPresenza == null || !currentRigaPresenza.flagTimbrataAperta);
        btnFine.setEnabled(currentRigaPresenza != null && currentRigaPresenza.flagTimbrataAperta);

        // A disabled button is drawn at quarter opacity so its state is visible.
        btnInizio.setAlpha(btnInizio.isEnabled() ? 1.0f : 0.25f);
        btnFine.setAlpha(btnFine.isEnabled() ? 1.0f : 0.25f);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        TextView lblTitlebar = (TextView)toolbar.findViewById(R.id.lblTitle);
        lblTitlebar.setText(getString(R.string.attivita_fragment_title));

        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stops the Timer thread so the clock task stops running. A fragment rebuilt in the back
        // stack may never get its view, and so no timer.
        if (clockTimer != null) {
            clockTimer.cancel();
        }

        webServiceManager.removeDelegate(this);
    }
    //endregion

    //region RESTORE INSTANCE AND SAVE INSTANCE STATE
    @Override
    public void setupFragment(final Bundle savedInstanceState) {
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }
    //endregion

    //region GOTO FRAGMENTS
    private void gotoUnitaLavorativa() {

        UnitaLavorativaFragment fragment = new UnitaLavorativaFragment();

        Bundle bundle = new Bundle();
        // The row may be null here when none was passed in.
        bundle.putSerializable("currentRigaPresenza", currentRigaPresenza);
        fragment.setArguments(bundle);

        pushFragment(fragment, "unitaLavorativaFragment", true);
    }

    private void gotoAttivitaExtra() {

        AttivitaExtraFragment fragment = new AttivitaExtraFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("currentRigaPresenza", currentRigaPresenza);
        fragment.setArguments(bundle);

        pushFragment(fragment, "attivitaExtraFragment", true);
    }
    //endregion

}
