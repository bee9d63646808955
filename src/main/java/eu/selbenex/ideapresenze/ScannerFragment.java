/*
 * Hosts a camera barcode scanner limited to EAN-8, EAN-13, QR, Code 39 and Code 128. The camera is
 * started in onResume with this fragment as result handler and stopped in onPause and again in
 * onDetach. Each decoded code plays a sound and is posted on the default EventBus as a ScanEvent
 * carrying the decoded text. Closing the scanner is left to whoever receives that event. A menu
 * item toggles the flash, and tapping the preview requests a single focus.
 */
package eu.selbenex.ideapresenze;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.Barcode.ZBarScannerView;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

import org.greenrobot.eventbus.EventBus;

public class ScannerFragment extends AltoFragment implements ZBarScannerView.ResultHandler {
    
    private ZBarScannerView scannerView;
    /**
     * One player for the scan sound, created in onCreate and released in onDestroy or when its
     * sound ends.
     */
    private MediaPlayer mediaPlayer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppDelegate.getInstance();
        
        // The same prepared player is started again on every scan.
        mediaPlayer = MediaPlayer.create(getContext(), R.raw.scan);
    
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // A scan closes this fragment while its sound still plays: the player is then released
        // when the sound ends.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } else {
            // Nothing is playing, so the player can be released at once.
            mediaPlayer.release();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The scanner view is the whole layout of this fragment.
        scannerView = new ZBarScannerView(getActivity());
        
        // Only these formats are passed to the scanner; other barcode types are not reported.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.EAN8);
        formats.add(BarcodeFormat.EAN13);
        formats.add(BarcodeFormat.QRCODE);
        formats.add(BarcodeFormat.CODE39);
        formats.add(BarcodeFormat.CODE128);
        scannerView.setFormats(formats);
        scannerView.setAspectTolerance(0.5f);
        // With automatic focus off, focusing happens only when the user taps the preview.
        scannerView.setAutoFocus(false);
        
        // Tapping the preview triggers a single autofocus
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Before the camera is open, or after it is released, this access can throw;
                    // the empty catch makes such a tap do nothing.
                    Camera mCamera = scannerView.getCameraWrapper().mCamera;
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        scannerView.setClickable(true);
        
        return scannerView;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Writes the title into a TextView inside the activity's toolbar, so the hosting activity
        // must provide both views.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView lblTitle = (TextView) toolbar.findViewById(R.id.lblTitle);
        lblTitle.setText(getString(R.string.scanner_fragment_title));
        
        // Clearing first drops items left by other fragments, so only the scanner menu remains.
        menu.clear();
        inflater.inflate(R.menu.scanner_fragment_right_menu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scanner_flash) {
            // Each tap flips the current flash state.
            scannerView.setFlash(!scannerView.getFlash());
            return true;
        }
    
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The camera is opened on every resume and released in onPause.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        scannerView.stopCamera();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    
        // Stops the camera again for the case where the fragment is detached without the pause
        // path having run.
        scannerView.stopCamera();
    }
    
    @Override
    public void handleResult(Result result, byte[] rawbytes, int imageWidth, int imageHeight) {
        // Sound and event follow each decoded result, so several quick scans post several events.
        mediaPlayer.start();
        
        String code = result.getContents();
    
        // Posted as a plain event, not sticky: only subscribers registered at this moment receive
        // it.
        EventBus.getDefault().post(new ScanEvent(code));
    }
    
    // -----------------------------------------------------------------------------
    // region Event management
    // -----------------------------------------------------------------------------
    
    public static class ScanEvent {
        /**
         * Package-private field, read directly by subscribers in this package.
         */
        String code;
        public ScanEvent(String code) {
            this.code = code;
        }
    }
    
    // -----------------------------------------------------------------------------
    // endregion
    // -----------------------------------------------------------------------------
}
