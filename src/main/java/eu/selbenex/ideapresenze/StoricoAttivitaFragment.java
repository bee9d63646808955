/*
 * Lists RigaPresenza rows from a chosen start date, with a date picker, pull-to-refresh and a
 * loading spinner. Rows are fetched through the shared WebServiceManager. Which request runs
 * depends on currentAzienda.isIpsAttendantCloud: one branch sends codiceAzienda, partitaIva,
 * idUtente and the date as dd/MM/yyyy text, the other passes the Date itself. The fragment
 * registers as a delegate in onCreate and unregisters in onDestroy. getStoricoAction holds the
 * request in flight, and every callback drops replies for any other action, so a superseded
 * request never replaces the list. The rows, the start date and a loading flag are saved in the
 * Bundle.
 */
package eu.selbenex.ideapresenze;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.adapters.StoricoAttivitaListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StoricoAttivitaFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateStorico {

    private WebServiceManager webServiceManager;

    private View rootView;
    private ListView listView;
    private StoricoAttivitaListAdapter storicoAttivitaListAdapter;
    private TextView txtDaData;
    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Start date of the query. txtDaData shows it, reloadData sends it, and the picker opens on
     * it.
     */
    private Date daData;

    /**
     * Rows on screen. They are given to the adapter in refreshData and saved in the Bundle through
     * putSerializable.
     */
    private ArrayList<RigaPresenza> currentRighePresenze;

    /**
     * Request in flight, or null when none. onSaveInstanceState saves whether it is non-null as
     * isLoading.
     */
    private WebServiceAction getStoricoAction;

    public StoricoAttivitaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The hierarchy is built once and reused. The default date below is therefore set only on
        // the first inflation.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_storico_attivita, null);

        txtDaData = (TextView)rootView.findViewById(R.id.txtDaData);
        txtDaData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendar_24dp, 0, 0, 0);
        txtDaData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            }
        });

        activityIndicator = (ProgressBar)rootView.findViewById(R.id.activityIndicator);

        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh fetches again without showing activityIndicator. Every callback clears
        // the refreshing state.
        swipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        // Sets the default start date. IpsAttendantCloud companies start from now; others start
        // from dateWithOffset(now, -7, 0, 0). After recreation setupFragment restores the saved
        // date.
        if (webServiceManager.currentAzienda.isIpsAttendantCloud) {
            daData = new Date();
        } else {
            daData = AltoUtil.dateWithOffset(new Date(), -7, 0,0);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = (TextView) toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.storico_attivita_fragment_title));

        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // After recreation, the saved date comes back and the saved rows are shown without a
        // network call, unless a fetch was still running when the state was saved. Otherwise the
        // spinner is shown and a fetch starts.
        if (savedInstanceState != null) {
            // The saved date is restored even when the rows are fetched again, so reloadData
            // queries the same date that was on screen.
            this.daData = (Date)savedInstanceState.getSerializable("daData");
        }
        if (savedInstanceState != null && !savedInstanceState.getBoolean("isLoading")) {
            this.currentRighePresenze = (ArrayList<RigaPresenza>)savedInstanceState.getSerializable("currentRighePresenze");
            refreshData();
        } else {
            this.currentRighePresenze = new ArrayList<>();
            activityIndicator.setVisibility(View.VISIBLE);
            reloadData();
        }

        // Runs last so the label shows whatever date daData now holds, default or restored.
        refreshFields();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("currentRighePresenze", currentRighePresenze);
        savedInstanceState.putSerializable("daData", daData);
        // When isLoading is true, the saved rows may be empty or stale, so setupFragment fetches
        // again instead of using them.
        savedInstanceState.putBoolean("isLoading", getStoricoAction != null);
    }

    private void openDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(daData);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // onDateSet gives a zero-based month, the same form as the Calendar.MONTH value
                // the picker was opened with. It is passed to AltoUtil.getDate unchanged.
                daData = AltoUtil.getDate(year, month, dayOfMonth);
                activityIndicator.setVisibility(View.VISIBLE);
                refreshFields();
                reloadData();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void refreshFields() {
        // Two-digit day and month and four-digit year, separated by slashes. This is the same
        // pattern the cloud request sends.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        txtDaData.setText(sdf.format(daData));
    }

    private void refreshData() {
        // The adapter is created on first use. After that it only receives new rows through
        // updateData, so the ListView keeps a single adapter.
        if (storicoAttivitaListAdapter == null) {
            storicoAttivitaListAdapter = new StoricoAttivitaListAdapter(getContext(), currentRighePresenze);
            listView.setAdapter(storicoAttivitaListAdapter);
            storicoAttivitaListAdapter.notifyDataSetChanged();
        } else {
            storicoAttivitaListAdapter.updateData(currentRighePresenze);
        }
    }

    private void reloadData() {
        if (webServiceManager.currentAzienda.isIpsAttendantCloud) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String dataInizioStr = sdf.format(daData);
            // The previous request is cancelled before a new one starts. Together with the
            // identity check in the callbacks, this means only the latest query can change the
            // screen.
            if (getStoricoAction != null) {
                webServiceManager.cancelAction(getStoricoAction);
            }
            getStoricoAction = webServiceManager.getStoricoAttivitaIpsAttendantCloudDaData(webServiceManager.currentAzienda.codiceAzienda, webServiceManager.currentAzienda.partitaIva, webServiceManager.currentUser.idUtente, dataInizioStr);
        } else {
            if (getStoricoAction != null) {
                webServiceManager.cancelAction(getStoricoAction);
            }
            getStoricoAction = webServiceManager.getStoricoAttivitaDaData(daData);
        }
    }

    @Override
    public void didGetStoricoAttivita(WebServiceAction action, ArrayList<RigaPresenza> currentRighePresenze) {
        // Replies for any action other than getStoricoAction, such as a cancelled one, are
        // ignored.
        if (action != getStoricoAction) {
            return;
        }
        // Setting the field to null marks that nothing is loading, which onSaveInstanceState
        // records.
        getStoricoAction = null;
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        this.currentRighePresenze = currentRighePresenze;
        refreshData();
    }

    @Override
    public void didFailGetStoricoAttivita(WebServiceAction action, AltoReturnCode errorCode) {
        if (action != getStoricoAction) {
            return;
        }
        getStoricoAction = null;
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // The rows already shown stay in the list. The error is reported through
        // manageWebServiceFail with the generic retrieval message.
        WebServiceManager.manageWebServiceFail(getContext(), errorCode, getString(R.string.error_retrieving_data), null, true, false);
    }

    @Override
    public void didGetStoricoAttivitaIpsAttendantCloud(WebServiceAction action, ArrayList<RigaPresenza> currentRighePresenze) {
        // Same handling as didGetStoricoAttivita, for requests started by the isIpsAttendantCloud
        // branch of reloadData.
        if (action != getStoricoAction) {
            return;
        }
        getStoricoAction = null;
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        this.currentRighePresenze = currentRighePresenze;
        refreshData();
    }

    @Override
    public void didFailGetStoricoAttivitaIpsAttendantCloud(WebServiceAction action, AltoReturnCode errorCode) {
        if (action != getStoricoAction) {
            return;
        }
        getStoricoAction = null;
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        WebServiceManager.manageWebServiceFail(getContext(), errorCode, getString(R.string.error_retrieving_data), null, true, false);
    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {
    }

}
