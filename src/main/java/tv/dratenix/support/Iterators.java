package tv.dratenix.support;

import java.util.Collections;
import java.util.Iterator;

public final class Iterators {

    private Iterators() {
    }

    public static <T> Iterator<T> empty() {
        // hasNext is always false and next throws NoSuchElementException.
        return Collections.emptyIterator();
    }
}
