/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from the zbar AAR), for tests only: the real
 * decoder is native code built for Android and cannot load on the JVM. These classes come first on
 * the test class path and hand the decoding of the luminance frame to ZXing (com.google.zxing:core).
 * Only the members that com.privezo.alto.Barcode.ZBarScannerView calls are here.
 */
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

/** A decoded barcode: its ZBar type and data. */
public class Symbol {
    public static final int NONE = 0;
    public static final int EAN8 = 8;
    public static final int EAN13 = 13;
    public static final int CODE39 = 39;
    public static final int QRCODE = 64;
    public static final int CODE128 = 128;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getDataBytes() {
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
