/*
 * An ArrayMap whose close() closes each value in iteration order and then clears the map; if one
 * value throws, later values stay open and the map keeps its entries.
 */
package tv.dratenix.utils;

import android.support.v4.util.ArrayMap;

import java.io.Closeable;
import java.io.IOException;

public class CloseableMap<K, V extends Closeable> extends ArrayMap<K, V> implements Closeable {
    @Override
    public void close() throws IOException {
        for (V closeable : this.values()) {
            closeable.close();
        }

        this.clear();
    }
}
