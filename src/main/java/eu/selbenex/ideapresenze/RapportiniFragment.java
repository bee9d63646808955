/*
 * Lists the current user's Rapportino records starting from a chosen date, opens one in
 * RapportinoActivity when tapped, and creates a new one for a client picked in ClientiFragment. At
 * most one fetch is in flight, tracked by getRapportiniAction: reloadData cancels the running
 * fetch and starts a new one, and the delegate callbacks accept only that action, clear it and
 * stop the swipe spinner. The date picker, pull-to-refresh and the sticky SaveRapportinoEvent all
 * refetch through reloadData. The list, the date and whether a fetch was running are saved in the
 * Bundle and decide in setupFragment whether to refetch.
 */
package eu.selbenex.ideapresenze;

import android.app.DatePickerDialog;
import android.content.Intent;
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
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.adapters.RapportiniListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.Cliente;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import eu.selbenex.ideapresenze.ideaazienda.RigaRapportino;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RapportiniFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateRapportini {

    /**
     * Reused by onCreateView so the same view and listeners are returned when the view is asked
     * for again.
     */
    private View rootView;

    private WebServiceManager webServiceManager;

    /**
     * Null when no fetch is running; onSaveInstanceState saves this as the isLoading flag.
     */
    private WebServiceAction getRapportiniAction;

    private TextView txtDaData;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RapportiniListAdapter rapportiniListAdapter;
    /**
     * Last list received; it feeds the adapter and is saved across recreation.
     */
    private ArrayList<Rapportino> currentRapportini;

    /**
     * Start date sent to the web service and shown in txtDaData.
     */
    private Date daData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get instance of WebServiceManager
        this.isRootFragment = true;
        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Removed again in onDestroy, so fetch results still arrive while the fragment is stopped.
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_rapportini, null);

        // Da data
        txtDaData = (TextView) rootView.findViewById(R.id.txtDaData);
        // Puts the calendar icon on the left of the text; the zeros mean no drawable on the other
        // sides.
        txtDaData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendar_24dp, 0, 0, 0);
        txtDaData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        // List view
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Rapportino rapportino = (Rapportino) rapportiniListAdapter.getItem(position);
                // getItem can return null, in which case the tap is ignored.
                if (rapportino != null) {
                    gotoRapportino(rapportino);
                }
            }
        });

        // Swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh sets the spinner itself, so reloadData only has to start the
                // fetch.
                reloadData();
            }
        });

        // Init date
        this.daData = AltoUtil.dateWithOffset(new Date(), -7, 0, 0);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Change toolbar title
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = (TextView) toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.rapportini_fragment_title));

        // Cleared first so that items from another fragment's menu do not stay.
        menu.clear();
        inflater.inflate(R.menu.rapportini_fragment_right_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search action opens the client picker, which is how a new Rapportino is started.
        if (id == R.id.rapportini_action_search) {
            gotoClienti();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started. Sticky events posted while RapportinoActivity was in
        // front are delivered once this fragment starts again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // Recreation shows the saved list and date without calling the web service, unless a fetch
        // was still running: that one starts again from the saved date. The keys must match the
        // ones in onSaveInstanceState.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("isLoading")) {
            // Retrieve current list of rapportini
            currentRapportini = (ArrayList<Rapportino>) savedInstanceState.getSerializable("currentRapportini");

            // Retrieve da data
            daData = (Date) savedInstanceState.getSerializable("daData");

            // The adapter is built from the restored list without any network call.
            refreshData();
        } else {
            // The adapter is created only in refreshData, so the list stays without one until
            // didGetRapportini returns.
            this.currentRapportini = new ArrayList<Rapportino>();

            // After an interrupted fetch the saved date is kept so that the restarted query covers
            // the same range; a first start uses the current date.
            this.daData = savedInstanceState != null ? (Date) savedInstanceState.getSerializable("daData") : new Date();

            // Call web service to fetch data
            swipeRefreshLayout.setRefreshing(true);
            reloadData();
        }

        // The date label is updated in both branches.
        refreshFields();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state
        outState.putSerializable("currentRapportini", this.currentRapportini);
        outState.putSerializable("daData", this.daData);
        // Tells setupFragment that the saved list may be stale and has to be fetched again.
        outState.putBoolean("isLoading", getRapportiniAction != null);
    }

    /**
     * Shows the DatePickerDialog for the da data
     */
    private void openDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // The dialog opens on the current start date.
        calendar.setTime(daData);
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // DatePicker reports monthOfYear counting from zero, as Calendar.MONTH does, so
                // March arrives as 2; it is passed to AltoUtil.getDate unchanged.
                daData = AltoUtil.getDate(year, monthOfYear, dayOfMonth);
                swipeRefreshLayout.setRefreshing(true);
                // The label is updated at once, before the fetch that uses the new date returns.
                refreshFields();
                reloadData();
            }
        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                onDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void refreshFields() {
        // Day and month are written with two digits and the year with four, so day 5 of month 3
        // shows as 05/03/ followed by the year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        txtDaData.setText(sdf.format(daData));
    }

    private void refreshData() {
        if (rapportiniListAdapter != null) {
            // Later calls hand the new list to the existing adapter; only the first call creates
            // one and attaches it to the list view.
            rapportiniListAdapter.updateData(currentRapportini);
        } else {
            rapportiniListAdapter = new RapportiniListAdapter(getContext(), currentRapportini);
            listView.setAdapter(rapportiniListAdapter);
            rapportiniListAdapter.notifyDataSetChanged();
        }
    }

    private void reloadData() {
        // Read list from web service
        if (getRapportiniAction != null) {
            // Cancelling the older fetch, together with the identity check in the callbacks, means
            // only the newest request can update the list.
            webServiceManager.cancelAction(getRapportiniAction);
        }
        // Fetches the records of the current user from daData onward.
        getRapportiniAction = webServiceManager.getRapportini(webServiceManager.currentUser.codice, daData, 0);
    }

    @Override
    public void didGetRapportini(WebServiceAction webServiceAction, ArrayList<Rapportino> rapportini) {

        // Results for actions this fragment did not start, or that have been replaced, are
        // ignored.
        if (webServiceAction != this.getRapportiniAction) {
            return;
        }

        getRapportiniAction = null;
        swipeRefreshLayout.setRefreshing(false);

        // Copy data
        currentRapportini = rapportini;

        // Refresh data
        refreshData();
    }

    @Override
    public void didFailGetRapportini(WebServiceAction webServiceAction, AltoReturnCode altoReturnCode) {

        if (webServiceAction != this.getRapportiniAction) {
            return;
        }

        getRapportiniAction = null;
        swipeRefreshLayout.setRefreshing(false);

        // The list shown before the failure is kept unchanged.
        WebServiceManager.manageWebServiceFail(getContext(), altoReturnCode, getString(R.string.error_retrieving_data), null, true, false);
    }

    /**
     * Goto the Clienti fragment, laid over this one, which keeps running to receive the chosen
     * client
     */
    private void gotoClienti() {
        ClientiFragment fragment = new ClientiFragment();
        pushFragment(fragment, "clientiFragment", false);
    }

    /**
     * Goto RapportinoActivity
     */
    private void gotoRapportino(Rapportino rapportino) {
        // Opening an existing Rapportino and creating a new one both go through this intent.
        Intent intent = new Intent(getActivity(), RapportinoActivity.class);
        intent.putExtra("currentRapportino", rapportino);
        startActivity(intent);
    }

    /**
     * Builds a Rapportino that has not been saved yet, from the chosen client and the logged-in
     * user, and opens it.
     */
    private void newRapportino(Cliente cliente) {

        // Default read-only values
        Rapportino rapportino = new Rapportino();

        // Common fields
        rapportino.tipoDocumento = webServiceManager.currentUser.auxData.modelloRapportino.codice.intValue();
        rapportino.numDocumento = 0;
        rapportino.tipoCF = 1;
        rapportino.codiceIndirizzo = 1;
        rapportino.tecnico = webServiceManager.currentUser.codice;
        rapportino.nomeUtente = webServiceManager.currentUser.cognome;

        // parte is a slash followed by the four-digit year of the creation date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("/yyyy", Locale.ITALY);
        rapportino.dataDocumento = new Date();
        rapportino.parte = simpleDateFormat.format(rapportino.dataDocumento);

        // Registry and address fields are copied one by one from the selected Cliente.
        rapportino.codiceCliente = cliente.codiceCliente;
        rapportino.ragioneSociale1 = cliente.ragioneSociale;
        rapportino.cap = cliente.cap;
        rapportino.indirizzo1 = cliente.indirizzo;
        rapportino.paese1 = cliente.paese;
        rapportino.provincia = cliente.provincia;
        rapportino.nazione = cliente.nazione;
        rapportino.piva = cliente.piva;
        rapportino.codiceFiscale = cliente.codiceFiscale;
        rapportino.contatto = cliente.contatto;

        // Create default row
        rapportino.righe = new ArrayList<RigaRapportino>();
        // Each new Rapportino starts with exactly one default row built from the user and this
        // Rapportino.
        RigaRapportino rigaRapportino = RigaRapportino.getDefault(webServiceManager.currentUser, rapportino);
        rapportino.righe.add(rigaRapportino);

        // Goto rapportino
        gotoRapportino(rapportino);
    }

    /**
     * The sticky event is removed first so that the next registration does not create the same
     * Rapportino again. The client picker is popped after RapportinoActivity has been started.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ClientiFragment.ClienteSelectedEvent clienteSelectedEvent) {
        // Free the sticky event
        EventBus.getDefault().removeStickyEvent(clienteSelectedEvent);

        // New rapportino
        newRapportino(clienteSelectedEvent.cliente);

        // Goto back
        popFragment("clientiFragment");
    }

    /**
     * Reloads the list after RapportinoFragment reports a save, so the saved Rapportino appears;
     * removing the sticky event prevents a second reload.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RapportinoFragment.SaveRapportinoEvent saveRapportinoEvent) {
        // Free the sticky event
        EventBus.getDefault().removeStickyEvent(saveRapportinoEvent);

        // Refresh list
        swipeRefreshLayout.setRefreshing(true);
        reloadData();
    }

    /**
     * Fetch progress is not shown beyond the swipe spinner.
     */
    @Override
    public void didProgress(WebServiceAction webServiceAction, float progress) {

    }
}
