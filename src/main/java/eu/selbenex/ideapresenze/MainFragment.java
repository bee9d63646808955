/*
 * Acts as the root home screen: it shows the current user's name, today's date and a clock that
 * updates twice a second. It registers with the shared WebServiceManager as a delegate for
 * clock-in (timbrate) results, and on success pushes AttivitaFragment with the returned presence
 * row or a blank one. While started it listens on EventBus for a sticky GotoMainEvent, which pops
 * the stack back to this fragment. Its options menu offers logout, which is handed to the host
 * MainActivity.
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
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateTimbrate{
    private View rootView;
    private TextView lblUser;
    private TextView lblDate;
    private TextView lblClock;
    private ProgressBar activityIndicator;
    private SimpleDateFormat clockDateFormatter;
    private Timer clockTimer;
    /**
     * Results are handled only when their action is this same object; each handler sets it back to
     * null.
     */
    private WebServiceAction attivaTimbrateAction;
    private WebServiceManager webServiceManager;

    public MainFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootFragment = true;
        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Paired with removeDelegate in onDestroy, which keeps the registration to the fragment's
        // lifetime.
        webServiceManager.addDelegate(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached and reused when the fragment comes back from the back stack, so
        // labels are set and the clock timer is started only once per instance. For example,
        // popping back from AttivitaFragment returns the same view without starting a second
        // timer.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_main, null);
        lblUser = (TextView)rootView.findViewById(R.id.lblUser);
        lblDate = (TextView)rootView.findViewById(R.id.lblDate);
        lblClock = (TextView)rootView.findViewById(R.id.lblClock);
        activityIndicator = (ProgressBar)rootView.findViewById(R.id.activityIndicator);
        // Requires a logged-in user; currentUser must not be null when the view is first built.
        lblUser.setText(webServiceManager.currentUser.fullName());
        // Shows the short weekday, day of month and short month name in the default locale. The
        // date is fixed when the view is first built and is not refreshed.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd MMM");
        lblDate.setText(dateFormatter.format(new Date()));
        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(),  "fonts/erbos_draco_1st_open_nbp.ttf");
        lblClock.setTypeface(custom_font);
        clockDateFormatter = new SimpleDateFormat("HH:mm:ss");
        clockTimer = new Timer();
        // Fires at once and then every 500 ms, so the seconds shown lag the real time by at most
        // half a second. The task runs on the Timer's own thread, so the label is updated through
        // runOnMainThread, because views may only be touched on the main thread.
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                AltoUtil.runOnMainThread(MainFragment.this.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        lblClock.setText(clockDateFormatter.format(new Date()));
                    }
                });
            }
        }, 0, 500);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits events to while the fragment
        // is started. A sticky event posted while it is stopped is delivered at the next
        // registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView tv = (TextView) toolbar.findViewById(R.id.lblTitle);
        tv.setText(getString(R.string.main_fragment_title));
        // Clearing first removes items left by the activity or a previous fragment before this
        // fragment's own menu is added.
        menu.clear();
        inflater.inflate(R.menu.main_fragment_right_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The cast requires the fragment to be hosted by MainActivity.
        if(id == R.id.main_action_logout) {
            ((MainActivity)getActivity()).logout();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without cancel, the timer thread keeps posting clock updates after the fragment is gone.
        // A fragment rebuilt in the back stack may never get its view, and so no timer.
        if (clockTimer != null)
            clockTimer.cancel();
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
    }

    public static class GotoMainEvent {}
    /**
     * The sticky event is removed before popping, so it is not delivered again the next time
     * onStart registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(GotoMainEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        popToRoot();
    }

    @Override
    public void didFailAttivaTimbrate(WebServiceAction action, AltoReturnCode error) {
        if(action != attivaTimbrateAction) {
            return;
        }
        attivaTimbrateAction = null;
        activityIndicator.setVisibility(View.GONE);
        // Passing the returned dialog to addDialog lets the base fragment keep track of it.
        addDialog(WebServiceManager.manageWebServiceFail(getContext(), error, getString(R.string.error_retrieving_data), null, false));
    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {

    }

    @Override
    public void didAttivaTimbrate(WebServiceAction action) {
        if(action != attivaTimbrateAction) {
            return;
        }
        attivaTimbrateAction = null;
        activityIndicator.setVisibility(View.GONE);
        // A success without a presence row opens the activity screen with a blank row built in
        // gotoAttivita.
        gotoAttivita(null);
    }

    @Override
    public void didAttivaTimbrate(WebServiceAction action, RigaPresenza presenza) {
        if(action != attivaTimbrateAction) {
            return;
        }
        attivaTimbrateAction = null;
        activityIndicator.setVisibility(View.GONE);
        gotoAttivita(presenza);
    }

    private void gotoAttivita(RigaPresenza attivita) {
        // The blank row has presenzaId 0 and no open clock-in, and takes the technician code and
        // badge from the current user.
        if(attivita == null) {
            attivita = new RigaPresenza();
            attivita.presenzaId = 0;
            attivita.codiceTecnico = webServiceManager.currentUser.codice;
            attivita.badge = webServiceManager.currentUser.codiceBadge;
            attivita.flagTimbrataAperta = false;
        }

        AttivitaFragment attivitaFragment = new AttivitaFragment();
        Bundle args = new Bundle();
        // putSerializable needs RigaPresenza to be Serializable; AttivitaFragment reads it back
        // under the key currentRigaPresenza.
        args.putSerializable("currentRigaPresenza", attivita);
        attivitaFragment.setArguments(args);
        pushFragment(attivitaFragment, "attivitaFragment", true);
    }

    private void gotoMessaggi() {
        // Opens no screen; it only shows a blue toast with the not-enabled message.
        AltoUtil.showToast(getContext(), getString(R.string.error_funzionenoabil), R.color.ipsColorBlue);
    }

    private void gotoStorico() {
        StoricoAttivitaFragment storicoAttivitaFragment = new StoricoAttivitaFragment();
        pushFragment(storicoAttivitaFragment, "storicoAttivitaFragment", true);
    }

    /**
     * The clock-in registration callbacks are required by the delegate interface and left empty
     * here.
     */
    @Override
    public void didRegistraTimbrataIpsAttendantCloud(WebServiceAction action) {

    }

    @Override
    public void didFailRegistraTimbrataIpsAttendantCloud(WebServiceAction action, AltoReturnCode error) {

    }

    @Override
    public void didRegistraTimbrata(WebServiceAction action) {

    }

    @Override
    public void didFailRegistraTimbrata(WebServiceAction action, AltoReturnCode error) {

    }
}
