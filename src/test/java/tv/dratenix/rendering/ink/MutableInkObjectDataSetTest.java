package tv.dratenix.rendering.ink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MutableInkObjectDataSetTest {
	private static InkObjectData data(String id) {
		// Twelve bytes make exactly one pen point, the least a pen record needs.
		return new InkStrokeData(id, InkTool.PEN, Color.RED, new byte[12]);
	}

	private static int count(Iterable<?> items) {
		int count = 0;
		for (Object ignored : items) ++count;
		return count;
	}

	@Test
	public void mergesInOrderAndRefusesAGapInGenerations() throws UncontinuousDataException {
		MutableInkObjectDataSet set = new MutableInkObjectDataSet();
		// Generation 1 sets the size to 100 by 50.
		set.merge(new ImmutableInkObjectDataSet(1, 100, 50, Arrays.asList(data("a"), data("b"))));
		// Generation 2, built on 1, removes "a"; its zero size does not replace the 100 by 50
		// already held.
		set.merge(new ImmutableInkObjectDataSet(2, 0, 0, null, Collections.singletonList("a"), false, 1));
		assertEquals(2, set.getGeneration());
		assertEquals(100, set.getWidth(), 0);
		// trimContents leaves out ids that were removed.
		assertEquals("b", set.trimContents().iterator().next().getId());
		assertEquals(1, count(set.trimContents()));

		// A set already merged is skipped.
		set.merge(new ImmutableInkObjectDataSet(2, 100, 50, Collections.singletonList(data("c"))));
		// Still one object: "c" from the skipped set was never added.
		assertEquals(1, count(set.getContents()));

		// One built on generation 3, which this set has not seen, leaves a gap.
		try {
			set.merge(new ImmutableInkObjectDataSet(4, 100, 50, Collections.singletonList(data("d")), null, false, 3));
			fail();
		} catch (UncontinuousDataException expected) {
			// A refused merge leaves the generation where it was.
			assertEquals(2, set.getGeneration());
		}
	}

	@Test
	public void contentsAllInTheGarbageCountAsEmpty() {
		MutableInkObjectDataSet set = new MutableInkObjectDataSet();
		// Removing an id before it is added still puts the later object in the garbage.
		set.removeObject("a");
		set.addObject(data("a"));
		assertTrue(set.isEmpty());
		assertTrue(new ImmutableInkObjectDataSet(0, 1, 1, Collections.singletonList(data("a")),
				Collections.singletonList("a"), false, -1).isEmpty());
	}
}
