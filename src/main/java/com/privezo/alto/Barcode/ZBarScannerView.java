package com.privezo.alto.Barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * Camera preview that decodes barcodes with ZBar. It works like the library's
 * {@code me.dm7.barcodescanner.zbar.ZBarScannerView}, with two differences: the result handler
 * also receives the luminance frame the code was found in, and {@link #getCameraWrapper()} exposes
 * the open camera.
 * <p>
 * Preview frames are scanned on the camera thread. The first code found is delivered once, on the
 * main thread; the handler is then cleared and the preview stopped. To scan again, call
 * {@link #setResultHandler} and restart the camera.
 */
public class ZBarScannerView extends BarcodeScannerView {

    /** Receives a decoded barcode, on the main thread. */
    public interface ResultHandler {
        /**
         * @param rawData the Y800 (luminance) frame that was scanned, already rotated to the
         *                screen orientation; {@code imageWidth} x {@code imageHeight} pixels
         */
        void handleResult(Result result, byte[] rawData, int imageWidth, int imageHeight);
    }

    private static final String TAG = "ZBarScannerView";

    static {
        // libzbarjni depends on libiconv; Android before 6.0 does not load it by itself.
        try {
            System.loadLibrary("iconv");
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "libiconv not loaded", e);
        }
    }

    private volatile ImageScanner mScanner;
    private List<BarcodeFormat> mFormats;
    private volatile ResultHandler mResultHandler;
    private CameraWrapper mCameraWrapper;

    public ZBarScannerView(Context context) {
        super(context);
        setupScanner();
    }

    /** Restricts decoding to these formats. {@code null} means all formats. */
    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = formats;
        setupScanner();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /** The open camera, or {@code null} if none is open (not started yet, failed, or stopped). */
    public CameraWrapper getCameraWrapper() {
        return mCameraWrapper;
    }

    @Override
    public void setupCameraPreview(CameraWrapper cameraWrapper) {
        // The base class keeps its wrapper private, so keep our own copy.
        mCameraWrapper = cameraWrapper;
        super.setupCameraPreview(cameraWrapper);
    }

    @Override
    public void stopCamera() {
        mCameraWrapper = null;
        super.stopCamera();
    }

    private void setupScanner() {
        ImageScanner scanner = new ImageScanner();
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
        List<BarcodeFormat> formats = mFormats != null ? mFormats : BarcodeFormat.ALL_FORMATS;
        for (BarcodeFormat format : formats) {
            scanner.setConfig(format.getId(), Config.ENABLE, 1);
        }
        mScanner = scanner;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mResultHandler == null) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;
            if (DisplayUtils.getScreenOrientation(getContext())
                    == Configuration.ORIENTATION_PORTRAIT) {
                int rotationCount = getRotationCount();
                if (rotationCount == 1 || rotationCount == 3) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                data = getRotatedData(data, camera);
            }

            Image image = new Image(width, height, "Y800");
            image.setData(data);
            Rect rect = getFramingRectInPreview(width, height);
            if (rect != null) {
                image.setCrop(rect.left, rect.top, rect.width(), rect.height());
            }

            final Result result = decode(image);
            if (result == null) {
                camera.setOneShotPreviewCallback(this);
                return;
            }
            final byte[] frame = data;
            final int frameWidth = width;
            final int frameHeight = height;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Deliver once: a new handler must be set to get the next result.
                    ResultHandler handler = mResultHandler;
                    mResultHandler = null;
                    stopCameraPreview();
                    if (handler != null) {
                        handler.handleResult(result, frame, frameWidth, frameHeight);
                    }
                }
            });
        } catch (RuntimeException e) {
            // The camera may have been released while this frame was in flight.
            Log.e(TAG, e.toString(), e);
        }
    }

    /** The first symbol in the image with non-empty data, or {@code null}. */
    private Result decode(Image image) {
        ImageScanner scanner = mScanner;
        if (scanner.scanImage(image) == 0) {
            return null;
        }
        for (Symbol symbol : scanner.getResults()) {
            byte[] bytes = symbol.getDataBytes();
            String contents = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
            if (!TextUtils.isEmpty(contents)) {
                Result result = new Result();
                result.setContents(contents);
                result.setBarcodeFormat(BarcodeFormat.getFormatById(symbol.getType()));
                return result;
            }
        }
        return null;
    }
}
