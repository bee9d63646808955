/*
 * Righe tab: lists the rows of the Rapportino held by the parent RapportinoFragment and edits that
 * object in place. Tapping an activity or article row opens RigaRapportinoDialogFragment, whose
 * didEditRigaRapportino copies the new quantity back into the tapped row; a long press offers
 * deletion. The adapter listener callbacks open article search or a technician picker that appends
 * a row. Every edit changes currentRapportino.righe directly and then calls refreshData to redraw
 * the list; the parent swaps in a new report through updateRapportino.
 */
package eu.selbenex.ideapresenze;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.privezo.alto.AltoFragment;

import eu.selbenex.ideapresenze.adapters.GenericListAdapter;
import eu.selbenex.ideapresenze.adapters.RigheRapportinoListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import eu.selbenex.ideapresenze.ideaazienda.RigaRapportino;
import eu.selbenex.ideapresenze.ideaazienda.User;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

public class RapportinoRigheFragment extends AltoFragment implements
        RigaRapportinoDialogFragment.RigaRapportinoDialogFragmentInterface,
        RigheRapportinoListAdapter.RigheRapportinoListAdapterListener{

    private View rootView;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RigheRapportinoListAdapter righeRapportinoListAdapter;

    private WebServiceManager webServiceManager;

    private Rapportino currentRapportino;
    private RigaRapportino selectedRigaRapportino;

    public RapportinoRigheFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent must be a RapportinoFragment; the cast fails otherwise.
        this.currentRapportino = ((RapportinoFragment)getParentFragment()).getCurrentRapportino();
        this.webServiceManager = AppDelegate.getInstance().webServiceManager;
        this.webServiceManager.addDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the first inflated view, as the parent does, so list and listeners are set up
        // once.
        if (rootView != null) {
            return rootView;
        }

        // Read again because the parent may have replaced its report since onCreate.
        this.currentRapportino = ((RapportinoFragment)getParentFragment()).getCurrentRapportino();

        this.rootView = inflater.inflate(R.layout.fragment_rapportino_righe, null);

        this.listView = rootView.findViewById(R.id.listView);
        this.listView.setClickable(true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                RigheRapportinoListAdapter.ListItem listItem = righeRapportinoListAdapter.getItem(position);

                // Only activity and article rows open; other types, and items without a riga, are
                // ignored.
                if (listItem.itemType == RigheRapportinoListAdapter.kItemType_Riga_Attivita || listItem.itemType == RigheRapportinoListAdapter.kItemType_Riga_Articolo) {
                    if (listItem.riga == null){
                        return;
                    }
                    // Remembered so didEditRigaRapportino can write the edited quantity into this
                    // row object of the list.
                    selectedRigaRapportino = listItem.riga;

                    openRigaRapportinoDialog(selectedRigaRapportino);
                }
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowId) {

                RigheRapportinoListAdapter.ListItem listItem = righeRapportinoListAdapter.getItem(position);

                if (listItem.itemType == RigheRapportinoListAdapter.kItemType_Riga_Attivita || listItem.itemType == RigheRapportinoListAdapter.kItemType_Riga_Articolo) {
                    // Returning true consumes the long press so the normal click handler does not
                    // also run.
                    openLongClickDialog(listItem.riga);
                }
                return true;
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh only redraws the local rows; no request is made.
                refreshData();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webServiceManager.removeDelegate(this);
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedRigaRapportino = (RigaRapportino)savedInstanceState.getSerializable("selectedRigaRapportino");
        }
        // refreshData uses listView and swipeRefreshLayout, so this must run after onCreateView
        // has built them.
        refreshData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("selectedRigaRapportino", selectedRigaRapportino);
    }

    public void updateRapportino(Rapportino rapportino) {
        this.currentRapportino = rapportino;
        refreshData();
    }
    private void refreshData() {

        // The first call creates the adapter and attaches it to the list; later calls only hand it
        // the current righe list.
        if (righeRapportinoListAdapter != null) {
            righeRapportinoListAdapter.updateData(currentRapportino.righe);
            righeRapportinoListAdapter.setListener(this);
        } else {
            righeRapportinoListAdapter = new RigheRapportinoListAdapter(getContext(),
                    currentRapportino.righe);
            righeRapportinoListAdapter.setListener(this);
            listView.setAdapter(righeRapportinoListAdapter);
            righeRapportinoListAdapter.notifyDataSetChanged();
        }
        // Stops the refresh spinner whether or not a pull started it.
        this.swipeRefreshLayout.setRefreshing(false);
    }

    private void gotoSearchArticoli(){
        SearchArticoliFragment f = new SearchArticoliFragment();

        Bundle args = new Bundle();
        // The search fragment gets the same report object as its argument.
        args.putSerializable("currentRapportino", currentRapportino);
        f.setArguments(args);
        pushFragment(f, "searchArticoliFragment", true);
    }

    //region Store
    private void openLongClickDialog(final RigaRapportino rigaRapportino) {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialog_riga_rapportino_actions, null);

        alertDialog.setView(convertView);
        // Not cancelable, so only the two buttons close it.
        alertDialog.setCancelable(false);

        final AlertDialog dialog = alertDialog.create();

        Button btnDelete = convertView.findViewById(R.id.btnDelete);
        Button btnCancel = convertView.findViewById(R.id.btnCancel);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the row from the shared list, so the parent's report loses it too before
                // the next save.
                currentRapportino.righe.remove(rigaRapportino);
                refreshData();
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        showDialog(dialog);

    }

    private void openRigaRapportinoDialog(RigaRapportino rigaRapportino) {

        RigaRapportinoDialogFragment rigaRapportinoDialogFragment = new RigaRapportinoDialogFragment();
        // The dialog reports back through this listener field rather than through its arguments.
        rigaRapportinoDialogFragment.listener = this;

        Bundle args = new Bundle();
        args.putSerializable("currentRigaRapportino", rigaRapportino);
        rigaRapportinoDialogFragment.setArguments(args);

        rigaRapportinoDialogFragment.show(getActivity().getSupportFragmentManager(), "rigaRapportinoDialogFragment");
    }

    @Override
    public void didEditRigaRapportino(RigaRapportino rigaRapportino) {

        // Only quantita is copied back; with no row selected the result is ignored.
        if(selectedRigaRapportino != null){
            selectedRigaRapportino.quantita = rigaRapportino.quantita;
            refreshData();
        }
    }
    //endregion

    //region Listener onDidClickAdd or addTecnici
    @Override
    public void didClickAdd() {
        gotoSearchArticoli();
    }

    @Override
    public void didClickAddTecnico() {
        openTeniciDialog();
    }

    //region Dialog Tecnici
    private void openTeniciDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialog_spinner, null);

        alertDialog.setView(convertView);

        final AlertDialog dialog = alertDialog.create();

        // The choices come from the logged-in user's auxData.tecniciUsers.
        final GenericListAdapter genericListAdapter = new GenericListAdapter(getContext(), webServiceManager.currentUser.auxData.tecniciUsers, null, getString(R.string.aux_tecnico));

        ListView listView = convertView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                User tecnico = (User) genericListAdapter.getItem(position);

                //qui aggiungo una riga dedicata al tecnico con la quantita delle ore lavorate.
                RigaRapportino rigaRapportinoTecnico = RigaRapportino.getDefault(tecnico, currentRapportino);

                // The technician row takes the quantity of the current user's default row when
                // there is one, for example 8 there gives the technician 8 as well; otherwise
                // getDefault's quantity stays.
                RigaRapportino defaultRiga = currentRapportino.getDefault(webServiceManager.currentUser);
                if (defaultRiga != null) {
                    rigaRapportinoTecnico.quantita = defaultRiga.quantita;
                }

                // The new row is appended to the shared list, then the list is redrawn and the
                // picker closed.
                currentRapportino.righe.add(rigaRapportinoTecnico);
                refreshData();
                dialog.dismiss();
            }
        });

        listView.setAdapter(genericListAdapter);

        showDialog(dialog);
    }
    //endregion
}
