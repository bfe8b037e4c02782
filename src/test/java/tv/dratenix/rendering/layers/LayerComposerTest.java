package tv.dratenix.rendering.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.BreakIterator;
import java.util.Collections;

import tv.dratenix.rendering.imaging.BitmapRenderer;
import tv.dratenix.rendering.ink.ImmutableInkObjectDataSet;
import tv.dratenix.rendering.ink.InkPoint;
import tv.dratenix.rendering.ink.InkStroke;
import tv.dratenix.rendering.ink.InkTool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class LayerComposerTest {
	@Test
	public void composedLayerDrawsInkOverItsBackground() {
		InkStroke stroke = new InkStroke(InkTool.PEN, Color.RED);
		// A horizontal stroke 10 wide at y 50, from x 10 to 90, on a 100 by 100 layer.
		stroke.addPoint(new InkPoint(10, 50, 10));
		stroke.addPoint(new InkPoint(90, 50, 10));
		ImmutableInkObjectDataSet dataSet =
				new ImmutableInkObjectDataSet(0, 100, 100, Collections.singletonList(stroke.pack()));

		Bitmap bitmap;
		try (LayerComposer<CanvasProxy> composer = new LayerComposer<>()) {
			// Layers draw in the order appended: gray first, ink over it.
			composer.appendLayer(new SolidColorLayer(100, 100, StaticColorLayerContent.GRAY));
			composer.appendLayer(new InstantInkLayer(100, 100, dataSet));
			// Drawn at half size, as a thumbnail is.
			bitmap = BitmapRenderer.render(50, 50, composer.unsafeGetLayer());
		}
		// At half size the stroke's y 50 lands on row 25, so (25, 25) is on it and (25, 10) is
		// background.
		assertEquals(Color.RED, bitmap.getPixel(25, 25));
		assertEquals(StaticColorLayerContent.GRAY.getColor(), bitmap.getPixel(25, 10));
	}

	@Test
	public void textInABoxNarrowerThanItsPaddingTakesOneCharALine() throws InterruptedException {
		final Paint paint = new Paint();
		paint.setTextSize(20);
		final BreakIterator words = BreakIterator.getWordInstance();
		words.setText("ab");
		final RectF background = new RectF();
		// Measured on a thread of its own, so a line that takes no char fails here instead of
		// hanging the run.
		Thread measuring = new Thread(() -> TextRenderer.measureTextBackgroundRect(paint, "ab", words,
				VerticalAlignment.TOP, HorizontalAlignment.LEFT, 30, 100, TextRenderer.PADDING, background));
		// A daemon thread, so one that never returns does not keep the test run alive.
		measuring.setDaemon(true);
		measuring.start();
		measuring.join(10000);
		// Still alive after ten seconds means the measuring loop never ended.
		assertFalse(measuring.isAlive());
		// Two lines, one for each char, plus padding at top and bottom.
		assertEquals(2 * paint.getFontSpacing() + 2 * TextRenderer.PADDING, background.height(), 0.01f);
	}
}
