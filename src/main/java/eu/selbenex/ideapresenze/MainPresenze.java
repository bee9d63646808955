/*
 * Home screen for attendance stamping: it shows the current user, today's date, a live clock and,
 * for cloud companies, the time of the last stamp. The flag currentAzienda.isIpsAttendantCloud,
 * read at click time, picks what the two main buttons do: in cloud mode each registers a stamp
 * directly, otherwise one starts the attivaTimbrate request and the other only shows a toast.
 * Requests go through the app-wide WebServiceManager, whose replies come back through the delegate
 * methods; each reply is matched by reference against attivaTimbrateAction, so only the latest
 * request started here is handled. A successful attivaTimbrate pushes AttivitaFragment with a
 * RigaPresenza, and a successful cloud stamp stores the device time in shared preferences and
 * refreshes the label. While started, the fragment also listens on the EventBus for GotoMainEvent,
 * which pops navigation back to this root fragment.
 */
package eu.selbenex.ideapresenze;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// =====================================================================================================================
public class MainPresenze extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateTimbrate
{
    // Types
    public static class GotoMainEvent {}

    // Variables
    private View rootView;
    private TextView lblUser;
    private TextView lblDate;
    private TextView lblClock;
    /**
     * Only shown in cloud mode when a saved stamp date exists; otherwise it is set INVISIBLE, so
     * its space in the layout is kept.
     */
    private TextView lblDateUltimaTimbrata;
    /**
     * Created in onCreateView and cancelled only in onDestroy, so it keeps ticking while the
     * fragment sits in the back stack.
     */
    private Timer clockTimer;
    /**
     * Shared by every timer tick, but each format call runs on the main thread through
     * runOnMainThread, so it is never used by two threads at once.
     */
    private SimpleDateFormat clockDateFormatter;
    private Button btnAttivita;
    private Button btnMessaggi;
    private Button btnStorico;
    /**
     * Made visible when a button starts a request, and hidden again only by the matching success
     * or failure callback.
     */
    private ProgressBar activityIndicator;

    /**
     * The single instance held by AppDelegate and shared with the other fragments; its currentUser
     * and currentAzienda supply every value this screen shows or sends.
     */
    private WebServiceManager webServiceManager;

    /**
     * Holds the action of the last request started by either main button, for both the
     * attivaTimbrate and the cloud path. A second tap overwrites it, so the reply to the earlier
     * request fails the reference check in the callbacks and is ignored. Each callback that
     * accepts a reply sets it back to null.
     */
    private WebServiceAction attivaTimbrateAction;

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Flag
        this.isRootFragment = true;
        // Current
        AppDelegate appDelegate = AppDelegate.getInstance();
        // Registering here rather than in onStart means replies still reach this fragment while it
        // is stopped underneath other fragments; the pairing removeDelegate is in onDestroy.
        this.webServiceManager = appDelegate.webServiceManager;
        this.webServiceManager.addDelegate(this);
        // Setup Menu
        this.setHasOptionsMenu(true);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Root
        if (this.rootView != null)
            return this.rootView;
        // The root view is cached, so the lookups, timer and listeners below are set up once per
        // fragment instance, and later calls return the same view.
        this.rootView = inflater.inflate(R.layout.fragment_presenze, null);

		// ---------------------------------------------------
		// Views
		// ---------------------------------------------------
        this.lblUser = (TextView)this.rootView.findViewById(R.id.lblUser);
        this.lblDate = (TextView)this.rootView.findViewById(R.id.lblDate);
        this.lblClock = (TextView)this.rootView.findViewById(R.id.lblClock);
        this.lblDateUltimaTimbrata = (TextView)this.rootView.findViewById(R.id.lblDateUltimaTimbrata);
        this.btnAttivita = (Button)this.rootView.findViewById(R.id.btnAttivita);
        this.btnMessaggi = (Button)this.rootView.findViewById(R.id.btnMessaggi);
        this.btnStorico = (Button)this.rootView.findViewById(R.id.btnStorico);
        this.activityIndicator = (ProgressBar)this.rootView.findViewById(R.id.activityIndicator);

		// ---------------------------------------------------
		// Setup
		// ---------------------------------------------------
        // User
        this.lblUser.setText(this.webServiceManager.currentUser.fullName());
        // Date
        SimpleDateFormat formatter = new SimpleDateFormat("EEE dd MMM");
        // Formatted once with the default locale; in an English locale the pattern gives text such
        // as "Fri 03 May". Because the view is cached, it is not refreshed if the fragment
        // outlives the day.
        this.lblDate.setText(formatter.format(new Date()));
        // Clock
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/erbos_draco_1st_open_nbp.ttf");
        // The asset font is loaded only once per fragment instance, since this code runs only when
        // the cached view is first built.
        this.lblClock.setTypeface(font);
        // Clock Formatter
        this.clockDateFormatter = new SimpleDateFormat("HH:mm:ss");
        // Clock Start
        this.clockTimer = new Timer();
        // Delay 0 and period 500 ms, so the first tick is immediate and the seconds field never
        // lags the wall clock by more than half a second. The task runs on the Timer's own
        // background thread, which is why the label update is posted to the main thread.
        this.clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                AltoUtil.runOnMainThread(getContext(), new Runnable() {
                    @Override
                    public void run()
                    {
                        // The pattern gives a 24-hour time, for example 14:05:09.
                        lblClock.setText(clockDateFormatter.format(new Date()));
                    }
                });
            }
        }, 0, 500);

        // Refresh
        this.setupView();

        // ---------------------------------------------------
        // Callbacks
        // ---------------------------------------------------
        // Attività
        this.btnAttivita.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The flag is read on each click, so the branch follows the current company even
                // if it changed after the view was built.
                if (MainPresenze.this.webServiceManager.currentAzienda.isIpsAttendantCloud)
                {
                    MainPresenze.this.activityIndicator.setVisibility(View.VISIBLE);
                    // Sends currentAzienda.codiceAzienda, partitaIva, the code "0", the user's
                    // idUtente and cognome. The reply arrives in
                    // didRegistraTimbrataIpsAttendantCloud or
                    // didFailRegistraTimbrataIpsAttendantCloud.
                    MainPresenze.this.attivaTimbrateAction = MainPresenze.this.webServiceManager.
                            registraTimbrataIpsAttendantCloud(MainPresenze.this.webServiceManager.currentAzienda.codiceAzienda,
                                    MainPresenze.this.webServiceManager.currentAzienda.partitaIva,
                                    "0",
                                    MainPresenze.this.webServiceManager.currentUser.idUtente,
                                    MainPresenze.this.webServiceManager.currentUser.cognome);
                }
                else
                {
                    // START OF ACTIONS
                    MainPresenze.this.activityIndicator.setVisibility(View.VISIBLE);
                    // The reply arrives in one of the didAttivaTimbrate overloads, which push
                    // AttivitaFragment, or in didFailAttivaTimbrate, which shows an error dialog.
                    MainPresenze.this.attivaTimbrateAction = MainPresenze.this.webServiceManager.attivaTimbrate();
                }
            }
        });
        // Messaggi
        this.btnMessaggi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (MainPresenze.this.webServiceManager.currentAzienda.isIpsAttendantCloud)
                {
                    MainPresenze.this.activityIndicator.setVisibility(View.VISIBLE);
                    // Same request as the Attività button in cloud mode, differing only in the
                    // code "1"; in this mode setupView labels this button with btn_uscita.
                    MainPresenze.this.attivaTimbrateAction = MainPresenze.this.webServiceManager.
                            registraTimbrataIpsAttendantCloud(MainPresenze.this.webServiceManager.currentAzienda.codiceAzienda,
                                    MainPresenze.this.webServiceManager.currentAzienda.partitaIva,
                                    "1",
                                    MainPresenze.this.webServiceManager.currentUser.idUtente,
                                    MainPresenze.this.webServiceManager.currentUser.cognome);
                }
                else
                {
                    // Outside cloud mode this button does not navigate; gotoMessaggi only shows a
                    // toast.
                    gotoMessaggi();
                }
            }
        });
        // Storico
        this.btnStorico.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Unlike the other two buttons, this one ignores the cloud flag and always opens
                // the history screen.
                gotoStorico();
            }
        });

        // Ritorno
        return this.rootView;
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        super.onStart();
        // The subscriber below is sticky, so a GotoMainEvent posted while this fragment was
        // stopped is delivered as soon as it registers here.
        EventBus.getDefault().register(this);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();
        // Paired with the register call in onStart, so events are received only while the fragment
        // is started.
        EventBus.getDefault().unregister(this);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void setupFragment(Bundle fragmentData)
    {
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The title lives in the activity's toolbar, so every fragment rewrites it when its
        // options menu is created.
        Toolbar toolbar = (Toolbar)(getActivity()).findViewById(R.id.toolbar);
        TextView lblTitle = (TextView)toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.main_fragment_title));
        // Clearing first removes any items left by the fragment that built the menu before, so
        // only this fragment's right-side menu remains.
        menu.clear();
        inflater.inflate(R.menu.main_fragment_right_menu, menu);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.main_action_logout)
            ((MainActivity)getActivity()).logout();
        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelled here rather than when the view goes, because the cached root view and its
        // clock are kept for the whole fragment lifetime. A fragment rebuilt in the back stack may
        // never get its view, and so no timer.
        if (this.clockTimer != null)
            this.clockTimer.cancel();
        // Paired with addDelegate in onCreate; after this the manager no longer calls back into
        // the destroyed fragment.
        this.webServiceManager.removeDelegate(this);
    }

    // =====================================================================================================================
    // Properties
    // =====================================================================================================================

    //-------------------------------------------------------------------------------------------------------------------
    private void setupView()
    {
        // Visibilità Timbrata
        if (this.webServiceManager.currentAzienda.isIpsAttendantCloud)
        {
            // In cloud mode both buttons stamp directly, so they are relabelled from btn_entrata
            // and btn_uscita.
            this.btnAttivita.setText(getString(R.string.btn_entrata));
            this.btnMessaggi.setText(getString(R.string.btn_uscita));

            // The same preferences file and key that saveDataUltimaTimbrataIPSAttendant writes, so
            // a stamp saved there shows up here.
            SharedPreferences prefs =
                    getActivity().getSharedPreferences("IdeaAziendaPreferences", Context.MODE_PRIVATE);

            // A missing key yields the default "", which takes the else branch and hides the
            // label.
            String dataUltimaTimbrata = prefs.getString("dataUltimaTimbrataIPSAttendant", "");
            if (dataUltimaTimbrata != null && !dataUltimaTimbrata.isEmpty())
            {
                this.lblDateUltimaTimbrata.setVisibility(View.VISIBLE);
                // The stored value uses the pattern dd-MM-yyyy HH:mm from
                // didRegistraTimbrataIpsAttendantCloud, and is shown after the last_timbrata text
                // and one space.
                this.lblDateUltimaTimbrata.setText(getString(R.string.last_timbrata) + " " + dataUltimaTimbrata);
            }
            else
            {
                this.lblDateUltimaTimbrata.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // Outside cloud mode no stamp date is tracked, so the label is always hidden.
            this.lblDateUltimaTimbrata.setVisibility(View.INVISIBLE);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------
    private void saveDataUltimaTimbrataIPSAttendant(String data)
    {
        SharedPreferences prefs =
                getActivity().getSharedPreferences("IdeaAziendaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("dataUltimaTimbrataIPSAttendant", data);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the setupView call made right after this still reads the new value.
        ed.apply();
    }

	// =====================================================================================================================
	// Delegate attiva timbrate
	// =====================================================================================================================

	// -------------------------------------------------------------------------------------------------------------------
	@Override
	public void didProgress(WebServiceAction action, float perc)
	{
	}

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didRegistraTimbrata(WebServiceAction action)
    {
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didFailRegistraTimbrata(WebServiceAction action, AltoReturnCode altoReturnCode)
    {
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didAttivaTimbrate(WebServiceAction action)
    {
        // Skip
        if (action != this.attivaTimbrateAction)
            return;
        // Cleared before navigating, so any later callback for the same action fails the reference
        // check.
        this.attivaTimbrateAction = null;
        this.activityIndicator.setVisibility(View.GONE);
        // A null row makes gotoAttivita build a placeholder from the current user.
        this.gotoAttivita(null);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didAttivaTimbrate(WebServiceAction action, RigaPresenza rigaPresenza)
    {
        // Skip
        if (action != this.attivaTimbrateAction)
            return;
        this.attivaTimbrateAction = null;
        this.activityIndicator.setVisibility(View.GONE);
        // Here the server supplies the row, which is passed on unchanged to AttivitaFragment.
        this.gotoAttivita(rigaPresenza);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didFailAttivaTimbrate(WebServiceAction action, AltoReturnCode altoReturnCode)
    {
        // Skip
        if (action != this.attivaTimbrateAction)
            return;
        this.attivaTimbrateAction = null;
        this.activityIndicator.setVisibility(View.GONE);

        // Message
        this.addDialog(WebServiceManager.manageWebServiceFail(getContext(),
                altoReturnCode,
                getString(R.string.error_retrieving_data),
                null,
                false));
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didRegistraTimbrataIpsAttendantCloud(WebServiceAction action)
    {
        // Skip
        if (action != this.attivaTimbrateAction)
            return;
        this.attivaTimbrateAction = null;
        this.activityIndicator.setVisibility(View.GONE);

        // The saved time is the device clock at the moment the success callback runs, not a time
        // sent by the server.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        String currentDate = dateFormat.format(new Date());
        saveDataUltimaTimbrataIPSAttendant(currentDate);
        // Must follow the save so that the label re-reads the value just stored.
        this.setupView();

        // Message
        AltoUtil.showToast(this.getContext(), this.getString(R.string.timbrata_registrata), R.color.ipsColorGreen);
    }

    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public void didFailRegistraTimbrataIpsAttendantCloud(WebServiceAction action, AltoReturnCode altoReturnCode)
    {
        // Skip
        if (action != this.attivaTimbrateAction)
            return;
        this.attivaTimbrateAction = null;
        this.activityIndicator.setVisibility(View.GONE);

        // Message
        this.addDialog(WebServiceManager.manageWebServiceFail(getContext(),
                altoReturnCode,
                getString(R.string.error_registra_timbrata),
                null,
                false));
    }

	// =====================================================================================================================
    // Events > Generics
    // =====================================================================================================================

    //-------------------------------------------------------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN, sticky=true)
    public void onEvent(GotoMainEvent event)
    {
        // Removing the sticky event stops it from being delivered again at the next register call
        // in onStart.
        EventBus.getDefault().removeStickyEvent(event);
        // Close to Main
        this.popToRoot();
    }

    // =====================================================================================================================
    // Navigation
    // =====================================================================================================================

    //-------------------------------------------------------------------------------------------------------------------
    private void gotoAttivita(RigaPresenza rigaPresenza)
    {
        // Checks
        if (rigaPresenza == null)
        {
            // Carico un riga presenza con solo la prima chiusa
            rigaPresenza = new RigaPresenza();
            // presenzaId 0 together with flagTimbrataAperta false, plus the user's codice and
            // codiceBadge, is the placeholder used when the server sends no row.
            rigaPresenza.presenzaId = 0;
            rigaPresenza.codiceTecnico = webServiceManager.currentUser.codice;
            rigaPresenza.badge = webServiceManager.currentUser.codiceBadge;
            rigaPresenza.flagTimbrataAperta = false;
        }

        // Setup Fragment
        AttivitaFragment fragmentAttivita = new AttivitaFragment();
        Bundle args = new Bundle();
        // "currentRigaPresenza" is the key that NoteSedeFragment and NoteTecnicoFragment also read
        // from their arguments in onCreate.
        args.putSerializable("currentRigaPresenza", rigaPresenza);
        fragmentAttivita.setArguments(args);

        // Go
        this.pushFragment(fragmentAttivita, "attivitaFragment", true);
    }

    //-------------------------------------------------------------------------------------------------------------------
    private void gotoMessaggi()
    {
        // Shows the error_funzionenoabil text as a blue toast instead of opening another screen.
        AltoUtil.showToast(this.getContext(), this.getString(R.string.error_funzionenoabil), R.color.ipsColorBlue);
    }

    //-------------------------------------------------------------------------------------------------------------------
    private void gotoStorico()
    {
        // Setup Fragment
        StoricoAttivitaFragment storicoAttivitaFragment = new StoricoAttivitaFragment();

        // Go
        this.pushFragment(storicoAttivitaFragment, "storicoAttivitaFragment", true);
    }
}
