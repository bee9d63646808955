/*
 * Hosts the main screen: a toolbar, a navigation drawer whose menu list swaps the content
 * fragment, and logout. It takes the shared WebServiceManager from AppDelegate and registers
 * itself as a delegate so that logout results come back to it. Each menu choice is checked against
 * the module flags of the manager's current company before any fragment is shown. Logout either
 * goes straight to LoginActivity or starts a web service action and waits for didLogout or
 * didFailLogout. On first creation the starting fragment depends on whether the launch intent
 * carries the isBackFromPdf extra.
 */
package eu.selbenex.ideapresenze;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.privezo.alto.AltoAppCompatActivity;
import com.privezo.alto.AltoReturnCode;
import com.privezo.alto.AltoUtil;

import eu.selbenex.ideapresenze.adapters.MainMenuListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.Azienda;
import eu.selbenex.ideapresenze.ideaazienda.MenuItem;
import eu.selbenex.ideapresenze.ideaazienda.User;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Of all the delegate callbacks, only the two logout ones do anything here.
 */
public class MainActivity extends AltoAppCompatActivity implements WebServiceManager.WebServiceManagerDelegateAccess {
    private Toolbar toolbar;
    private ListView mainMenuListView;
    /**
     * Only the list view's own reference keeps the adapter alive; this field is just a way back to
     * it for selectMenuItem.
     */
    private WeakReference<MainMenuListAdapter> mainMenuListAdapter;
    /**
     * The logout request still in flight, or null when there is none. The callbacks compare it by
     * identity, so results for actions started elsewhere are ignored.
     */
    private WebServiceAction logoutAction;
    private Toast logoutToast;
    private WebServiceManager webServiceManager;
    /**
     * Set only when the launch intent carries the isBackFromPdf key; it makes the first fragment
     * the rapportini screen instead of the main one.
     */
    private boolean isBackFromPdf = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // When the base class check reports a killed process, AppDelegate is initialised again
        // with the application context and setup stops here: no toolbar, drawer, menu or fragment
        // is set up.
        if (checkIfAndroidKilledMyApp()) {
            super.onCreate(null);
            AppDelegate appDelegate = AppDelegate.getInstance();
            appDelegate.init(getApplicationContext());
            return;
        }

        AppDelegate appDelegate = AppDelegate.getInstance();
        // Initialises AppDelegate only once, so an existing webServiceManager and its state are
        // kept.
        if (!appDelegate.isInitialized)
            appDelegate.init(this);
        webServiceManager = appDelegate.webServiceManager;
        // Paired with removeDelegate in onDestroy, so the manager stops calling back once this
        // activity is destroyed. On the early return above nothing is registered and
        // webServiceManager stays null.
        webServiceManager.addDelegate(this);

        Bundle bundle = getIntent().getExtras();
        // Only the presence of the key counts; its value is never read.
        isBackFromPdf = bundle.containsKey("isBackFromPdf");

        createActionBar();
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's drawer button to the drawer layout. syncState afterwards makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, toolbar, R.string.open_menu, R.string.close_menu) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        createMainMenu();

        // Runs last, once the drawer and menu exist, because the fragment it picks may depend on
        // them.
        setupActivity(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webServiceManager != null)
            webServiceManager.removeDelegate(this);
    }

    private void setupActivity(Bundle savedInstanceState) {
        // A saved state means the activity is being recreated and the fragment manager restores
        // its fragments, so a new one is added only on first creation.
        if(savedInstanceState == null)
        {
            if(isBackFromPdf) {
                gotoRapportini();
            } else {
                gotoMain();
            }
        }
    }

    private void createMainMenu() {
        View headerView = findViewById(R.id.mainMenuHeader);
        Button btnLogout = (Button) headerView.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        mainMenuListView = (ListView) findViewById(R.id.mainMenuListView);
        mainMenuListView.setClickable(true);
        mainMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Starts true and only a disabled module sets it false, so codes outside 0 to 4
                // still highlight the item and close the drawer. Example: code 2 while
                // isModuloRapportiniEnabled is false shows the red toast, and the drawer stays
                // open with the old selection.
                boolean isAbilitato = true;
                MenuItem selectedItem = (MenuItem) parent.getItemAtPosition(position);
                // Item codes: 0 dashboard, 1 presenze, 2 rapportini, 3 and 4 CRM modules
                switch(selectedItem.itemCode) {
                    case 0:
                        gotoMain();
                        break;
                    case 1:
                        if(webServiceManager.currentAzienda.isModuloPresenzeEnabled)
                            gotoPresenze();
                        else
                            isAbilitato = false;
                        break;
                    case 2:
                        if(webServiceManager.currentAzienda.isModuloRapportiniEnabled)
                            gotoRapportini();
                        else
                            isAbilitato = false;
                        break;
                    case 3:
                        if(webServiceManager.currentAzienda.isModuloCrmEnabled)
                            gotoMain();
                        else
                            isAbilitato = false;
                        break;
                    case 4:
                        if(webServiceManager.currentAzienda.isModuloCrmEnabled)
                            gotoMain();
                        else
                            isAbilitato = false;
                        break;
                    default:
                        break;
                }

                if(!isAbilitato) {
                    AltoUtil.showToast(MainActivity.this, getString(R.string.memu_item_not_enabled), R.color.ipsColorRed);
                }
                else {
                    mainMenuListAdapter.get().selectMenuItem(selectedItem.itemCode);
                    final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });
        // Built after the click listener is set; notifyDataSetChanged makes the list draw the
        // adapter's items straight away.
        mainMenuListAdapter = new WeakReference<MainMenuListAdapter>(new MainMenuListAdapter(this));
        mainMenuListView.setAdapter(mainMenuListAdapter.get());
        mainMenuListAdapter.get().notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void createActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void gotoMain() {
        MainFragment mainFragment = new MainFragment();
        // The main fragment is shown with false as the last argument, while the module screens
        // below pass true.
        gotoFragment(mainFragment, "mainFragment", false);
    }

    private void gotoRapportini() {
        RapportiniFragment rapportiniFragment = new RapportiniFragment();
        gotoFragment(rapportiniFragment, "rapportiniFragment", true);
    }

    private void gotoPresenze() {
        MainPresenze mainPresenze = new MainPresenze();
        gotoFragment(mainPresenze, "mainPresenze", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The toast is kept in logoutToast so it can be cancelled once logout completes. Cloud
     * companies get no server call and go straight to login. Other companies start a logout action
     * whose result arrives in didLogout or didFailLogout.
     */
    public void logout() {
        logoutToast = AltoUtil.showToast(getApplicationContext(), getString(R.string.logging_out), R.color.ipsColorGreen);
        if(webServiceManager.currentAzienda.isIpsAttendantCloud) {
            logoutAction = null;
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            // CLEAR_TASK with NEW_TASK leaves LoginActivity as the only activity in a fresh task,
            // so back cannot return to this screen. The logout extra tells the login screen how it
            // was reached.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("logout", true);
            startActivity(intent);
            // currentUser lives on the shared manager, so clearing it signs the user out for every
            // screen that reads it.
            webServiceManager.currentUser = null;
            logoutToast.cancel();
        }
        else {
            logoutAction = webServiceManager.logout();
        }
    }

    @Override
    public void didLogout(WebServiceAction action) {
        // The manager calls every delegate, so a result for a logout this activity did not start
        // is ignored.
        if (action != logoutAction)
        {
            return;
        }
        logoutAction = null;
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("logout", true);
        startActivity(intent);
        webServiceManager.currentUser = null;
        logoutToast.cancel();
    }

    @Override
    public void didFailLogout(WebServiceAction action, AltoReturnCode error) {
        if (action != logoutAction)
        {
            return;
        }
        logoutAction = null;
        // Clearing logoutAction first lets the user try to log out again; the error is reported
        // through the manager's shared failure handler.
        WebServiceManager.manageWebServiceFail(MainActivity.this, error, getString(R.string.error_logging_out), null, true, false);
    }

    /**
     * The login, licence and progress callbacks below are required by the delegate interface and
     * are left empty.
     */
    @Override
    public void didFailLogin(WebServiceAction action, AltoReturnCode error) {

    }

    @Override
    public void didLogin(WebServiceAction action, User user) {

    }

    @Override
    public void didFailGetAziendaLicenza(WebServiceAction action, AltoReturnCode error) {

    }

    @Override
    public void didGetAziendaLicenza(WebServiceAction action, ArrayList<Azienda> aziendeLicenza) {

    }

    @Override
    public void didFailGetLoginIpsAttendantCloud(WebServiceAction action, AltoReturnCode error) {

    }

    @Override
    public void didGetLoginIpsAttendantCloud(WebServiceAction action, User user) {

    }

    @Override
    public void didFailGetCheckIpsAziendaLicenza(WebServiceAction action, AltoReturnCode error) {

    }

    @Override
    public void didGetCheckIpsAziendaLicenza(WebServiceAction action, Azienda azienda) {

    }

    @Override
    public void didFailGetDisattivaIpsAziendaLicenza(WebServiceAction action, AltoReturnCode error) {

    }

    @Override
    public void didGetDisattivaIpsAziendaLicenza(WebServiceAction action, Azienda azienda) {

    }

    @Override
    public void didFailGetAttivaIpsAziendaLicenza(WebServiceAction action, AltoReturnCode error) {

    }

    @Override
    public void didGetAttivaIpsAziendaLicenza(WebServiceAction action, Azienda azienda) {

    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {

    }
}
