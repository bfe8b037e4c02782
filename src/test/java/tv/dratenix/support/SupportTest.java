package tv.dratenix.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SupportTest {

    @Test
    public void numbersParseOrAnswerNull() {
        assertEquals(Integer.valueOf(42), Numbers.tryParseInt("42"));
        assertNull(Numbers.tryParseInt("4x"));
        assertNull(Numbers.tryParseInt(null));
        // 3000000000 is above Integer.MAX_VALUE, so only the long parser can return it.
        assertEquals(Long.valueOf(3_000_000_000L), Numbers.tryParseLong("3000000000"));
        // An empty string gives null, like any other text that is not a number.
        assertNull(Numbers.tryParseLong(""));
    }

    @Test
    public void iterablesIndexSkipAndTest() {
        List<String> items = Arrays.asList("a", "b", "c");
        assertEquals("c", Iterables.get(items, 2));
        assertNull(Iterables.get(items, 3));
        assertNull(Iterables.get(items, -1));
        Iterable<String> rest = Iterables.skip(items, 1);
        assertEquals(Arrays.asList("b", "c"), Iterables.toList(rest));
        // Counting after toList still gives 2, so the skipped view can be walked more than once.
        assertEquals(2, Iterables.count(rest));
        // Skipping past the end gives an empty iterable, not an error.
        assertEquals(0, Iterables.count(Iterables.skip(items, 5)));
        // all over nothing is true, even for a test that always fails.
        assertTrue(Iterables.all(Arrays.<String>asList(), s -> false));
        assertTrue(Iterables.any(items, "b"::equals));
        assertFalse(Iterators.empty().hasNext());
        // A value of another type gives null, not a ClassCastException.
        assertNull(Types.as(String.class, 1));
    }
}
