package tv.dratenix.rendering.layers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
		stroke.addPoint(new InkPoint(10, 50, 10));
		stroke.addPoint(new InkPoint(90, 50, 10));
		ImmutableInkObjectDataSet dataSet =
				new ImmutableInkObjectDataSet(0, 100, 100, Collections.singletonList(stroke.pack()));

		Bitmap bitmap;
		try (LayerComposer<CanvasProxy> composer = new LayerComposer<>()) {
			composer.appendLayer(new SolidColorLayer(100, 100, StaticColorLayerContent.GRAY));
			composer.appendLayer(new InstantInkLayer(100, 100, dataSet));
			// Drawn at half size, as a thumbnail is.
			bitmap = BitmapRenderer.render(50, 50, composer.unsafeGetLayer());
		}
		assertEquals(Color.RED, bitmap.getPixel(25, 25));
		assertEquals(StaticColorLayerContent.GRAY.getColor(), bitmap.getPixel(25, 10));
	}
}
