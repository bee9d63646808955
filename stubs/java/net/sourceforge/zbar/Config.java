/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from the zbar AAR), for tests only: the real
 * decoder is native code built for Android and cannot load on the JVM. These classes come first on
 * the test class path and hand the decoding of the luminance frame to ZXing (com.google.zxing:core).
 * Only the members that com.privezo.alto.Barcode.ZBarScannerView calls are here.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
