/*
 * Robolectric tests of the report list opened from MainActivity's drawer and of opening
 * RapportinoActivity from it, against a StubServer started per test. The static helpers are also
 * used by RapportinoTest. openList logs in and waits for the list, and openNewReport goes through
 * the customer search. openStarted builds the activity the main screen asked to start, because
 * Robolectric records started activities instead of launching them. A load is treated as finished
 * when the fragment's SwipeRefreshLayout spinner goes off, and fragments are found by tag. The
 * EventBus default instance is cleared before each test so subscribers from earlier tests cannot
 * receive events.
 */
package eu.selbenex.ideapresenze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import eu.selbenex.ideapresenze.ideaazienda.Cliente;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import stubs.StubServer;

/** The report list, and a new report for a customer chosen in ClientiFragment. */
@RunWith(RobolectricTestRunner.class)
public class RapportiniTest {

    private final StubServer server = TestSupport.startServer();

    @Before
    public void setUp() throws Exception {
        freshEventBus();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The default EventBus outlives a test; fragments left started by earlier tests would take its events. */
    static void freshEventBus() throws Exception {
        // Clearing the private static field makes the next EventBus.getDefault() create a new bus;
        // this depends on the library keeping that field name.
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment fragment(FragmentActivity activity, String tag) {
        // Returns null once the fragment is removed, which the tests use to check that a screen
        // has closed.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void waitLoaded(Fragment fragment) {
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipeRefreshLayout);
        // Relies on the fragment turning the spinner on while it loads; checked before the load
        // starts, the wait passes at once.
        TestSupport.waitUntil(() -> !swipe.isRefreshing());
    }

    /** Pulls the list down: the layout shows its spinner and calls the refresh listener. */
    static void pull(Fragment fragment) throws Exception {
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipeRefreshLayout);
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // private listener is read by reflection and called as a user's pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitLoaded(fragment);
    }

    /** Logs in as mrossi, opens the main screen and drawer code 2 (Rapportini), and waits for the list. */
    static ActivityController<MainActivity> openList(StubServer server) {
        TestSupport.login(server, false, "mrossi", "rossi2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isLoginAccess", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Drawer position 2 is the Rapportini entry.
        shadowOf((ListView) main.get().findViewById(R.id.mainMenuListView)).performItemClick(2);
        idle();
        waitLoaded(fragment(main.get(), "rapportiniFragment"));
        return main;
    }

    /** Opens the RapportinoActivity that the main screen started; the main screen stops meanwhile. */
    static RapportinoActivity openStarted(ActivityController<MainActivity> main) {
        // getNextStartedActivity returns and removes the latest recorded intent, or null if none
        // was started.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is stopped as it would be when the new activity covers it, so a later
        // restart and resume go through the normal path.
        main.pause().stop();
        RapportinoActivity activity = Robolectric.buildActivity(RapportinoActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Search, then the customer at position in the unfiltered list. */
    static RapportinoActivity openNewReport(ActivityController<MainActivity> main, int position) {
        shadowOf(main.get()).clickMenuItem(R.id.rapportini_action_search);
        idle();
        Fragment clienti = fragment(main.get(), "clientiFragment");
        waitLoaded(clienti);
        // No query has been typed, so the position refers to the full customer list.
        shadowOf((ListView) clienti.getView().findViewById(R.id.listView)).performItemClick(position);
        idle();
        return openStarted(main);
    }

    @Test
    public void listShowsReportsFromChosenDateReloadsAndOpensOne() throws Exception {
        ActivityController<MainActivity> main = openList(server);
        Fragment list = fragment(main.get(), "rapportiniFragment");
        ListView listView = list.getView().findViewById(R.id.listView);
        // Before a date is chosen the list holds no report, and the adapter returns null at
        // position 0.
        assertNull(listView.getAdapter().getItem(0));

        list.getView().findViewById(R.id.txtDaData).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MAY is month 4, shown as 01/05/2024.
        picker.updateDate(2024, Calendar.MAY, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("01/05/2024", text(list.getView().findViewById(R.id.txtDaData)));
        waitLoaded(list);
        assertEquals(1, listView.getAdapter().getCount());
        Rapportino seeded = (Rapportino) listView.getAdapter().getItem(0);
        // The seeded report dated in that month is the only one, numbered 1/2024.
        assertEquals("1/2024", seeded.getNumDocumento());

        pull(list);
        // A different object with the same number proves that the pull fetched the list again
        // instead of keeping the old items.
        assertNotSame(seeded, listView.getAdapter().getItem(0));
        assertEquals("1/2024", ((Rapportino) listView.getAdapter().getItem(0)).getNumDocumento());

        shadowOf(listView).performItemClick(0);
        RapportinoActivity report = openStarted(main);
        assertEquals("1/2024", report.currentRapportino.getNumDocumento());
        assertEquals("Alfa Impianti Srl", text(report.findViewById(R.id.lblRagioneSociale)));
        assertEquals("Ing. Carlo Neri", text(report.findViewById(R.id.lblContattoNome)));
        // The contact has no second phone: its label is hidden.
        assertEquals(View.GONE, report.findViewById(R.id.lblContattoTelefono2).getVisibility());
        assertEquals("Diritto di chiamata urbano", text(report.findViewById(R.id.txtDirittoChiamata)));
        // Saving the opened report sends the code DC1 behind the call-fee text shown above.
        RapportinoTest.save(report, "Rapportino n. 1 salvato");
        assertEquals("DC1", server.reports().getJSONObject(0).getString("DirittoChiamata"));
    }

    @Test
    public void searchedCustomerWithoutContattoOpensNewReport() {
        ActivityController<MainActivity> main = openList(server);
        shadowOf(main.get()).clickMenuItem(R.id.rapportini_action_search);
        idle();
        Fragment clienti = fragment(main.get(), "clientiFragment");
        waitLoaded(clienti);
        ListView listView = clienti.getView().findViewById(R.id.listView);
        // Four customers are listed before any search.
        assertEquals(4, listView.getAdapter().getCount());

        ((SearchView) clienti.getView().findViewById(R.id.searchView)).setQuery("beta", true);
        waitLoaded(clienti);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(1002, ((Cliente) listView.getAdapter().getItem(0)).codiceCliente.intValue());

        shadowOf(listView).performItemClick(0);
        idle();
        // Picking a customer removes the search fragment before the report opens.
        assertNull(fragment(main.get(), "clientiFragment"));
        RapportinoActivity report = openStarted(main);
        Rapportino rapportino = report.currentRapportino;
        // A new unsaved report has number 0, the logged-in technician and one default row.
        assertEquals(0, rapportino.numDocumento.intValue());
        assertEquals("T01", rapportino.tecnico);
        assertEquals(1, rapportino.righe.size());
        assertEquals("MANOD", rapportino.righe.get(0).articolo);
        assertEquals("Beta Costruzioni Spa", text(report.findViewById(R.id.lblRagioneSociale)));
        // This customer has no contact, so the contact name label is gone.
        assertEquals(View.GONE, report.findViewById(R.id.lblContattoNome).getVisibility());
    }

    @Test
    public void savedReportShowsInListAfterGoingBack() {
        ActivityController<MainActivity> main = openList(server);
        ListView listView = fragment(main.get(), "rapportiniFragment").getView().findViewById(R.id.listView);
        assertNull(listView.getAdapter().getItem(0));
        RapportinoActivity report = openNewReport(main, 0);
        // Valid start and end times are needed for the save to succeed.
        RapportinoTest.setTime(report, R.id.txtDaOra1, 8, 0);
        RapportinoTest.setTime(report, R.id.txtAOra1, 9, 0);
        RapportinoTest.save(report, "Rapportino n. 1 salvato");

        report.onBackPressed();
        // A saved report is left without a confirmation dialog.
        assertEquals(true, report.isFinishing());
        // Restarting the main screen reloads the list, which now holds the saved report as number
        // 1.
        main.restart().resume();
        waitLoaded(fragment(main.get(), "rapportiniFragment"));
        Rapportino saved = (Rapportino) listView.getAdapter().getItem(0);
        assertEquals(1, saved.numDocumento.intValue());
        assertEquals("Alfa Impianti Srl", saved.ragioneSociale1);
    }

    @Test
    public void listThatServerRefusesShowsError() throws Exception {
        ActivityController<MainActivity> main = openList(server);
        // With an unknown token the stub refuses the reload, and the list reports it with a toast.
        AppDelegate.getInstance().webServiceManager.currentUser.token = "unknown";
        pull(fragment(main.get(), "rapportiniFragment"));
        assertEquals(main.get().getString(R.string.error_retrieving_data), ShadowToast.getTextOfLatestToast());
    }
}
