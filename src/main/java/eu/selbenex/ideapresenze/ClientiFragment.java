/*
 * Lets the user search customers through the web service and reports the chosen one as a sticky
 * EventBus event. Submitting the search text, pulling to refresh and the first setup all go
 * through reloadData, which cancels any pending request and asks for the current user's customers
 * that match the query. Results come back through didGetClienti or didFailGetClienti, and only the
 * action held in getClientiAction is accepted, so late results from a replaced search are dropped.
 * Saved state keeps the last list and whether a fetch was pending.
 */
package eu.selbenex.ideapresenze;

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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;

import eu.selbenex.ideapresenze.adapters.ClientiListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.Cliente;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Class: ClientiFragment
 * Ricerca clienti e scelta del cliente
 */
public class ClientiFragment extends AltoFragment  implements WebServiceManager.WebServiceManagerDelegateClienti {

    /**
     * Posted sticky, so a subscriber that registers after the tap still gets the latest selection;
     * being an inner class, each event also holds a reference to this fragment.
     */
    public class ClienteSelectedEvent {
        Cliente cliente;
        public ClienteSelectedEvent(Cliente cliente) { this.cliente = cliente; }
    }

    //region UI MEMBERS
    private View rootView;
    private ListView listView;
    private SearchView searchView;
    //endregion

    //region SWIPE REFRESH
    private SwipeRefreshLayout swipeRefreshLayout;
    //endregion

    //region DATA MEMBERS
    private ArrayList<Cliente> currentClienti;
    private ClientiListAdapter clientiListAdapter;
    //endregion

    //region WEB SERVICE
    private WebServiceManager webServiceManager;
    /**
     * Handle of the pending search, or null when none runs; it drives the identity checks in the
     * callbacks and the saved isLoading flag.
     */
    private WebServiceAction getClientiAction;
    //endregion

    //region INIT
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_clienti, null);

        searchView = (SearchView)rootView.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // The indicator is switched on by hand, because it only appears by itself on a
                // swipe.
                swipeRefreshLayout.setRefreshing(true);

                reloadData();

                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts no search; only a submit does.
                return false;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            // A tap anywhere on the collapsed search view expands it and opens the text field.
            public void onClick(View v) { searchView.setIconified(false); }
        });

        //setup listview
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                Cliente cliente = (Cliente) clientiListAdapter.getItem(position);

                // Guards against a null entry in the list returned by the service.
                if (cliente != null) {
                    //notifica l'evento al chiamante
                    EventBus.getDefault().postSticky(new ClienteSelectedEvent(cliente));
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadData();
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        TextView lblTitlebar = (TextView)toolbar.findViewById(R.id.lblTitle);
        lblTitlebar.setText(getString(R.string.clienti_fragment_title));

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
    //endregion

    //region RESTORE INSTANCE AND SAVE INSTANCE STATE
    @Override
    public void setupFragment(final Bundle savedInstanceState) {

        // On restore the saved results are shown without a network call, unless a fetch was still
        // running when the state was saved. Otherwise the list begins empty and a fetch starts
        // with the spinner on.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("isLoading")) {

            // A restored list is shown without a network call, keeping the results of the last
            // search.
            currentClienti = (ArrayList<Cliente>)savedInstanceState.getSerializable("currentClienti");

            //aggiorna la listview
            refreshData();
        }
        else {

            currentClienti = new ArrayList<>();

            swipeRefreshLayout.setRefreshing(true);

            reloadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putSerializable("currentClienti", currentClienti);
        // True while a search is pending, so a restore reruns it instead of showing an outdated
        // list.
        outState.putBoolean("isLoading", getClientiAction != null);
    }
    //endregion

    //region UTILITY
    private void refreshData() {

        if (clientiListAdapter != null) {
            clientiListAdapter.updateData(currentClienti);
        }
        else {
            clientiListAdapter = new ClientiListAdapter(getContext(), currentClienti);
            listView.setAdapter(clientiListAdapter);
            clientiListAdapter.notifyDataSetChanged();
        }
    }

    private void reloadData(){

        if (getClientiAction != null) {
            webServiceManager.cancelAction(getClientiAction);
        }

        // Sends the logged-in user's codice and the current query, so currentUser must be set;
        // with nothing typed the query is an empty string.
        getClientiAction = webServiceManager.getClienti(webServiceManager.currentUser.codice, searchView.getQuery().toString(), 0);
    }
    //endregion

    //region WEB SERVICE MANAGER DELEGATE
    @Override
    public void didProgress(WebServiceAction action, float progress) {

    }

    @Override
    public void didGetClienti(WebServiceAction action, ArrayList<Cliente> clienti) {

        // Drops results for any action other than the latest, including cancelled searches.
        if (action != getClientiAction) {
            return;
        }

        // Clearing the handle ends loading, so a save from now on writes isLoading as false.
        getClientiAction = null;

        swipeRefreshLayout.setRefreshing(false);

        // The service's list replaces the field by reference and is then handed to the adapter.
        this.currentClienti = clienti;

        refreshData();
    }

    @Override
    public void didFailGetClienti(WebServiceAction action, AltoReturnCode errorCode) {

        if (action != getClientiAction) {
            return;
        }

        getClientiAction = null;

        swipeRefreshLayout.setRefreshing(false);

        // The previous results stay on screen; the generic retrieval message goes to the manager's
        // shared failure handler.
        WebServiceManager.manageWebServiceFail(getContext(), errorCode, getString(R.string.error_retrieving_data), null, true, false);
    }
    //endregion
}
