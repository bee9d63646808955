/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from the zbar AAR), for tests only: the real
 * decoder is native code built for Android and cannot load on the JVM. These classes come first on
 * the test class path and hand the decoding of the luminance frame to ZXing (com.google.zxing:core).
 * Only the members that com.privezo.alto.Barcode.ZBarScannerView calls are here.
 */
package net.sourceforge.zbar;

/** A grey (Y800) frame and the part of it to scan. */
public class Image {
    final int width;
    final int height;
    byte[] data;
    int cropLeft, cropTop, cropWidth, cropHeight;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format))
            throw new IllegalArgumentException("only Y800 frames are read: " + format);
        this.width = width;
        this.height = height;
        setCrop(0, 0, width, height);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCrop(int left, int top, int width, int height) {
        cropLeft = left;
        cropTop = top;
        cropWidth = width;
        cropHeight = height;
    }
}
