/*
 * Lets the user pick a UnitaLavorativa for the RigaPresenza passed in the arguments under
 * "currentRigaPresenza", then moves on to NoteSedeFragment with that row. Units are fetched
 * through the shared WebServiceManager. getUnitaAction tracks the single request, and callbacks
 * for other actions are ignored. After a fetch, the unit whose codice matches the row's
 * unitaLavorativa, ignoring case, becomes the selection and the list starts collapsed; btnCollapse
 * toggles that state. Tapping a unit writes its codice into the row. btnNoUnitaLavorativa
 * continues with the row unchanged.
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

import eu.selbenex.ideapresenze.adapters.UnitaLavorativeListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;
import eu.selbenex.ideapresenze.ideaazienda.UnitaLavorativa;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.util.ArrayList;

public class UnitaLavorativaFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateGetUnitaLavorative {

    private WebServiceManager webServiceManager;

    private View rootView;
    /**
     * Row read from the arguments. Item clicks set its unitaLavorativa, the fetch callback reads
     * it to find the selection, and gotoNoteSede passes it on.
     */
    private RigaPresenza currentRigaPresenza;
    private ListView listView;
    private ProgressBar activityIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button btnCollapse;
    private Button btnNoUnitaLavorativa;

    private ArrayList<UnitaLavorativa> currentUnitaLavorative;
    /**
     * Unit matching currentRigaPresenza.unitaLavorativa after the last fetch, or null. btnCollapse
     * is hidden while it is null.
     */
    private UnitaLavorativa selectedUnitaLavorativa;

    private UnitaLavorativeListAdapter unitaLavorativeListAdapter;

    private WebServiceAction getUnitaAction;

    /**
     * Passed to the adapter together with the selection. It is set after each fetch and flipped by
     * btnCollapse.
     */
    private boolean tableIsCollapsed;

    public UnitaLavorativaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with this argument. The row is dereferenced on item clicks
        // and after each fetch.
        this.currentRigaPresenza = (RigaPresenza)getArguments().getSerializable("currentRigaPresenza");

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_unita_lavorativa, null);

        listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id)
            {
                // With no units loaded, a tap moves on without touching the row.
                if (currentUnitaLavorative == null || currentUnitaLavorative.size() <= 0) {
                    gotoNoteSede();
                    return;
                }
                // position is resolved through the adapter, so the mapping from position to unit
                // is whatever rows the adapter currently shows.
                selectedUnitaLavorativa = (UnitaLavorativa)unitaLavorativeListAdapter.getItem(position);
                currentRigaPresenza.unitaLavorativa = selectedUnitaLavorativa.codice;
                gotoNoteSede();
            }
        });

        // Moves on without choosing a unit; the row's unitaLavorativa keeps its current value.
        btnNoUnitaLavorativa = (Button)rootView.findViewById(R.id.btnNoUnitaLavorativa);
        btnNoUnitaLavorativa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNoteSede();
            }
        });

        activityIndicator = (ProgressBar)rootView.findViewById(R.id.activityIndicator);

        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        btnCollapse = (Button)rootView.findViewById(R.id.btnCollapse);
        btnCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the flag changes here. refreshData passes it to the adapter and swaps the
                // arrow icon: down when collapsed, up when expanded.
                tableIsCollapsed = !tableIsCollapsed;
                refreshData();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = (TextView) toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.unita_lavorativa_fragment_title));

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
        // A fetch still running when the state was saved starts again.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("isLoading")) {
            // Only the list is in the Bundle. selectedUnitaLavorativa and tableIsCollapsed start
            // as null and false, so btnCollapse stays hidden until the next fetch.
            this.currentUnitaLavorative = (ArrayList<UnitaLavorativa>)savedInstanceState.getSerializable("currentUnitaLavorative");
            refreshData();
        } else {
            this.currentUnitaLavorative = new ArrayList<>();
            activityIndicator.setVisibility(View.VISIBLE);
            reloadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("currentUnitaLavorative", currentUnitaLavorative);
        savedInstanceState.putBoolean("isLoading", getUnitaAction != null);
    }

    private void refreshData() {
        btnCollapse.setBackgroundResource(tableIsCollapsed ? R.drawable.ic_arrow_down_24dp : R.drawable.ic_arrow_up_24dp);
        btnCollapse.setVisibility(selectedUnitaLavorativa != null ? View.VISIBLE : View.GONE);
        // The adapter is created once and then updated in place, with the units, the selection and
        // the collapse flag each time.
        if (unitaLavorativeListAdapter == null) {
            unitaLavorativeListAdapter = new UnitaLavorativeListAdapter(getContext(), currentUnitaLavorative, selectedUnitaLavorativa, tableIsCollapsed);
            listView.setAdapter(unitaLavorativeListAdapter);
            unitaLavorativeListAdapter.notifyDataSetChanged();
        } else {
            unitaLavorativeListAdapter.updateData(currentUnitaLavorative, selectedUnitaLavorativa, tableIsCollapsed);
        }
    }

    private void reloadData() {
        // Cancelling first, together with the identity check in the callbacks, keeps only the
        // newest request able to update the screen.
        if (getUnitaAction != null) {
            webServiceManager.cancelAction(getUnitaAction);
        }
        getUnitaAction = webServiceManager.getUnitaLavorative();
    }

    @Override
    public void didGetUnitaLavorative(WebServiceAction action, ArrayList<UnitaLavorativa> currentUnitaLavorative) {
        if (action != getUnitaAction) {
            return;
        }
        getUnitaAction = null;
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        this.currentUnitaLavorative = currentUnitaLavorative;
        // The selection is reset before the search, so a unit missing from the new list is not
        // kept. For example, a row holding "ab" selects a unit whose codice is "AB". With no match
        // the selection stays null.
        this.selectedUnitaLavorativa = null;
        for (UnitaLavorativa unitaLavorativa : currentUnitaLavorative) {
            if (unitaLavorativa.codice.equalsIgnoreCase(currentRigaPresenza.unitaLavorativa)) {
                this.selectedUnitaLavorativa = unitaLavorativa;
                break;
            }
        }
        // A found selection collapses the table. With no match the table stays expanded and
        // btnCollapse is hidden.
        this.tableIsCollapsed = (selectedUnitaLavorativa != null);
        refreshData();
    }

    @Override
    public void didFailGetUnitaLavorative(WebServiceAction action, AltoReturnCode errorCode) {
        if (action != getUnitaAction) {
            return;
        }
        getUnitaAction = null;
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // On failure the units and selection already shown remain.
        WebServiceManager.manageWebServiceFail(getContext(), errorCode, getString(R.string.error_retrieving_data), null, true, false);
    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {
    }

    private void gotoNoteSede() {
        // Each call builds a new NoteSedeFragment and hands it the row, including any unit just
        // set, under the same key this fragment reads in onCreate.
        NoteSedeFragment fragment = new NoteSedeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("currentRigaPresenza", currentRigaPresenza);
        fragment.setArguments(bundle);
        pushFragment(fragment, "noteSedeFragment", true);
    }

}
