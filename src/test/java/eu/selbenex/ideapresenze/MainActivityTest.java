/*
 * Tests the main screen after login: the dashboard labels, drawer navigation between module
 * fragments, logout from the drawer and from the toolbar, and restart after a process kill. Each
 * test gets its own stub server, started as the field is initialised and stopped in tearDown.
 * openMain logs in against that server and builds MainActivity with the isLoginAccess flag. The
 * drawer helpers open the drawer without animation, click a row and step the looper until the
 * closing slide ends. Fragments are found by tag, and a move to another screen shows up as the
 * next started intent.
 */
package eu.selbenex.ideapresenze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privezo.alto.AltoAppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import eu.selbenex.ideapresenze.webservice.WebServiceManager;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts a fresh server.
     */
    private final StubServer server = TestSupport.startServer();
    private MainActivity activity;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in and opens the main screen as LoginActivity.gotoMain does. */
    static MainActivity openMain(StubServer server, boolean cloud) {
        // The flag is handed straight to TestSupport.login along with a user name and password for
        // that login kind.
        if (cloud)
            TestSupport.login(server, true, "mrossi", "secret");
        else
            TestSupport.login(server, false, "mrossi", "rossi2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("isLoginAccess", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs what setup posted, so views filled by posted work are ready before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void chooseMenuItem(int position) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(Gravity.START, false);
        ListView menu = activity.findViewById(R.id.mainMenuListView);
        shadowOf(menu).performItemClick(position);
        // Robolectric draws no frames: the drawer's closing slide is stepped here.
        for (int i = 0; i < 20; i++) {
            // Twenty 50 ms steps give the slide one second of looper time, and computeScroll moves
            // the drawer's scroller on at each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private boolean isDrawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    private Intent loginIntent() {
        // Pops the intent, so a second call returns the one after it or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dashboardShowsUserDateClockTitleAndMenu() {
        activity = openMain(server, false);

        assertEquals("Mario Rossi", text(R.id.lblUser));
        assertEquals(new SimpleDateFormat("EEE dd MMM").format(new Date()), text(R.id.lblDate));
        // The clock is filled after setup, so the test waits until it shows two digits each for
        // hours, minutes and seconds.
        TestSupport.waitUntil(() -> text(R.id.lblClock).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(activity.getString(R.string.main_fragment_title), text(R.id.lblTitle));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.main_action_logout));
    }

    @Test
    public void drawerOpensModulesAndRefusesDisabledOnes() {
        activity = openMain(server, false);
        ListView menu = activity.findViewById(R.id.mainMenuListView);
        // Five rows; positions 1, 2 and 3 bring up the fragments tagged mainPresenze,
        // rapportiniFragment and mainFragment.
        assertEquals(5, menu.getAdapter().getCount());

        chooseMenuItem(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mainPresenze").isResumed());
        assertFalse(isDrawerOpen());

        chooseMenuItem(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("rapportiniFragment").isResumed());

        chooseMenuItem(3);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mainFragment").isResumed());

        // With isModuloRapportiniEnabled cleared on the shared currentAzienda, the same row is
        // refused: a toast appears, the drawer stays open and the main fragment stays in front.
        AppDelegate.getInstance().webServiceManager.currentAzienda.isModuloRapportiniEnabled = false;
        chooseMenuItem(2);
        assertEquals(activity.getString(R.string.memu_item_not_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(isDrawerOpen());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("mainFragment").isResumed());
    }

    @Test
    public void logoutFromDrawerEndsSessionAndOpensLoginWithEmptyPassword() {
        activity = openMain(server, false);

        activity.findViewById(R.id.btnLogout).performClick();
        // Local logout ends asynchronously; peek leaves the intent queued for loginIntent to pop.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = loginIntent();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(AppDelegate.getInstance().webServiceManager.currentUser);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The login screen reached through logout starts with an empty password field.
        assertEquals("", ((EditText) login.findViewById(R.id.txtPassword)).getText().toString());
    }

    @Test
    public void logoutFromToolbarThatServerRefusesShowsError() {
        activity = openMain(server, false);
        WebServiceManager webServiceManager = AppDelegate.getInstance().webServiceManager;
        // With a token the stub server does not know, it refuses the logout, so the user stays set
        // and login never opens.
        webServiceManager.currentUser.token = "unknown";

        shadowOf(activity).clickMenuItem(R.id.main_action_logout);
        TestSupport.waitUntil(() -> activity.getString(R.string.error_logging_out).equals(ShadowToast.getTextOfLatestToast()));

        assertNull(loginIntent());
        assertNotNull(webServiceManager.currentUser);
    }

    @Test
    public void recreatedAfterProcessKillRestartsTheAppAndIsDestroyed() {
        for (Class<? extends AltoAppCompatActivity> type : List.of(MainActivity.class, RapportinoActivity.class, PdfReaderActivity.class)) {
            // A new process: the state saved before the kill comes back, nothing else is set up.
            ReflectionHelpers.setStaticField(AltoAppCompatActivity.class, "isProcessAlive", false);
            ActivityController<? extends AltoAppCompatActivity> controller = Robolectric.buildActivity(type).create(new Bundle());

            // Each type finishes itself at once and starts the splash instead of building its
            // screen.
            assertTrue(controller.get().isFinishing());
            assertEquals(SplashActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            // Destroyed before the next type is built, so the activities do not overlap.
            controller.destroy();
        }
    }

    @Test
    public void cloudLogoutOpensLoginAtOnce() {
        activity = openMain(server, true);

        activity.findViewById(R.id.btnLogout).performClick();

        // Unlike the local logout above, no wait is needed: login has started by the time the
        // click returns.
        assertEquals(LoginActivity.class.getName(), loginIntent().getComponent().getClassName());
        assertNull(AppDelegate.getInstance().webServiceManager.currentUser);
    }
}
