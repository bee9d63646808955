/*
 * Robolectric tests that drive MainActivity's attendance screens end to end against a StubServer,
 * checking both what the screens show and the punches the server records. Each test logs in
 * through TestSupport and opens the Presenze home from the drawer. It then moves between screens
 * with helpers that click a view in the fragment on top of fragmentContainer and poll until the
 * next screen is resumed. Web calls finish asynchronously, so the helpers wait with
 * TestSupport.waitUntil instead of relying on one looper idle. openPunch waits for the server's
 * punch list to reach index 1, so the punch under test is always read there. rebuild and
 * goAndRebuildBeforeReply check that screens survive recreation, even while a request is still
 * unanswered.
 */
package eu.selbenex.ideapresenze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import eu.selbenex.ideapresenze.adapters.StoricoAttivitaListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.RigaPresenza;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;
import stubs.StubServer;

/** Attendance (Presenze): home, clock in and out, history, company server and cloud. */
@RunWith(RobolectricTestRunner.class)
public class PresenzeTest {

    /**
     * JUnit creates a new instance for every test method, so each test gets its own server;
     * tearDown stops it.
     */
    private final StubServer server = TestSupport.startServer();
    /**
     * Kept so rebuild can drive the lifecycle; activity is reassigned after every recreate because
     * the old instance is destroyed.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Paired with the field initializer: one server started and stopped per test.
        server.stop();
    }

    /** Logs in, opens the main screen and chooses the drawer's Presenze item (code 1). */
    private void openPresenze(boolean cloud) {
        // The login runs before the activity is built, so MainActivity starts with the session
        // already set up; the password differs between the cloud and company modes.
        TestSupport.login(server, cloud, "mrossi", cloud ? "secret" : "rossi2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isLoginAccess", true);
        // setup() runs create, start, resume and visible, so the drawer list exists when it is
        // clicked below.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Drawer position 1 is the Presenze entry; idle lets the fragment transaction it starts
        // commit before the screen is checked.
        shadowOf((ListView) activity.findViewById(R.id.mainMenuListView)).performItemClick(1);
        idle();
        assertTrue(top() instanceof MainPresenze);
    }

    private static void idle() {
        // Runs only the main-looper tasks already due, such as fragment transactions and posted UI
        // updates; background requests still need waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        // The fragment in the container is treated as the current screen by every helper below.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void click(int id) {
        // The id must belong to the top screen's layout; otherwise findViewById returns null and
        // the click throws.
        top().getView().findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    private void waitFor(Class<? extends Fragment> screen) {
        // Both the type and the resumed state are required, so a screen that is still being added
        // does not count as reached.
        TestSupport.waitUntil(() -> screen.isInstance(top()) && top().isResumed());
    }

    /** Taps the button and waits for the screen it leads to. */
    private void go(int button, Class<? extends Fragment> next) {
        click(button);
        waitFor(next);
    }

    /** The list of the screen on top, once it shows items. */
    private ListView list() {
        // The adapter is set and filled asynchronously; a null item at position 0 counts as not
        // loaded yet, as these lists return null there while empty.
        ListView list = top().getView().findViewById(R.id.listView);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItem(0) != null);
        return list;
    }

    private List<String> rows(int labelId) {
        ListView list = list();
        List<String> out = new ArrayList<>();
        // Each row is built fresh through getView with no recycled view, so the labels reflect the
        // adapter's data, not what happens to be laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(labelId)).getText().toString());
        return out;
    }

    private void waitToast(int text) {
        // Only the latest toast is compared, so a toast with the same text from earlier would pass
        // at once; tests call ShadowToast.reset before waiting for a repeated message.
        TestSupport.waitUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private JSONObject punch(int index) throws JSONException {
        JSONArray punches = server.punches();
        // Returns null instead of throwing while the server has fewer punches, so callers can poll
        // it.
        return punches.length() > index ? punches.getJSONObject(index) : null;
    }

    /** Opens a punch for the user's badge through the manager, as NoteSedeFragment sends it. */
    private void openPunch() {
        // presenzaId 0 with flagTimbrataAperta false describes a badge with no punch open, so the
        // call records a clock-in; afterwards the Attivita screen enables Fine.
        RigaPresenza riga = new RigaPresenza();
        riga.presenzaId = 0;
        riga.badge = "B001";
        riga.flagTimbrataAperta = false;
        riga.unitaLavorativa = "U1";
        AppDelegate.getInstance().webServiceManager.registraTimbrata(riga);
        // waitUntil's lambda cannot throw the checked JSONException, so it is wrapped in an
        // unchecked one.
        TestSupport.waitUntil(() -> {
            try {
                return punch(1) != null;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * On the activity types: picks the one at position, types the note and taps Timbra; back on
     * the Presenze home, the open punch is closed with that type and note.
     */
    private void clockOut(int position, String note, String tipoAttivita) throws JSONException {
        // The position picks the activity type: the tests pair position 1 with ATT02 and position
        // 2 with ATT03.
        shadowOf(list()).performItemClick(position);
        idle();
        waitFor(NoteTecnicoFragment.class);
        ((EditText) top().getView().findViewById(R.id.txtNote)).setText(note);
        click(R.id.btnTimbra);
        // Waiting for the toast first ensures the server has answered before the screen and the
        // stored punch are checked.
        waitToast(R.string.timbrata_registrata);
        waitFor(MainPresenze.class);

        // Index 1 is read again: after clock-out it carries Flag_TimbrataInizio 0 with the chosen
        // type and note.
        JSONObject punch = punch(1);
        assertEquals(0, punch.getInt("Flag_TimbrataInizio"));
        assertEquals(tipoAttivita, punch.getString("TipoAttivita"));
        assertEquals(note, punch.getString("Descrizione"));
    }

    /** Saves the activity's state, as the system does, and rebuilds the activity from it. */
    private void rebuild() {
        Bundle state = new Bundle();
        // Pause and stop come before saving, in the order the system uses.
        controller.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel throws if the saved state holds a value that cannot be marshalled,
        // so this catches state that would fail a real process restore; the parcel is then
        // discarded.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        // recreate saves and restores state on its own; the bundle above only serves the parcel
        // check.
        controller.recreate().start().resume();
        activity = controller.get();
    }

    /** Taps the button and rebuilds the screen it leads to before any web request of it is answered. */
    private void goAndRebuildBeforeReply(int button, Class<? extends Fragment> next) {
        // An executor that drops every task, so the AsyncTasks started by the tapped screen never
        // run and their replies never arrive.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        go(button, next);
        // The default executor is restored before rebuilding, so the recreated screen's own
        // requests run while the dropped ones stay lost.
        ShadowPausedAsyncTask.overrideExecutor(null);
        rebuild();
        waitFor(next);
    }

    @Test
    public void homeShowsUserDateClockAndButtons() {
        openPresenze(false);

        assertEquals("Mario Rossi", text(R.id.lblUser));
        assertEquals(new SimpleDateFormat("EEE dd MMM").format(new Date()), text(R.id.lblDate));
        // The clock is filled by a running update, so the test polls for an HH:MM:SS value instead
        // of reading it once.
        TestSupport.waitUntil(() -> text(R.id.lblClock).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(activity.getString(R.string.btn_attivita), text(R.id.btnAttivita));
        assertEquals(activity.getString(R.string.btn_messaggi), text(R.id.btnMessaggi));
        assertEquals(activity.getString(R.string.btn_storico), text(R.id.btnStorico));
        // Only cloud mode shows the last-punch label; with the company server it stays invisible.
        assertEquals(View.INVISIBLE, top().getView().findViewById(R.id.lblDateUltimaTimbrata).getVisibility());
    }

    @Test
    public void cloudHomeShowsEntrataUscitaAndStoredLastPunch() {
        // Seeded before the activity opens so the home reads it at start; commit writes
        // synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("IdeaAziendaPreferences", Context.MODE_PRIVATE)
                .edit().putString("dataUltimaTimbrataIPSAttendant", "03-06-2024 08:15").commit();
        openPresenze(true);

        // In cloud mode the same two buttons carry the entrata and uscita labels.
        assertEquals(activity.getString(R.string.btn_entrata), text(R.id.btnAttivita));
        assertEquals(activity.getString(R.string.btn_uscita), text(R.id.btnMessaggi));
        assertEquals(activity.getString(R.string.last_timbrata) + " 03-06-2024 08:15", text(R.id.lblDateUltimaTimbrata));
    }

    @Test
    public void attivitaEnablesInizioWithoutOpenPunchAndFineWithOne() {
        openPresenze(false);
        go(R.id.btnAttivita, AttivitaFragment.class);
        assertTrue(top().getView().findViewById(R.id.btnInizio).isEnabled());
        assertFalse(top().getView().findViewById(R.id.btnFine).isEnabled());
        // The disabled button is also dimmed to an alpha of 0.25.
        assertEquals(0.25f, top().getView().findViewById(R.id.btnFine).getAlpha(), 0);

        openPunch();
        // Going back and reopening Attivita makes the screen read the punch state again, now with
        // a punch open.
        activity.onBackPressed();
        idle();
        go(R.id.btnAttivita, AttivitaFragment.class);
        assertFalse(top().getView().findViewById(R.id.btnInizio).isEnabled());
        assertTrue(top().getView().findViewById(R.id.btnFine).isEnabled());
    }

    @Test
    public void clockInAtChosenWorkUnit() throws JSONException {
        openPresenze(false);
        go(R.id.btnAttivita, AttivitaFragment.class);
        go(R.id.btnInizio, UnitaLavorativaFragment.class);
        assertEquals(List.of("Sede Milano", "Cantiere Bergamo", "Magazzino Monza"), rows(R.id.lblDescrizione));
        // Position 1 is the second unit in the list, whose code is checked as U2 below.
        shadowOf(list()).performItemClick(1);
        idle();
        waitFor(NoteSedeFragment.class);

        click(R.id.btnTimbra);
        waitToast(R.string.timbrata_registrata);
        waitFor(MainPresenze.class);

        JSONObject punch = punch(1);
        assertEquals("B001", punch.getString("Timbrata_Badge"));
        assertEquals("U2", punch.getString("UnitaLavorativa"));
        // A value of 1 marks a clock-in; clockOut expects 0 for the closing punch.
        assertEquals(1, punch.getInt("Flag_TimbrataInizio"));
    }

    @Test
    public void clockOutWithChosenActivityAndNote() throws JSONException {
        openPresenze(false);
        openPunch();
        go(R.id.btnAttivita, AttivitaFragment.class);
        go(R.id.btnFine, AttivitaExtraFragment.class);
        assertEquals(List.of("Manutenzione", "Riparazione", "Formazione", "Trasferta"), rows(R.id.lblDescrizione));
        clockOut(1, "Sostituita pompa", "ATT02");
    }

    @Test
    public void noUnitAndNoActivityButtonsSkipTheChoice() throws JSONException {
        openPresenze(false);
        go(R.id.btnAttivita, AttivitaFragment.class);
        go(R.id.btnInizio, UnitaLavorativaFragment.class);
        // The no-unit button skips the choice, and the punch is sent with UnitaLavorativa missing
        // or null, both of which isNull accepts.
        go(R.id.btnNoUnitaLavorativa, NoteSedeFragment.class);
        go(R.id.btnTimbra, MainPresenze.class);
        assertTrue(punch(1).isNull("UnitaLavorativa"));

        go(R.id.btnAttivita, AttivitaFragment.class);
        go(R.id.btnFine, AttivitaExtraFragment.class);
        go(R.id.btnNoAttivita, NoteTecnicoFragment.class);
        go(R.id.btnTimbra, MainPresenze.class);
        // The same index 1 is now closed without an activity type.
        assertEquals(0, punch(1).getInt("Flag_TimbrataInizio"));
        assertTrue(punch(1).isNull("TipoAttivita"));
    }

    @Test
    public void historyListsPunchesFromChosenDate() {
        openPresenze(false);
        openPunch();
        go(R.id.btnStorico, StoricoAttivitaFragment.class);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        List<String> rows = rows(R.id.lblDate);
        assertEquals(1, rows.size());
        // The open punch is today's only row: it has an entry time and nothing after "U: " because
        // there is no exit yet.
        assertTrue(rows.get(0), rows.get(0).matches(today + " E: \\d\\d:\\d\\d - U: "));

        click(R.id.txtDaData);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May, matching 01/05/2024 below.
        picker.updateDate(2024, 4, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("01/05/2024", text(R.id.txtDaData));
        // Choosing an earlier date reloads the list, which grows to two rows.
        TestSupport.waitUntil(() -> list().getAdapter().getCount() == 2);
        assertEquals("09/05/2024 E: 08:00 - U: 17:00", rows(R.id.lblDate).get(0));
        assertEquals("Sede Milano", rows(R.id.lblUnitaLavorativa).get(0));
        assertEquals("Manutenzione", rows(R.id.lblAttivita).get(0));

        // The chosen date and the reloaded rows must both survive recreation.
        rebuild();
        waitFor(StoricoAttivitaFragment.class);
        assertEquals("01/05/2024", text(R.id.txtDaData));
        assertEquals("09/05/2024 E: 08:00 - U: 17:00", rows(R.id.lblDate).get(0));
    }

    @Test
    public void historyRowOfACloudPunchReusedForACompanyPunchShowsUnitAndActivity() {
        RigaPresenza cloud = new RigaPresenza();
        cloud.isTimbrataIpsAttendantCloud = true;
        cloud.versoTimbrataIpsAttendantCloud = "E";
        cloud.dataInizio = cloud.dataFine = new Date();
        RigaPresenza company = new RigaPresenza();
        company.dataInizio = company.dataFine = new Date();
        company.flagTimbrataAperta = false;
        company.descrizioneUnitaLavorativa = "Sede Milano";
        company.descrizioneAttivita = "Manutenzione";
        ArrayList<RigaPresenza> righe = new ArrayList<>(List.of(cloud, company));
        StoricoAttivitaListAdapter adapter = new StoricoAttivitaListAdapter(RuntimeEnvironment.getApplication(), righe);

        // The inner call builds the cloud row's view and the outer one reuses it as convertView
        // for the company row, whose unit and activity labels must be shown again.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lblUnitaLavorativa).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.lblAttivita).getVisibility());
        assertEquals("Sede Milano", ((TextView) row.findViewById(R.id.lblUnitaLavorativa)).getText().toString());
    }

    @Test
    public void cloudEntrataAndUscitaSendPunchesAndShowTheirTime() throws JSONException {
        openPresenze(true);

        // In cloud mode the entrata button sends a punch directly, with no screen change.
        click(R.id.btnAttivita);
        waitToast(R.string.timbrata_registrata);
        String stored = activity.getSharedPreferences("IdeaAziendaPreferences", Context.MODE_PRIVATE)
                .getString("dataUltimaTimbrataIPSAttendant", "");
        // The stored time uses the dd-MM-yyyy HH:mm pattern that the label then repeats.
        assertTrue(stored, stored.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
        assertEquals(activity.getString(R.string.last_timbrata) + " " + stored, text(R.id.lblDateUltimaTimbrata));
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.lblDateUltimaTimbrata).getVisibility());

        // Without the reset, the previous identical toast would satisfy the next wait at once.
        ShadowToast.reset();
        click(R.id.btnMessaggi);
        waitToast(R.string.timbrata_registrata);
        JSONArray punches = server.cloudPunches();
        assertEquals(2, punches.length());
        // Verso is "0" for the entry and "1" for the exit, in the order they were sent.
        assertEquals("0", punches.getJSONObject(0).getString("Verso"));
        assertEquals("1", punches.getJSONObject(1).getString("Verso"));
        assertEquals("mrossi", punches.getJSONObject(1).getString("Username"));
    }

    @Test
    public void cloudHistoryListsTheDaysPunches() {
        openPresenze(true);
        click(R.id.btnAttivita);
        waitToast(R.string.timbrata_registrata);

        go(R.id.btnStorico, StoricoAttivitaFragment.class);
        List<String> rows = rows(R.id.lblDate);
        assertEquals(1, rows.size());
        // Cloud history rows show only the direction letter and the time.
        assertTrue(rows.get(0), rows.get(0).matches("E: \\d\\d:\\d\\d"));
    }

    @Test
    public void messaggiIsNotEnabledForCompanyServer() {
        openPresenze(false);
        click(R.id.btnMessaggi);
        // Checked without waiting: the toast appears as soon as the click is handled.
        assertEquals(activity.getString(R.string.error_funzionenoabil), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof MainPresenze);
    }

    @Test
    public void refusedRequestsShowErrorDialogAndStay() throws JSONException {
        openPresenze(false);
        WebServiceManager webServiceManager = AppDelegate.getInstance().webServiceManager;
        String token = webServiceManager.currentUser.token;
        // An unknown token makes the stub refuse requests; the real one is kept to restore it
        // later.
        webServiceManager.currentUser.token = "unknown";
        click(R.id.btnAttivita);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.error_retrieving_data),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(top() instanceof MainPresenze);
        ShadowDialog.getLatestDialog().dismiss();

        webServiceManager.currentUser.token = token;
        go(R.id.btnAttivita, AttivitaFragment.class);
        go(R.id.btnInizio, UnitaLavorativaFragment.class);
        go(R.id.btnNoUnitaLavorativa, NoteSedeFragment.class);
        webServiceManager.currentUser.token = "unknown";
        // Cleared so the wait below finds the new dialog, not the one dismissed earlier.
        ShadowDialog.reset();
        click(R.id.btnTimbra);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_registra_timbrata),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.isShowing());
        // Running pending tasks shows no navigation was queued, so the screen stays on
        // NoteSedeFragment and no punch is stored.
        idle();
        assertTrue(top() instanceof NoteSedeFragment);
        assertNull(punch(1));
    }

    @Test
    public void clockOutGoesOnAfterAttivitaExtraIsRebuilt() throws JSONException {
        openPresenze(false);
        openPunch();
        go(R.id.btnAttivita, AttivitaFragment.class);
        go(R.id.btnFine, AttivitaExtraFragment.class);
        // Waiting for the items makes the rebuild happen after the list has loaded.
        list();

        rebuild();
        waitFor(AttivitaExtraFragment.class);

        clockOut(2, "Corso sicurezza", "ATT03");
    }

    @Test
    public void screensRebuiltBeforeTheirListArrivesFetchItAgain() throws JSONException {
        openPresenze(false);
        go(R.id.btnAttivita, AttivitaFragment.class);
        // The unit list request never gets an answer; three rows afterwards prove the rebuilt
        // screen fetched it again.
        goAndRebuildBeforeReply(R.id.btnInizio, UnitaLavorativaFragment.class);
        assertEquals(3, rows(R.id.lblDescrizione).size());
        // Two backs return from the unit list through Attivita to the home screen.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        // An open punch gives the history one row and enables Fine for the last step.
        openPunch();
        goAndRebuildBeforeReply(R.id.btnStorico, StoricoAttivitaFragment.class);
        assertEquals(1, rows(R.id.lblDate).size());

        activity.onBackPressed();
        idle();
        go(R.id.btnAttivita, AttivitaFragment.class);
        goAndRebuildBeforeReply(R.id.btnFine, AttivitaExtraFragment.class);
        clockOut(2, "Corso sicurezza", "ATT03");
    }

    @Test
    public void retryInPunchErrorDialogSendsThePunchAgain() throws JSONException {
        openPresenze(false);
        openPunch();
        go(R.id.btnAttivita, AttivitaFragment.class);
        go(R.id.btnFine, AttivitaExtraFragment.class);
        go(R.id.btnNoAttivita, NoteTecnicoFragment.class);
        WebServiceManager webServiceManager = AppDelegate.getInstance().webServiceManager;
        String token = webServiceManager.currentUser.token;
        webServiceManager.currentUser.token = "unknown";
        click(R.id.btnTimbra);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        // The token is restored before Retry, the dialog's positive button, so the resent punch
        // succeeds.
        webServiceManager.currentUser.token = token;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast(R.string.timbrata_registrata);
        waitFor(MainPresenze.class);
        assertEquals(0, punch(1).getInt("Flag_TimbrataInizio"));
    }
}
