/*
 * Shows the extra activities fetched from the web service and lets the user pick one for the
 * attendance row passed in by the caller. onCreate reads the row and registers with the shared
 * WebServiceManager. setupFragment then restores a saved list or starts a fetch, whose outcome
 * arrives through didGetAttivitaExtra or didFailGetAttivitaExtra. getAttivitaAction marks the one
 * accepted request, and callbacks for any other action are dropped. Choosing an item writes its
 * code into the row's tipoAttivita and opens NoteTecnicoFragment with that row; the skip button
 * opens it without setting a code here.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;

import eu.selbenex.ideapresenze.adapters.AttivitaExtraListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.AttivitaExtra;
import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.util.ArrayList;

/**
 * Class: AttivitaExtraFragment
 * Elenco delle attività extra selezionabili
 */
public class AttivitaExtraFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateGetAttivitaExtra {

    //region UI MEMBERS
    private View rootView;
    private ListView listView;
    private Button btnNoAttivita;
    private ProgressBar activityIndicator;
    //endregion

    //region SWIPE REFRESH
    private SwipeRefreshLayout swipeRefreshLayout;
    //endregion

    //region DATA MEMBERS
    private ArrayList<AttivitaExtra> currentAttivitasExtra;
    private AttivitaExtraListAdapter attivitaExtraListAdapter;
    private boolean tableIsCollapsed;

    private RigaPresenza currentRigaPresenza;
    private AttivitaExtra selectedAttivitaExtra;
    //endregion

    //region WEB SERVICE
    private WebServiceManager webServiceManager;
    /**
     * Handle of the pending fetch, or null when none runs; callbacks compare against it by
     * identity and onSaveInstanceState stores it as the isLoading flag.
     */
    private WebServiceAction getAttivitaAction;
    //endregion

    //region INIT
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The caller must put a RigaPresenza under currentRigaPresenza in the arguments; with no
        // arguments getArguments() returns null and this line throws.
        currentRigaPresenza = (RigaPresenza)getArguments().getSerializable("currentRigaPresenza");

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Subscribes to the manager's callbacks; onDestroy removes this fragment again.
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns the view already built, so listeners and views are wired only once even when the
        // view is requested again, as on return from the back stack.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_attivita_extra, null);

        btnNoAttivita = (Button)rootView.findViewById(R.id.btnNoAttivita);
        btnNoAttivita.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                gotoNoteTecnico();
            }
        });

        //setup listview
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The adapter holds the list last given to refreshData, so the position maps to
                // the row the user sees.
                selectedAttivitaExtra = (AttivitaExtra) attivitaExtraListAdapter.getItem(position);

                // Changes the shared row in place; gotoNoteTecnico passes this same object on.
                currentRigaPresenza.tipoAttivita = selectedAttivitaExtra.codice;

                gotoNoteTecnico();
            }
        });

        activityIndicator = (ProgressBar) rootView.findViewById(R.id.activityIndicator);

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
        lblTitlebar.setText(getString(R.string.attivita_extra_fragment_title));

        // Drops all menu items so this screen shows only the title set above.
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

        // On restore the saved list is shown without a network call, unless a fetch was still
        // running when the state was saved. Otherwise the list begins empty, the spinner shows and
        // a fetch starts.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("isLoading")) {

            // A restored list is shown at once and the spinner keeps its layout default.
            currentAttivitasExtra = (ArrayList<AttivitaExtra>)savedInstanceState.getSerializable("currentAttivitasExtra");

            //aggiorna la listview
            refreshData();
        }
        else {

            currentAttivitasExtra = new ArrayList<>();

            // The spinner marks the first load; didGetAttivitaExtra and didFailGetAttivitaExtra
            // hide it again.
            activityIndicator.setVisibility(View.VISIBLE);

            reloadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putSerializable("currentAttivitasExtra", currentAttivitasExtra);
        // True while a fetch is pending, so a restore refetches instead of showing the list saved
        // before the result came.
        outState.putBoolean("isLoading", getAttivitaAction != null);
    }
    //endregion

    //region UTILITY
    private void refreshData() {

        // The adapter is created on the first call; later calls only pass it the new list.
        if (attivitaExtraListAdapter != null) {
            attivitaExtraListAdapter.updateData(currentAttivitasExtra);
        }
        else {
            attivitaExtraListAdapter = new AttivitaExtraListAdapter(getContext(), currentAttivitasExtra);
            listView.setAdapter(attivitaExtraListAdapter);
            attivitaExtraListAdapter.notifyDataSetChanged();
        }
    }

    private void reloadData(){

        if (getAttivitaAction != null) {
            // A refresh during a pending fetch cancels the old one; because the handle is then
            // replaced, any late callback for the old action fails the identity check below.
            webServiceManager.cancelAction(getAttivitaAction);
        }

        getAttivitaAction = webServiceManager.getAttivitaExtra();
    }
    //endregion

    //region WEB SERVICE MANAGER DELEGATE
    @Override
    public void didProgress(WebServiceAction action, float progress) {

    }

    @Override
    public void didGetAttivitaExtra(WebServiceAction action, ArrayList<AttivitaExtra> attivitaExtra) {

        // Only the action stored by the latest reloadData is accepted; results of cancelled
        // requests are ignored.
        if (action != getAttivitaAction) {
            return;
        }

        // Clearing the handle ends loading, so a save from now on writes isLoading as false.
        getAttivitaAction = null;

        // Hides both indicators, since either the first-load spinner or the pull-to-refresh one
        // may be showing.
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);

        // The service's list replaces the field by reference, so no copy is made.
        this.currentAttivitasExtra = attivitaExtra;

        refreshData();
    }

    @Override
    public void didFailGetAttivitaExtra(WebServiceAction action, AltoReturnCode errorCode) {

        if (action != getAttivitaAction) {
            return;
        }

        getAttivitaAction = null;

        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);

        // The list keeps whatever it held before; the generic retrieval message goes to the
        // manager's shared failure handler.
        WebServiceManager.manageWebServiceFail(getContext(), errorCode, getString(R.string.error_retrieving_data), null, true, false);
    }
    //endregion

    // region GOTO FRAGMENTS
    private void gotoNoteTecnico() {

        NoteTecnicoFragment fragment = new NoteTecnicoFragment();

        Bundle bundle = new Bundle();
        // The row is the same object received in onCreate, with tipoAttivita already set if an
        // item was chosen.
        bundle.putSerializable("currentRigaPresenza", currentRigaPresenza);
        fragment.setArguments(bundle);

        pushFragment(fragment, "noteTecnicoFragment", true);
    }
    //endregion
}
