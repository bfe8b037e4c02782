package tv.dratenix.rendering.ink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import tv.dratenix.rendering.gl.ink.GLInkStroke;
import tv.dratenix.rendering.gl.ink.GLInkStrokeTracker;
import tv.dratenix.rendering.gl.ink.GLInkStrokeTrackers;
import tv.dratenix.utils.ScaleTranslation;

// The app's own Application class is not in the build yet; these tests need none of it.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InkStrokeDataTest {
	private static String write(InkObjectData data) throws IOException {
		StringWriter out = new StringWriter();
		data.writeTo(new JsonWriter(out));
		return out.toString();
	}

	private static InkObjectData parse(String json) {
		return InkObjectDataParser.parseFrom(new JsonReader(new StringReader(json)));
	}

	@Test
	public void trackedStrokeIsSavedAsJsonAndReadBack() throws IOException {
		GLInkStroke stroke;
		try (GLInkStrokeTracker tracker = GLInkStrokeTrackers.createStrokeTracker(
				InkTool.PEN, Color.RED, 2, 8, ScaleTranslation.IDENTITY, 1)) {
			for (int i = 0; i < 10; ++i) {
				// Ten points along a straight line: x from 10 to 100, y from 20 to 65, 16 ms
				// apart.
				tracker.tryPush(new StrokePoint(10 + 10 * i, 20 + 5 * i, 1000 + 16 * i));
			}
			// Detached so closing the tracker at the end of the block leaves the stroke open; it
			// is closed at the end of the test.
			stroke = (GLInkStroke) tracker.detach();
		}
		InkStrokeData data = (InkStrokeData) stroke.pack();
		// A pen stroke is packed as 12 bytes a point.
		assertEquals(stroke.getPointCount() * 12, data.getBytes().length);

		InkStrokeData read = (InkStrokeData) parse(write(data));
		assertEquals(stroke.getId(), read.getId());
		assertEquals(InkTool.PEN, read.getTool());
		assertEquals(Color.RED, read.getColor());
		// The bytes survive the round trip through JSON unchanged.
		assertArrayEquals(data.getBytes(), read.getBytes());

		// Read back into the GL stroke the canvas draws and into the Canvas stroke thumbnails draw.
		GLInkStroke glStroke = (GLInkStroke) read.glInflate();
		assertEquals(stroke.getPointCount(), glStroke.getPointCount());
		assertArrayEquals(data.getBytes(), glStroke.saveVariableWidthStroke());
		InkStroke canvasStroke = (InkStroke) read.inflate();
		assertEquals(stroke.getPointCount(), canvasStroke.getPointCount());
		// The first point, pushed at x 10, is read back within 1.
		assertEquals(10, canvasStroke.getPoints().get(0).x, 1);
		stroke.close();
		glStroke.close();
	}

	@Test
	public void constantWidthStrokeKeepsOneWidthAndEraserNoColor() throws IOException {
		InkStroke pencil = new InkStroke(InkTool.PENCIL, Color.BLUE);
		pencil.addPoint(new InkPoint(1, 2, 4));
		pencil.addPoint(new InkPoint(3, 4, 4));
		InkStrokeData read = (InkStrokeData) parse(write(pencil.pack()));
		// Two pencil points take 16 bytes, 8 each; the constant width is kept once, outside the
		// points.
		assertEquals(16, read.getBytes().length);
		assertEquals(4, read.getWidth(), 0);
		// Each inflated point takes the stroke's one width, 4.
		assertEquals(4, ((InkStroke) read.inflate()).getPoints().get(1).width, 0);

		InkStrokeData eraser = new InkStrokeData("e", InkTool.ERASER, Color.BLUE, 30, read.getBytes());
		// The eraser was built with blue, but its color is not written, so it reads back as 0.
		assertEquals(0, ((InkStrokeData) parse(write(eraser))).getColor());
	}

	@Test
	public void brushStrokeIsSavedWithItsPointWidths() throws IOException {
		InkStroke brush = new InkStroke(InkTool.BRUSH, Color.GREEN);
		brush.addPoint(new InkPoint(1, 2, 4));
		brush.addPoint(new InkPoint(3, 4, 6));
		InkStrokeData read = (InkStrokeData) parse(write(brush.pack()));
		assertEquals(InkTool.BRUSH, read.getTool());
		// Two brush points take 24 bytes, 12 each, since every point keeps its own width.
		assertEquals(24, read.getBytes().length);
		assertEquals(6, ((InkStroke) read.inflate()).getPoints().get(1).width, 0);
	}

	@Test
	public void dataWithoutAWholePointOrAToolIsRefused() throws IOException {
		// Eight bytes are one pencil point but no pen point, which needs twelve.
		assertEquals("", write(new InkStrokeData("p", InkTool.PEN, Color.RED, new byte[8])));
		// Pen data that is not a whole number of pen points is refused on reading too.
		assertNull(parse("{\"id\":\"p\",\"type\":\"pen\",\"data\":{\"color\":\"#FF0000\",\"$binary\":\"AAAAAAAAAAA=\"}}"));
		// A record with no type is refused.
		assertNull(parse("{\"id\":\"p\",\"data\":{\"color\":\"#FF0000\",\"$binary\":\"AAAAAAAAAAAAAAAA\"}}"));
		// A tool name the parser does not know is refused.
		assertNull(parse("{\"id\":\"p\",\"type\":\"crayon\",\"data\":{}}"));
	}
}
