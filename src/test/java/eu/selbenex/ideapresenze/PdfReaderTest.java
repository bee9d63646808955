/*
 * Tests the report PDF flow end to end against a stub server: opening a saved report's PDF,
 * signing, and moving, resizing and deleting the signature. It also covers rendering it into the
 * document, uploading it, sharing it and going back to the list, along with the error paths.
 * openReport logs in and fetches the reports through a delegate, then opens the first one. openPdf
 * opens its PDF from the report screen, starts the reader and keeps its pdfView. Every activity
 * built through start is recorded so that tearDown can close it. touch builds synthetic
 * multi-pointer events, and tap, pinch and draw combine them. children lists views of one type
 * inside the reader's content. Uploaded bytes are read back from the server with PDFBox.
 */
package eu.selbenex.ideapresenze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privezo.alto.pdfreader.AltoPdfReaderView;
import com.privezo.alto.pdfreader.EditableItemView;
import com.privezo.alto.pdfreader.SignatureView;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.selbenex.ideapresenze.ideaazienda.Rapportino;
import eu.selbenex.ideapresenze.webservice.WebServiceAction;
import eu.selbenex.ideapresenze.webservice.WebServiceManager;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
// Native graphics, so the signature pad really draws its strokes.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderTest {

    private final StubServer server = TestSupport.startServer();
    private PdfReaderActivity reader;
    private AltoPdfReaderView pdfView;
    /**
     * Filled by start only; tearDown brings down exactly these controllers.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Stops the activities, so their fragments leave the shared EventBus. */
    @After
    public void tearDown() {
        // Each controller goes through pause and stop before destroy, in the order the activities
        // were started.
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
        server.stop();
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Registered with addDelegate, it receives the report list through didGetRapportini; a
     * non-null field shows that the answer has come.
     */
    public static class ReportsRecorder {
        public ArrayList<Rapportino> rapportini;

        public void didGetRapportini(WebServiceAction action, ArrayList<Rapportino> rapportini) {
            this.rapportini = rapportini;
        }
    }

    /** Logs in, gets the seeded report 1/2024 as RapportiniFragment does and opens it as gotoRapportino does. */
    private RapportinoActivity openReport(boolean saved) {
        TestSupport.login(server, false, "mrossi", "rossi2024");
        WebServiceManager webServiceManager = AppDelegate.getInstance().webServiceManager;
        ReportsRecorder recorder = new ReportsRecorder();
        webServiceManager.addDelegate(recorder);
        // GregorianCalendar counts months from 0, so month 0 is the first month of the year.
        webServiceManager.getRapportini("T01", new GregorianCalendar(2024, 0, 1).getTime(), 0);
        TestSupport.waitUntil(() -> recorder.rapportini != null);
        // Removed once the list arrives, so the manager keeps no reference to the recorder.
        webServiceManager.removeDelegate(recorder);
        Rapportino rapportino = recorder.rapportini.get(0);
        if (!saved)
            rapportino.numDocumento = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RapportinoActivity.class);
        intent.putExtra("currentRapportino", rapportino);
        return start(RapportinoActivity.class, intent);
    }

    private void openPdf() {
        RapportinoActivity report = openReport(true);
        // Drops what earlier screens started (the reader asks for a storage permission).
        while (shadowOf(report).getNextStartedActivity() != null) ;
        shadowOf(report).clickMenuItem(R.id.rapportino_action_open_pdf);
        // peek leaves the reader's intent queued, so the next line can pop it and start the
        // reader.
        TestSupport.waitUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
        reader = start(PdfReaderActivity.class, shadowOf(report).getNextStartedActivity());
        // Gives the reader 400 ms of looper time to load and lay out its pages before pdfView is
        // read.
        idle();
        pdfView = reader.findViewById(R.id.pdfReaderView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private List<View> children(Class<?> type) {
        List<View> result = new ArrayList<>();
        // Pages and placed items are siblings inside the first child of pdfView, and the type
        // filter tells them apart.
        ViewGroup container = (ViewGroup) pdfView.getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++)
            if (type.isInstance(container.getChildAt(i)))
                result.add(container.getChildAt(i));
        return result;
    }

    private static void touch(View view, int action, float... xy) {
        // The values come in x, y pairs, one pair per pointer, and pointer ids run from 0; pinch
        // passes four values for two fingers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the meta state, buttons, device, edge, source and
        // flags are 0, and the x and y precision is 1.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain come from a shared pool, so each one is handed back after dispatch.
        event.recycle();
        // Each event advances the looper by 20 ms, so work posted by the gesture handlers runs
        // between events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Taps the middle of the item where it shows. */
    private void tap(EditableItemView item) {
        float x = item.getLeft() + item.getWidth() / 2f;
        // Item positions are in content coordinates while touches are in view coordinates, so the
        // scroll is taken off: an item with top 900 and height 60 at scrollY 800 is tapped at y
        // 130.
        float y = item.getTop() + item.getHeight() / 2f - pdfView.getScrollY();
        touch(pdfView, MotionEvent.ACTION_DOWN, x, y);
        touch(pdfView, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Two fingers at y 100 spread around x centre through the spans, then lift. */
    private void pinch(float centre, float... spans) {
        // The first finger goes down alone; pinch(160, 200, 240, 300) puts it at x 60.
        touch(pdfView, MotionEvent.ACTION_DOWN, centre - spans[0] / 2, 100);
        for (int i = 0; i < spans.length; i++)
            touch(pdfView, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE,
                    centre - spans[i] / 2, 100, centre + spans[i] / 2, 100);
        float last = spans[spans.length - 1];
        // The second finger lifts first and the first finger ends the gesture alone, so the last
        // event has a single pointer.
        touch(pdfView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), centre - last / 2, 100, centre + last / 2, 100);
        touch(pdfView, MotionEvent.ACTION_UP, centre - last / 2, 100);
        idle();
    }

    /** Draws a stroke on the signature pad. */
    private void draw(SignatureView pad) {
        // One stroke in pad coordinates, from (40, 40) through (120, 90) to (200, 60).
        touch(pad, MotionEvent.ACTION_DOWN, 40, 40);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 90);
        touch(pad, MotionEvent.ACTION_MOVE, 200, 60);
        touch(pad, MotionEvent.ACTION_UP, 200, 60);
    }

    /** Signs in the signature screen and confirms: the signature is placed on the current page. */
    private EditableItemView sign() {
        reader.findViewById(R.id.btnSign).performClick();
        idle();
        SignatureView pad = reader.findViewById(R.id.signatureView);
        draw(pad);
        reader.findViewById(R.id.btnConfirm).performClick();
        idle();
        // Taking the first item assumes the new signature is the only placed item.
        return (EditableItemView) children(EditableItemView.class).get(0);
    }

    private void renderAndUpload() {
        shadowOf(reader).clickMenuItem(R.id.pdf_reader_action_render);
        // Waits for the exact toast text shown after a successful upload, then idles so the menu
        // and bars update.
        TestSupport.waitUntil(() -> "PDF caricato correttamente".equals(ShadowToast.getTextOfLatestToast()));
        idle();
    }

    private Toolbar toolbar() {
        return reader.findViewById(R.id.toolbar);
    }

    @Test
    public void openingSavedReportShowsItsPdfPages() {
        openPdf();

        List<View> pages = children(ImageView.class);
        assertEquals(1, pages.size());
        ImageView page = (ImageView) pages.get(0);
        assertNotNull(page.getDrawable());
        // A4 fitted to the view's width less the margins.
        assertEquals(pdfView.getWidth() - 50, page.getWidth());
        // 595 by 842 points is A4, so the page height follows the width at that ratio, within 2
        // pixels.
        assertEquals(page.getWidth() * 842f / 595f, page.getHeight(), 2);
        assertNotNull(toolbar().getMenu().findItem(R.id.pdf_reader_action_render));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bottomBar).getVisibility());
        // Before any upload the bottom bar shows and the back-to-list button is hidden.
        assertEquals(View.GONE, reader.findViewById(R.id.btnBackToList).getVisibility());
    }

    @Test
    public void pagesShowAgainWhenTheReaderComesBackWithoutRebuild() {
        openPdf();
        EditableItemView signature = sign();
        // Takes the reader through pause, stop, saved state, restart and resume without recreating
        // it, so the same instance has to show its pages again.
        started.get(started.size() - 1).pause().stop().saveInstanceState(new Bundle()).restart().resume();
        idle();

        assertNotNull(((ImageView) children(ImageView.class).get(0)).getDrawable());
        // The very same item view is still there after the restart, not a rebuilt copy.
        assertEquals(List.of(signature), children(EditableItemView.class));
    }

    @Test
    public void unsavedReportAsksToSaveFirst() {
        RapportinoActivity report = openReport(false);

        shadowOf(report).clickMenuItem(R.id.rapportino_action_open_pdf);

        assertEquals(report.getString(R.string.rapportino_save_before_display_pdf), ShadowToast.getTextOfLatestToast());
        // For an unsaved report the reader is never started.
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void signatureIsPlacedAtTheFootOfTheCurrentPage() {
        openPdf();
        reader.findViewById(R.id.btnSign).performClick();
        idle();
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("signatureFragment").isResumed());
        SignatureView pad = reader.findViewById(R.id.signatureView);
        draw(pad);
        // Drawing fills the normalised path, and the delete button on the signature screen empties
        // it again.
        assertFalse(pad.getNormalizedPath().isEmpty());
        reader.findViewById(R.id.btnDelete).performClick();
        assertTrue(pad.getNormalizedPath().isEmpty());

        draw(pad);
        reader.findViewById(R.id.btnConfirm).performClick();
        idle();

        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("pdfReaderFragment").isResumed());
        List<View> items = children(EditableItemView.class);
        assertEquals(1, items.size());
        View item = items.get(0);
        View page = children(ImageView.class).get(0);
        Rect pageRect = new Rect();
        page.getHitRect(pageRect);
        Rect itemRect = new Rect();
        item.getHitRect(itemRect);
        assertTrue(pageRect.contains(itemRect));
        // The signature is 15% of the page width, with the fraction cut off: a page 1030 pixels
        // wide gives 154.
        assertEquals((int) (page.getWidth() * 0.15f), item.getWidth());
        // Left and top both past the page centre put the item in the lower right quarter, inside
        // the page.
        assertTrue(itemRect.left > pageRect.centerX() && itemRect.top > pageRect.centerY());
    }

    @Test
    public void placedItemIsSelectedMovedResizedAndDeleted() {
        openPdf();
        EditableItemView item = sign();
        View btnDelete = reader.findViewById(R.id.btnDelete);
        // Delete stays disabled until an item is selected.
        assertFalse(btnDelete.isEnabled());
        // Scrolling to the item's top puts that top at view y 0, so y below works out to half the
        // item's height.
        pdfView.scrollTo(0, item.getTop());
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f - pdfView.getScrollY();

        touch(pdfView, MotionEvent.ACTION_DOWN, x, y);
        touch(pdfView, MotionEvent.ACTION_UP, x, y);
        idle();
        assertTrue(item.isSelected());
        assertTrue(btnDelete.isEnabled());

        int left = item.getLeft(), top = item.getTop();
        // Before any zoom, dragging by (-30, -20) moves the item by exactly that many pixels.
        touch(pdfView, MotionEvent.ACTION_DOWN, x, y);
        touch(pdfView, MotionEvent.ACTION_MOVE, x - 30, y - 20);
        touch(pdfView, MotionEvent.ACTION_UP, x - 30, y - 20);
        idle();
        assertEquals(left - 30, item.getLeft());
        assertEquals(top - 20, item.getTop());

        int width = item.getWidth();
        // Spans grow from 200 to 300 pixels around x 160 while the item is selected, and the item
        // must come out wider.
        pinch(160, 200, 240, 300);
        assertTrue(item.getWidth() > width);

        // A tap beside the items deselects them, a tap on one selects it again.
        touch(pdfView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(pdfView, MotionEvent.ACTION_UP, 5, 5);
        idle();
        assertFalse(item.isSelected() || btnDelete.isEnabled());
        tap(item);
        assertTrue(item.isSelected());

        // Deleting takes the item view out of the container and disables the button again.
        btnDelete.performClick();
        assertTrue(children(EditableItemView.class).isEmpty());
        assertFalse(btnDelete.isEnabled());
    }

    @Test
    public void renderWritesSignatureIntoPdfAndUploadsIt() throws Exception {
        openPdf();
        sign();

        renderAndUpload();

        // The upload holds the signature strokes as an image drawn on the signed page.
        try (PDDocument doc = PDDocument.load(server.documents().values().iterator().next())) {
            PDPage page = doc.getPage(0);
            List<BufferedImage> images = new ArrayList<>();
            // Only image XObjects on the first page are collected; other XObject kinds are left
            // out.
            for (COSName name : page.getResources().getXObjectNames())
                if (page.getResources().getXObject(name) instanceof PDImageXObject)
                    images.add(((PDImageXObject) page.getResources().getXObject(name)).getImage());
            assertEquals(1, images.size());
            // " Do" is the PDF operator that paints an XObject, so the page's content stream
            // really draws the image.
            assertTrue(new String(page.getContents().readAllBytes(), StandardCharsets.ISO_8859_1).contains(" Do"));
            BufferedImage image = images.get(0);
            int ink = 0;
            for (int x = 0; x < image.getWidth(); x++)
                for (int y = 0; y < image.getHeight(); y++)
                    if (image.getRGB(x, y) >>> 24 > 0)
                        ink++;
            // There must be some ink but less than half the pixels, so a 200 by 100 image needs
            // between 1 and 9999 ink pixels: a stroke on a clear background, not a filled box.
            assertTrue(ink > 0 && ink < image.getWidth() * image.getHeight() / 2);
        }
        // After upload, the placed items are cleared, share replaces render, and the back button
        // replaces the bottom bar.
        assertTrue(children(EditableItemView.class).isEmpty());
        assertNotNull(toolbar().getMenu().findItem(R.id.pdf_reader_action_share));
        assertNull(toolbar().getMenu().findItem(R.id.pdf_reader_action_render));
        assertEquals(View.GONE, reader.findViewById(R.id.bottomBar).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.btnBackToList).getVisibility());
    }

    @Test
    public void shareOpensUploadedPdfAndBackGoesToReportList() throws Exception {
        openPdf();
        sign();
        renderAndUpload();

        shadowOf(reader).clickMenuItem(R.id.pdf_reader_action_share);
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data is opened with java.net.URL, and its bytes must equal the
        // uploaded document.
        try (InputStream in = new URL(view.getData().toString()).openStream()) {
            assertTrue(Arrays.equals(server.documents().values().iterator().next(), in.readAllBytes()));
        }

        reader.findViewById(R.id.btnBackToList).performClick();
        Intent back = shadowOf(reader).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The back intent must carry CLEAR_TOP, and the main screen started with it must show the
        // reports fragment.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = start(MainActivity.class, back);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("rapportiniFragment").isResumed());
    }

    @Test
    public void refusedPdfRequestShowsRetrievalError() {
        RapportinoActivity report = openReport(true);
        report.currentRapportino.numDocumento = 999;

        shadowOf(report).clickMenuItem(R.id.rapportino_action_open_pdf);
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(report.getString(R.string.error_retrieving_data), ShadowToast.getTextOfLatestToast());
        // The refused request ends with the retrieval error toast and no reader.
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void signedDocumentReopensForSharingOnly() {
        openPdf();
        sign();
        renderAndUpload();

        // Logs in and opens the same report again; this time its document is the uploaded one, and
        // the reader offers only sharing.
        openPdf();

        assertNotNull(toolbar().getMenu().findItem(R.id.pdf_reader_action_share));
        assertEquals(View.GONE, reader.findViewById(R.id.bottomBar).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.btnBackToList).getVisibility());
    }

    @Test
    public void renderFailureAndUploadFailureKeepTheRenderMenu() {
        openPdf();
        sign();
        File original = reader.documentoPdf.pdfFile;
        File aside = new File(reader.getCacheDir(), "aside.pdf");
        // Moving the PDF file aside makes rendering fail; the file is moved back before the upload
        // failure is tried.
        assertTrue(original.renameTo(aside));

        shadowOf(reader).clickMenuItem(R.id.pdf_reader_action_render);
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(reader.getString(R.string.error_rendering_pdf), ShadowToast.getTextOfLatestToast());
        // The activity indicator is hidden again after each failure.
        assertEquals(View.GONE, reader.findViewById(R.id.activityIndicator).getVisibility());

        assertTrue(aside.renameTo(original));
        server.stop();
        shadowOf(reader).clickMenuItem(R.id.pdf_reader_action_render);
        // Waits for exactly two toasts, because the first failure already showed one.
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(reader.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reader.findViewById(R.id.activityIndicator).getVisibility());
        assertNotNull(toolbar().getMenu().findItem(R.id.pdf_reader_action_render));
        // With the server stopped, nothing reached it, and the render menu stays for another try.
        assertTrue(server.documents().isEmpty());
    }

    @Test
    public void pathItemIsWrittenWhereItStandsOnThePage() throws Exception {
        openPdf();
        Path stroke = new Path();
        stroke.moveTo(0, 0);
        stroke.lineTo(300, 100);
        // Adds a stroke item straight to the reader without the signature screen.
        pdfView.addPath(stroke, 0, 0.2f, 0.05f, 0.05f, true);
        idle();

        renderAndUpload();

        try (PDDocument doc = PDDocument.load(server.documents().values().iterator().next())) {
            String contents = new String(doc.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
            // RG sets the stroke colour, w the line width and m starts the path, so the groups
            // capture the first moveto coordinates drawn after a width of 1.
            Matcher start = Pattern.compile("RG\\s+1 w\\s+(\\S+) (\\S+) m").matcher(contents);
            assertTrue(start.find());
            // The stroke starts at the item's upper left corner: 75% across the A4 page, and 5%
            // plus the item's height (a third of its width) above its foot.
            assertEquals(595 * 0.75f, Float.parseFloat(start.group(1)), 2);
            // Worked numbers: 595 × 0.75 = 446.25 across, and 842 × 0.05 + 595 × 0.2 / 3 ≈ 42.1 +
            // 39.7 = 81.8 up, each within 2 points.
            assertEquals(842 * 0.05f + 595 * 0.2f / 3, Float.parseFloat(start.group(2)), 2);
        }
    }

    @Test
    public void doubleTapAfterPanningZoomsOutAndTapsFindTheItemsAgain() {
        openPdf();
        EditableItemView item = sign();
        pdfView.scrollTo(0, item.getTop());
        // Spans grow from 100 to 400 pixels around x 300, zooming in around the item scrolled to
        // the top.
        pinch(300, 100, 200, 400);
        // Zoomed in, the pages are panned to the right.
        touch(pdfView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pdfView, MotionEvent.ACTION_MOVE, 250, 100);
        touch(pdfView, MotionEvent.ACTION_UP, 250, 100);
        idle();
        // Two quick taps at the same point, each a down and up 20 ms apart followed by 50 ms of
        // looper time, make a double tap.
        for (int tap = 0; tap < 2; tap++) {
            touch(pdfView, MotionEvent.ACTION_DOWN, 100, 100);
            touch(pdfView, MotionEvent.ACTION_UP, 100, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        idle();

        // tap works out its point from the item's layout position less the scroll, so a selection
        // here shows that touches reach the items again after the pinch, pan and double tap.
        tap(item);
        assertTrue(item.isSelected());
    }
}
