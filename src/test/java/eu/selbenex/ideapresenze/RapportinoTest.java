/*
 * Robolectric tests of the report editor. Each test starts from a new report for the first
 * customer, opened through RapportiniTest.openList and openNewReport after resetting EventBus and
 * installing a MediaPlayer info provider. setUp keeps the Rapportino being edited and the ListView
 * of the rows tab, so tests can check both the model and the display after working the widgets.
 * The static setTime and save helpers are also used by RapportiniTest. The stub server's reports()
 * already holds one entry when these tests start, so the first save here is read at index 1.
 */
package eu.selbenex.ideapresenze;

import static eu.selbenex.ideapresenze.RapportiniTest.fragment;
import static eu.selbenex.ideapresenze.RapportiniTest.idle;
import static eu.selbenex.ideapresenze.RapportiniTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import eu.selbenex.ideapresenze.adapters.ArticoliListAdapter;
import eu.selbenex.ideapresenze.adapters.RigheRapportinoListAdapter;
import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import eu.selbenex.ideapresenze.ideaazienda.RigaRapportino;
import stubs.StubServer;

/** A new report for customer 1001, its header and rows, article search, save and leaving. */
@RunWith(RobolectricTestRunner.class)
public class RapportinoTest {

    private final StubServer server = TestSupport.startServer();
    /**
     * Replaced in the recreation test, where a new host activity is built from the same intent.
     */
    private RapportinoActivity activity;
    private Rapportino rapportino;
    /**
     * Adapter positions are not row indexes: position 1 shows righe 0, while positions 0 and 2
     * carry the add-technician and add-article buttons.
     */
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        RapportiniTest.freshEventBus();
        // Host set-up: Robolectric's MediaPlayer needs media info before R.raw.scan can play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // Position 0 is the first customer in the unfiltered search list.
        activity = RapportiniTest.openNewReport(RapportiniTest.openList(server), 0);
        RapportinoFragment report = (RapportinoFragment) fragment(activity, "rapportinoFragment");
        rapportino = report.getCurrentRapportino();
        // The second child fragment of the report is the rows tab.
        rows = report.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void setTime(RapportinoActivity activity, int id, int hour, int minute) {
        activity.findViewById(id).performClick();
        // The field's click opens a TimePickerDialog; confirming it with the positive button
        // applies the time.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void save(RapportinoActivity activity, String toast) {
        // Counting toasts means an earlier toast with the same text cannot satisfy the wait, so
        // repeated saves are told apart.
        int shown = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.rapportino_action_save);
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > shown && toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void choose(int id, int position) {
        activity.findViewById(id).performClick();
        // The field opens an AlertDialog holding a list, and the item click selects the value and
        // closes the choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf((ListView) dialog.findViewById(R.id.listView)).performItemClick(position);
    }

    private boolean marked(int id) {
        // Index 2 is the end drawable; a field flagged as invalid carries one there.
        return ((TextView) activity.findViewById(id)).getCompoundDrawables()[2] != null;
    }

    private View row(int position) {
        // A fresh view built for each call shows the row's current data.
        return rows.getAdapter().getView(position, null, rows);
    }

    /** Types text where the cursor or selection is, one key at a time. */
    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            Editable text = field.getText();
            // Editable.replace runs the field's input filters for each key, so per-keystroke
            // limits and the decimal separator are exercised as while typing.
            text.replace(Selection.getSelectionStart(text), Selection.getSelectionEnd(text), String.valueOf(key));
        }
    }

    private static String codice(ListView list, int position) {
        // Items are ListItem wrappers; the article code is read through them.
        return ((ArticoliListAdapter.ListItem) list.getAdapter().getItem(position)).articolo.codice;
    }

    private DialogFragment rigaDialog() {
        // Lets the show transaction commit, so the dialog fragment can be found by its tag.
        idle();
        return (DialogFragment) fragment(activity, "rigaRapportinoDialogFragment");
    }

    @Test
    public void headerEditsReachTheSavedReport() throws Exception {
        activity.findViewById(R.id.txtData).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MARCH is month 2, shown as 04/03/2025.
        date.updateDate(2025, Calendar.MARCH, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("04/03/2025", text(activity.findViewById(R.id.txtData)));

        setTime(activity, R.id.txtDaOra1, 9, 0);
        // An end earlier than the start marks the end field only and gives the default row a
        // quantity of 0.
        setTime(activity, R.id.txtAOra1, 8, 0);
        assertTrue(marked(R.id.txtAOra1));
        assertFalse(marked(R.id.txtDaOra1));
        assertEquals(0f, rapportino.righe.get(0).quantita.floatValue(), 0);
        setTime(activity, R.id.txtAOra1, 10, 10);
        // A second slot with a start but no end marks its end field.
        setTime(activity, R.id.txtDaOra2, 14, 0);
        assertTrue(marked(R.id.txtAOra2));
        setTime(activity, R.id.txtAOra2, 15, 0);
        assertFalse(marked(R.id.txtAOra1) || marked(R.id.txtAOra2));
        // 1h10 + 1h = 2h10, rounded up to the quarter, in the default row and on the rows tab.
        assertEquals(2.25f, rapportino.righe.get(0).quantita.floatValue(), 0);
        // Row 1 of the rows tab shows the default row, formatted with the same default locale the
        // test uses.
        assertEquals(String.format("H. %.3f", 2.25f), text(row(1).findViewById(R.id.lblQta)));

        choose(R.id.txtTipoIntervento, 1);
        activity.findViewById(R.id.txtTipoIntervento).performClick();
        ListView tipi = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Reopening the choice shows the chosen type with a mid-gray background.
        ColorDrawable chosen = (ColorDrawable) tipi.getAdapter().getView(1, null, tipi).getBackground();
        assertEquals(activity.getColor(R.color.ipsColorMidGray), chosen.getColor());
        // Dismissed without a choice, so the earlier pick stays.
        ShadowDialog.getLatestDialog().dismiss();
        choose(R.id.txtOrarioTecnico, 1);
        choose(R.id.txtDirittoChiamata, 2);
        assertEquals("Guasto", text(activity.findViewById(R.id.txtTipoIntervento)));
        assertEquals("Straordinario", text(activity.findViewById(R.id.txtOrarioTecnico)));
        assertEquals("Diritto di chiamata extraurbano", text(activity.findViewById(R.id.txtDirittoChiamata)));

        EditText libero1 = activity.findViewById(R.id.txtLibero1);
        // The free fields' hints and visibility come from setup data: Libero3 is hidden and
        // Libero4 is shown.
        assertEquals("Impianto", libero1.getHint().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txtLibero3).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtLibero4).getVisibility());
        libero1.setText("Centrale termica");
        ((EditText) activity.findViewById(R.id.txtAnnotazioni)).setText("Sostituita valvola");

        save(activity, "Rapportino n. 1 salvato");
        JSONObject saved = server.reports().getJSONObject(1);
        assertTrue(saved.getString("DataDocumento").startsWith("2025-03-04"));
        assertEquals("09:00", saved.getString("OraInizio1"));
        assertEquals("15:00", saved.getString("OraFine2"));
        // The saved codes behind the displayed texts; the technician-hours choice is sent as
        // Tecnico_OreViaggio.
        assertEquals("GUA", saved.getString("TipoIntervento"));
        assertEquals("STR", saved.getString("Tecnico_OreViaggio"));
        assertEquals("DC2", saved.getString("DirittoChiamata"));
        assertEquals("Centrale termica", saved.getString("Libero1"));
        assertEquals("Sostituita valvola", saved.getString("Annotazioni"));
    }

    @Test
    public void rowsAreEditedDeletedAndGetATechnician() {
        setTime(activity, R.id.txtDaOra1, 8, 0);
        setTime(activity, R.id.txtAOra1, 9, 0);
        RigaRapportino mine = rapportino.righe.get(0);

        shadowOf(rows).performItemClick(1);
        DialogFragment dialog = rigaDialog();
        EditText qta = dialog.getDialog().findViewById(R.id.txtQta);
        // The 8:00 to 9:00 slot gives the row a quantity of 1.
        assertEquals(String.format("%.3f", 1f), qta.getText().toString());
        // Four keys leave 123: the field refuses the fourth key.
        type(qta, "1234");
        assertEquals("123", qta.getText().toString());
        qta.selectAll();
        // With all text selected, "2.5" replaces it and the dot shows as a comma.
        type(qta, "2.5");
        assertEquals("2,5", qta.getText().toString());
        ((EditText) dialog.getDialog().findViewById(R.id.txtNote)).setText("Verifica impianto");
        dialog.getDialog().findViewById(R.id.btnConfirm).performClick();
        // Confirming writes into the same RigaRapportino object, so the model and the row display
        // both change.
        assertEquals(2.5f, mine.quantita.floatValue(), 0);
        assertEquals("Verifica impianto", mine.note);
        assertEquals(String.format("H. %.3f", 2.5f), text(row(1).findViewById(R.id.lblQta)));

        // Row 0's button opens a technician list; position 1 picks T02, and the new row copies the
        // 2.5 quantity.
        row(0).findViewById(R.id.btnAddTecnico).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(1);
        RigaRapportino tecnico = rapportino.righe.get(1);
        assertEquals("T02", tecnico.tecnico);
        assertEquals(2.5f, tecnico.quantita.floatValue(), 0);
        assertEquals("T02", text(row(2).findViewById(R.id.lblTecnico)));

        // The long-click listener is called directly for position 1, the first row, which opens
        // the delete dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertEquals(1, rapportino.righe.size());
        // Deleting the first row leaves the technician's row as the only one, now at index 0.
        assertEquals(tecnico, rapportino.righe.get(0));
        assertEquals(4, rows.getAdapter().getCount());
    }

    @Test
    public void rowDialogRecreatedWithTheActivityShowsItsRow() {
        // A second host with its own controller, so it can be recreated.
        ActivityController<RapportinoActivity> host = Robolectric.buildActivity(RapportinoActivity.class, activity.getIntent()).setup();
        activity = host.get();
        RapportinoFragment report = (RapportinoFragment) fragment(activity, "rapportinoFragment");
        shadowOf((ListView) report.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView)).performItemClick(1);
        type((EditText) rigaDialog().getDialog().findViewById(R.id.txtQta), "3");
        // Recreation rebuilds the dialog fragment; it must still show its row and the typed
        // quantity.
        host.recreate();
        activity = host.get();
        DialogFragment dialog = rigaDialog();
        RigaRapportino riga = rapportino.righe.get(0);
        assertEquals(riga.articolo, text(dialog.getDialog().findViewById(R.id.lblCodice)));
        assertEquals(riga.descrizione, text(dialog.getDialog().findViewById(R.id.lblDescrizione)));
        assertEquals(riga.unitaMisura, text(dialog.getDialog().findViewById(R.id.lblUnitaMisura)));
        EditText qta = dialog.getDialog().findViewById(R.id.txtQta);
        assertEquals("3", qta.getText().toString());
        type(qta, ".5");
        // The restored field still accepts input, again showing the dot as a comma.
        assertEquals("3,5", qta.getText().toString());
    }

    @Test
    public void articlesFoundBySearchAreAddedWithVariantAndQuantity() {
        row(2).findViewById(R.id.btnAdd).performClick();
        idle();
        SearchArticoliFragment search = (SearchArticoliFragment) fragment(activity, "searchArticoliFragment");
        View progress = search.getView().findViewById(R.id.activityIndicator);
        // The indicator going away marks the end of the initial article load.
        TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
        ListView list = search.getView().findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getCount());

        SearchView searchView = search.getView().findViewById(R.id.searchView);
        // Without submitting, the query filters the loaded articles locally, down to one here.
        searchView.setQuery("10w lampada", false);
        assertEquals("LED-10W", codice(list, 0));
        assertEquals(1, list.getAdapter().getCount());
        searchView.setQuery("vit-", false);
        assertEquals("VIT-M6", codice(list, 0));
        shadowOf(list).performItemClick(0);
        // Confirming the row dialog without typing adds the article with a quantity of 1.
        rigaDialog().getDialog().findViewById(R.id.btnConfirm).performClick();

        // Submitting runs a new search, so the wait is on the indicator again.
        searchView.setQuery("interruttore", true);
        TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
        searchView.setQuery("", false);
        // Clearing the query still shows one article, so the list now holds that search's result.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        AlertDialog variants = (AlertDialog) ShadowDialog.getLatestDialog();
        // This article opens a variant list; position 1 picks 25A.
        shadowOf((ListView) variants.findViewById(R.id.listView)).performItemClick(1);
        DialogFragment dialog = rigaDialog();
        EditText qta = dialog.getDialog().findViewById(R.id.txtQta);
        type(qta, "3");
        dialog.getDialog().findViewById(R.id.btnConfirm).performClick();

        activity.onBackPressed();
        idle();
        // Back closes the search fragment, leaving the report with its default row plus the two
        // added ones.
        assertNull(fragment(activity, "searchArticoliFragment"));
        assertEquals(3, rapportino.righe.size());
        assertEquals(5, rows.getAdapter().getCount());
        RigaRapportino vite = ((RigheRapportinoListAdapter.ListItem) rows.getAdapter().getItem(3)).riga;
        RigaRapportino interruttore = ((RigheRapportinoListAdapter.ListItem) rows.getAdapter().getItem(4)).riga;
        assertEquals("VIT-M6", vite.articolo);
        assertEquals(1f, vite.quantita.floatValue(), 0);
        assertEquals("25A", interruttore.variante);
        // The chosen variant is appended to the row's description.
        assertEquals("Interruttore magnetotermico 25A", interruttore.descrizione);
        assertEquals(3f, interruttore.quantita.floatValue(), 0);
    }

    @Test
    public void saveNeedsGoodTimesAndASecondSaveUpdatesTheSameReport() throws Exception {
        // With no times set, the save is refused with invalid_form, the start field is marked, and
        // the server gets nothing.
        save(activity, activity.getString(R.string.invalid_form));
        assertTrue(marked(R.id.txtDaOra1));
        assertEquals(1, server.reports().length());

        setTime(activity, R.id.txtDaOra1, 8, 0);
        setTime(activity, R.id.txtAOra1, 12, 0);
        save(activity, "Rapportino n. 1 salvato");
        // The title shows the number followed by the report's parte value.
        String number = "1" + rapportino.parte;
        assertEquals("Rapportino n. " + number, text(fragment(activity, "rapportinoFragment").getView().findViewById(R.id.lblTitle)));

        ((EditText) activity.findViewById(R.id.txtAnnotazioni)).setText("Seconda visita");
        save(activity, "Rapportino n. 1 salvato");
        // The second save sends NumDocumento 1 again, updating the same report instead of creating
        // a new one.
        assertEquals(2, server.reports().length());
        JSONObject saved = server.reports().getJSONObject(1);
        assertEquals(1, saved.getInt("NumDocumento"));
        assertEquals("Seconda visita", saved.getString("Annotazioni"));
        // The 8:00 to 12:00 slot gives a quantity of 4.
        assertEquals(4, saved.getJSONArray("RapportinoRighe").getJSONObject(0).getInt("Quantita"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingAnUnsavedReportAsksFirstAlsoAfterAFailedSave() {
        // An unsaved report asks before leaving; the negative button keeps it open.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_exit_rapportino), text(dialog.findViewById(android.R.id.message)));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        setTime(activity, R.id.txtDaOra1, 8, 0);
        setTime(activity, R.id.txtAOra1, 12, 0);
        server.stop();
        // With the server stopped, the save fails with the no-internet toast.
        save(activity, activity.getString(R.string.error_no_internet));
        // After the failed save the report still counts as unsaved, so a new confirmation dialog
        // appears and its positive button finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertEquals(activity.getString(R.string.confirm_exit_rapportino), text(again.findViewById(android.R.id.message)));
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
