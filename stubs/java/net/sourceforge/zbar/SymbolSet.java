/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar, from the zbar AAR), for tests only: the real
 * decoder is native code built for Android and cannot load on the JVM. These classes come first on
 * the test class path and hand the decoding of the luminance frame to ZXing (com.google.zxing:core).
 * Only the members that com.privezo.alto.Barcode.ZBarScannerView calls are here.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    @Override
    public int size() {
        return symbols.size();
    }
}
