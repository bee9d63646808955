/*
 * Lists articles for the report passed in the arguments and lets the user add lines to it. The
 * article list comes from WebServiceManager asynchronously; only the response matching the pending
 * request token is used, and filterAndRefresh narrows it by the search text into the list shown.
 * Tapping an article opens a variant chooser when it has variants, then the line dialog with
 * quantity 1. A confirmed line is appended to the report, a sound plays, and the report is posted
 * as a sticky UpdateRapportinoEvent. The scan button pushes ScannerFragment once the camera
 * permission is granted; its ScanEvent, received only between onStart and onStop, reloads the list
 * with the scanned code and closes the scanner.
 */
package eu.selbenex.ideapresenze;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;

import eu.selbenex.ideapresenze.adapters.ArticoliListAdapter;
import eu.selbenex.ideapresenze.adapters.GenericListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.Articolo;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import eu.selbenex.ideapresenze.ideaazienda.RigaRapportino;
import eu.selbenex.ideapresenze.ideaazienda.VarianteArticolo;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SearchArticoliFragment extends AltoFragment implements WebServiceManager
        .WebServiceManagerDelegateArticolo, RigaRapportinoDialogFragment.RigaRapportinoDialogFragmentInterface {
    
    /**
     * Identifies this fragment's camera request in onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 101;
    
    private WebServiceManager webServiceManager;
    
    private SearchView searchView;
    private ImageButton btnScan;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar activityIndicator;
    
    /**
     * The report being extended; every confirmed line is appended to its righe list.
     */
    private Rapportino currentRapportino;
    private ArrayList<Articolo> currentArticoli;
    /**
     * What the list shows: a new filtered list, or the same object as currentArticoli when the
     * search text is empty.
     */
    private ArrayList<Articolo> barFilteredArticoli;
    private ArticoliListAdapter articoliListAdapter;
    private MediaPlayer mediaPlayer;
    
    /**
     * Token of the request in flight; responses carrying another token are ignored, and it is
     * reset to null once the matching response arrives.
     */
    private WebServiceAction getArticoliAction;
    
    /**
     * Kept across onCreateView calls so a view that is recreated keeps its search text, list and
     * listeners.
     */
    private View rootView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Registered here and removed in onDestroy; since one manager serves several delegates,
        // the callbacks compare request tokens.
        webServiceManager.addDelegate(this);
    
        mediaPlayer = MediaPlayer.create(getContext(), R.raw.scan);
        
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        
        rootView = inflater.inflate(R.layout.fragment_search_articoli, null);
    
        searchView = (SearchView) rootView.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting reloads from the server with the current search text and no scanned
                // term; returning false leaves the event to SearchView.
                reloadData(null);
                return false;
            }
    
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only filters the list already loaded, with no server call.
                filterAndRefresh();
                return false;
            }
        });
    
        btnScan = (ImageButton) rootView.findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    gotoScanner();
                } else {
                    // The result arrives in onRequestPermissionsResult, which opens the scanner
                    // only if access was granted.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                }
            }
        });
    
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArticoliListAdapter.ListItem listItem = articoliListAdapter.getItem(position);
                // Items without an article cannot be opened, so the tap is ignored.
                if (listItem == null || listItem.articolo == null) {
                    return;
                }
            
                Articolo selectedArticolo = listItem.articolo;
    
                // A non-empty variant list sends the user through the chooser first; a null or
                // empty list opens the line dialog directly.
                if (selectedArticolo.varianti != null && selectedArticolo.varianti.size() > 0) {
                    openVariantiDialog(selectedArticolo);
                } else {
                    openArticoloDialog(selectedArticolo, null);
                }
            }
        });
    
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData(null);
            }
        });
        
        activityIndicator = (ProgressBar) rootView.findViewById(R.id.activityIndicator);
        
        return rootView;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = (TextView) toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.search_articoli_fragment_title));
        
        menu.clear();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Subscribed only while started, so a ScanEvent posted while this fragment is stopped is
        // not delivered to it.
        EventBus.getDefault().register(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
    
        EventBus.getDefault().unregister(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        webServiceManager.removeDelegate(this);
        // Released unconditionally, unlike ScannerFragment, which waits for a playing sound to
        // end.
        mediaPlayer.release();
    }
    
    @Override
    public void setupFragment(Bundle savedInstanceState) {
        
        if (savedInstanceState != null) {
            // After recreation both the report and the last loaded list come from the bundle, so
            // no request is sent.
            currentRapportino = (Rapportino)savedInstanceState.getSerializable("currentRapportino");
            currentArticoli = (ArrayList<Articolo>)savedInstanceState.getSerializable("currentArticoli");
        } else {
            currentRapportino = (Rapportino)getArguments().getSerializable("currentRapportino");
            // Starting empty keeps filterAndRefresh from failing before the first response
            // arrives; the list stays empty until then.
            currentArticoli = new ArrayList<>();
            
            reloadData(null);
        }
        
        filterAndRefresh();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable("currentRapportino", currentRapportino);
        savedInstanceState.putSerializable("currentArticoli", currentArticoli);
    }

    private void reloadData(String term) {
        // Hidden again by whichever callback answers this request.
        activityIndicator.setVisibility(View.VISIBLE);
    
        // term is the scanned code or null. Replacing the token makes any response to an earlier
        // request be ignored.
        getArticoliAction = webServiceManager.getArticoli(null, term, searchView.getQuery().toString());
    }
    
    private void refreshData() {
        // The first call creates and attaches the adapter; later calls hand it the new list.
        if (articoliListAdapter != null) {
            articoliListAdapter.updateData(barFilteredArticoli);
        } else {
            articoliListAdapter = new ArticoliListAdapter(getContext(), barFilteredArticoli);
            listView.setAdapter(articoliListAdapter);
            articoliListAdapter.notifyDataSetChanged();
        }
    }
    
    // -----------------------------------------------------------------------------
    // region WebServiceManagerDelegate
    // -----------------------------------------------------------------------------
    
    @Override
    public void didProgress(WebServiceAction requestId, float progress) {
    
    }
    
    @Override
    public void didGetArticoli(WebServiceAction requestId, ArrayList<Articolo> arrayListArticoli) {
        // Reference comparison: only the object returned for the latest request matches.
        if (requestId != getArticoliAction) {
            return;
        }
        getArticoliAction = null;
    
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    
        // The new list replaces the old one and is filtered with the current search text.
        currentArticoli = arrayListArticoli;
        filterAndRefresh();
    }
    
    @Override
    public void didFailGetArticoli(WebServiceAction requestId, AltoReturnCode altoReturnCode) {
        if (requestId != getArticoliAction) {
            return;
        }
        getArticoliAction = null;
    
        activityIndicator.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    
        // On failure the previously loaded articles stay on screen.
        WebServiceManager.manageWebServiceFail(getContext(), altoReturnCode,
                getString(R.string.error_retrieving_data), null, true, false);
    }
    
    // -----------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------
    
    private void openVariantiDialog(final Articolo articolo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_spinner, null);
        builder.setView(view);
    
        final AlertDialog dialog = builder.create();
    
        final GenericListAdapter listAdapter = new GenericListAdapter(getContext(), articolo.varianti, null, getString(R.string.orario_tecnico));
        
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen variant becomes part of the new line.
                VarianteArticolo variante = (VarianteArticolo)listAdapter.getItem(position);
                openArticoloDialog(articolo, variante);
                // The chooser closes once the line dialog is opened.
                dialog.dismiss();
            }
        });
        listView.setAdapter(listAdapter);
        showDialog(dialog);
    }
    
    private void openArticoloDialog(Articolo articolo, VarianteArticolo variante) {
        // Draft line with quantity 1 and an empty note; it is added to the report only if the
        // dialog is confirmed.
        RigaRapportino tmpRigaRapportino = new RigaRapportino(currentRapportino, articolo, variante, 1, "");
        RigaRapportinoDialogFragment rigaRapportinoDialogFragment = new RigaRapportinoDialogFragment();
        // Must be set before show, since the dialog reports its result through this field.
        rigaRapportinoDialogFragment.listener = this;
    
        Bundle bundle = new Bundle();
        bundle.putSerializable("currentRigaRapportino", tmpRigaRapportino);
        rigaRapportinoDialogFragment.setArguments(bundle);
    
        rigaRapportinoDialogFragment.show(getActivity().getSupportFragmentManager(), "rigaRapportinoDialogFragment");
    }
    
    @Override
    public void didEditRigaRapportino(RigaRapportino rigaRapportino) {
        // The line list is created on the first addition.
        if (currentRapportino.righe == null) {
            currentRapportino.righe = new ArrayList<>();
        }
        // No duplicate check: adding the same article twice gives two lines.
        currentRapportino.righe.add(rigaRapportino);
    
        mediaPlayer.start();
        // Sticky, so EventBus keeps the latest event of this type and a subscriber that registers
        // later still receives the updated report.
        EventBus.getDefault().postSticky(new RapportinoFragment.UpdateRapportinoEvent(currentRapportino));
    }
    
    private void gotoScanner() {
        ScannerFragment fragment = new ScannerFragment();
        pushFragment(fragment, "scannerFragment", false);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // An empty result array means the request was cancelled; then the scanner is not
                // opened.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gotoScanner();
                }
                break;
        }
    }
    
    // -----------------------------------------------------------------------------
    // region Event management
    // -----------------------------------------------------------------------------
    
    @Subscribe
    public void onEvent(ScannerFragment.ScanEvent event) {
        reloadData(event.code);
        // The list reloads using the scanned code, and the scanner fragment on top is closed.
        popFragment(null);
    }
    
    // -----------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------
    
    public static boolean containsWords(String inputString, String[] items) {
        // Case-sensitive, true only if every item occurs in inputString; an empty array returns
        // true.
        boolean found = true;
        for (String item : items) {
            if (!inputString.contains(item)) {
                found = false;
                break;
            }
        }
        return found;
    }
    
    private void filterAndRefresh() {
        // Always a new list, so the adapter never keeps a list that this method later fills.
        barFilteredArticoli = new ArrayList<>();
    
        // With nothing loaded the list is shown empty, whatever the search text.
        if (currentArticoli.size() > 0) {
            if (searchView.getQuery().toString().length() > 0) {
                String lowerQuery = searchView.getQuery().toString().toLowerCase();
                for (Articolo articolo: currentArticoli) {
                    // Split on single spaces. Trailing empty parts are dropped, so "vite " takes
                    // the single-word branch with the space still in it. Doubled spaces give empty
                    // parts, which match any description.
                    String[] lowerQueryParts = lowerQuery.split(" ");
                    if (lowerQueryParts.length > 1) {
                        // One lookahead per word: the description must contain all words, in any order
                        StringBuilder sb = new StringBuilder();
                        for (String s : lowerQueryParts) {
                            sb.append("(?=.*").append(Pattern.quote(s)).append(")");
                        }
                        // For "vite m6" the pattern is (?=.*\Qvite\E)(?=.*\Qm6\E), which matches
                        // "m6 vite zincata". Multi-word searches look only at the description, not
                        // the code.
                        Pattern pattern = Pattern.compile(sb.toString());
                        Matcher matcher = pattern.matcher(articolo.descrizione.toLowerCase());
                    
                        if (matcher.find()) {
                            barFilteredArticoli.add(articolo);
                        }
                    } else if (articolo.descrizione.toLowerCase().contains(lowerQuery)
                            || articolo.codice.toLowerCase().contains(lowerQuery)) {
                        barFilteredArticoli.add(articolo);
                    }
                }
            }
            else {
                // An empty search text shows every loaded article through the same list object.
                barFilteredArticoli = currentArticoli;
            }
        }
        
        refreshData();
    }
}
