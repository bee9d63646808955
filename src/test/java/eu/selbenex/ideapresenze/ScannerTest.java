/*
 * Drives the barcode scanner laid over a new report's article search under Robolectric, against a
 * StubServer that each test instance starts and tearDown stops. setUp registers a back camera,
 * opens the search and waits for its first load to finish. openScanner or cameraOpened then opens
 * the scanner, waits for its camera and fixes a 640x480 preview. frame builds sensor-oriented grey
 * frames that the tests hand to onPreviewFrame. The tests check that a decoded code closes the
 * scanner and filters the list, that a blank frame does not, that pause and resume swap the
 * camera, and that the flash menu item toggles the torch.
 */
package eu.selbenex.ideapresenze;

import static eu.selbenex.ideapresenze.RapportiniTest.fragment;
import static eu.selbenex.ideapresenze.RapportiniTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.privezo.alto.Barcode.ZBarScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import eu.selbenex.ideapresenze.adapters.ArticoliListAdapter;
import stubs.StubServer;

/** The barcode scanner laid over the article search of a new report. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Landscape preview size as the sensor reports it; each frame holds W*H = 307200 one-byte
     * luminance samples.
     */
    private static final int W = 640, H = 480;

    /**
     * A field initializer, so every test gets a fresh server.
     */
    private final StubServer server = TestSupport.startServer();
    private RapportinoActivity activity;
    private SearchArticoliFragment search;
    /**
     * The search's activity indicator; it turns GONE once a search request has answered, so tests
     * wait on it.
     */
    private View progress;

    @Before
    public void setUp() throws Exception {
        RapportiniTest.freshEventBus();
        // Host set-up: a phone's back camera, its sensor turned 90 degrees from the portrait screen,
        // and media info for R.raw.scan.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The 90-degree sensor turn is what the rotation loop in frame reproduces.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        activity = RapportiniTest.openNewReport(RapportiniTest.openList(server), 0);
        // The list in the report's second child fragment; tapping btnAdd on its third row opens
        // the article search.
        ListView rows = fragment(activity, "rapportinoFragment").getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.btnAdd).performClick();
        idle();
        search = (SearchArticoliFragment) fragment(activity, "searchArticoliFragment");
        progress = search.getView().findViewById(R.id.activityIndicator);
        // The first search must finish before a test runs, so later counts compare against its
        // five rows.
        TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps btnScan with the camera permission granted and waits for the scanner's camera. */
    private ZBarScannerView openScanner() {
        // Granting before the tap skips the permission request that the first test goes through.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        search.getView().findViewById(R.id.btnScan).performClick();
        return cameraOpened();
    }

    private ZBarScannerView cameraOpened() {
        idle();
        ZBarScannerView view = (ZBarScannerView) fragment(activity, "scannerFragment").getView();
        // The camera opens asynchronously; waitUntil keeps idling the main looper until the
        // wrapper exists.
        TestSupport.waitUntil(() -> view.getCameraWrapper() != null);
        // Forcing a W by H preview size makes the view read each frame with the same dimensions
        // that frame uses.
        Camera.Parameters parameters = camera(view).getParameters();
        parameters.setPreviewSize(W, H);
        camera(view).setParameters(parameters);
        return view;
    }

    private static Camera camera(ZBarScannerView view) {
        return view.getCameraWrapper().mCamera;
    }

    /**
     * A Y800 preview frame as the sensor delivers it: the code, upright on the portrait screen and
     * held in the viewfinder, lies turned a quarter counter-clockwise in the landscape frame.
     */
    private static byte[] frame(ZBarScannerView view, String ean) {
        // Portrait image, H (480) pixels wide and W (640) tall, stored row by row with stride H,
        // all white to start.
        byte[] upright = new byte[W * H];
        Arrays.fill(upright, (byte) 255);
        if (ean != null) {
            // The finder is asked for in portrait dimensions (480 wide, 640 tall) to match the
            // upright buffer.
            Rect finder = view.getFramingRectInPreview(H, W);
            // EAN13Writer checks the check digit and throws on a bad one; the bars span the
            // finder's width and half its height.
            BitMatrix bars = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, finder.width(), finder.height() / 2);
            // Centres the bars in the finder, so the crop the scanner reads contains them.
            int left = finder.centerX() - bars.getWidth() / 2, top = finder.centerY() - bars.getHeight() / 2;
            for (int y = 0; y < bars.getHeight(); y++)
                for (int x = 0; x < bars.getWidth(); x++)
                    if (bars.get(x, y))
                        upright[(top + y) * H + left + x] = 0;
        }
        // Rotates into the landscape sensor layout: sensor pixel (x, y) takes upright row x,
        // column H-1-y. So sensor (0, 0) takes upright row 0, column 479 (the portrait top-right),
        // and upright row 0, column 0 lands at sensor (0, 479).
        byte[] sensor = new byte[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                sensor[y * W + x] = upright[x * H + H - 1 - y];
        return sensor;
    }

    @Test
    public void scannedCodeAskedForThenFoundClosesTheScanner() {
        // With no permission granted, the tap only requests CAMERA and no scanner fragment appears
        // yet.
        search.getView().findViewById(R.id.btnScan).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(fragment(activity, "scannerFragment"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric delivers no permission result by itself, so the grant is passed to the
        // activity directly.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ZBarScannerView view = cameraOpened();
        // The player is read by reflection now because the fragment is gone after the scan.
        MediaPlayer sound = ReflectionHelpers.getField(fragment(activity, "scannerFragment"), "mediaPlayer");

        // 8001234567897 passes the EAN-13 check: 3*(0+1+3+5+7+9) + (8+0+2+4+6+8) = 103, and 10 - 3
        // = 7.
        view.onPreviewFrame(frame(view, "8001234567897"), camera(view));
        idle();
        assertNull(fragment(activity, "scannerFragment"));
        // The closed scanner's sound plays to its end, then its player is released.
        assertTrue(sound.isPlaying());
        // Advancing the looper clock one second lets playback reach its end and the player be
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
        ListView list = search.getView().findViewById(R.id.listView);
        // The scanned code narrows the search to a single row: the server's article CAV-001.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("CAV-001", ((ArticoliListAdapter.ListItem) list.getAdapter().getItem(0)).articolo.codice);
    }

    @Test
    public void frameWithoutCodeLeavesTheScannerOpen() {
        ZBarScannerView view = openScanner();
        // A white frame decodes to nothing.
        view.onPreviewFrame(frame(view, null), camera(view));
        idle();
        assertNotNull(fragment(activity, "scannerFragment"));
        // Progress still GONE and all five rows mean no search was started.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(5, ((ListView) search.getView().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void leavingTheScreenReleasesTheCameraAndComingBackOpensItAgain() {
        ZBarScannerView view = openScanner();
        Camera first = camera(view);
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();

        instrumentation.callActivityOnPause(activity);
        // Pausing must release the camera.
        assertTrue(shadowOf(first).isReleased());
        // A tap on the preview with no camera open does nothing.
        view.performClick();

        instrumentation.callActivityOnResume(activity);
        // Resume opens a new Camera object, so cameraOpened waits for it again and resets its
        // preview size.
        cameraOpened();
        assertNotSame(first, camera(view));
        assertFalse(shadowOf(camera(view)).isReleased());
    }

    @Test
    public void flashItemTogglesTheTorch() {
        ZBarScannerView view = openScanner();
        Camera.Parameters parameters = camera(view).getParameters();
        // Flash modes are declared supported on the shadow parameters, and the mode starts at off,
        // so the toggle has a known state.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera(view).setParameters(parameters);

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_scanner_flash));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(view).getParameters().getFlashMode());
        shadowOf(activity).clickMenuItem(R.id.action_scanner_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(view).getParameters().getFlashMode());
    }
}
