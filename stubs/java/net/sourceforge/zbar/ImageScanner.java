/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from the zbar AAR), for tests only: the real
 * decoder is native code built for Android and cannot load on the JVM. These classes come first on
 * the test class path and hand the decoding of the luminance frame to ZXing (com.google.zxing:core).
 * Only the members that com.privezo.alto.Barcode.ZBarScannerView calls are here.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Scans a frame for the enabled symbol types. */
public class ImageScanner {
    private static final Map<Integer, BarcodeFormat> FORMATS = new HashMap<>();
    static {
        FORMATS.put(Symbol.EAN8, BarcodeFormat.EAN_8);
        FORMATS.put(Symbol.EAN13, BarcodeFormat.EAN_13);
        FORMATS.put(Symbol.CODE39, BarcodeFormat.CODE_39);
        FORMATS.put(Symbol.QRCODE, BarcodeFormat.QR_CODE);
        FORMATS.put(Symbol.CODE128, BarcodeFormat.CODE_128);
    }

    private final List<BarcodeFormat> enabled = new ArrayList<>(FORMATS.values());
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    /** Of the settings, only enabling and disabling symbol types (NONE: all of them) has effect. */
    public void setConfig(int symbol, int config, int value) {
        if (config != Config.ENABLE)
            return;
        List<BarcodeFormat> formats = symbol == Symbol.NONE ? new ArrayList<>(FORMATS.values())
                : FORMATS.containsKey(symbol) ? Collections.singletonList(FORMATS.get(symbol)) : Collections.<BarcodeFormat>emptyList();
        enabled.removeAll(formats);
        if (value != 0)
            enabled.addAll(formats);
    }

    /** Decodes the image's crop; returns the number of symbols found. */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<>();
        if (!enabled.isEmpty()) {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, enabled);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    image.cropLeft, image.cropTop, image.cropWidth, image.cropHeight, false);
            try {
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                for (Map.Entry<Integer, BarcodeFormat> format : FORMATS.entrySet()) {
                    if (format.getValue() == result.getBarcodeFormat())
                        found.add(new Symbol(format.getKey(), result.getText()));
                }
            } catch (NotFoundException e) {
                // no barcode in this frame
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
