package tv.dratenix.rendering.ink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InkOperationHistoryTest {
	private static InkStroke stroke() {
		InkStroke stroke = new InkStroke(InkTool.PEN, Color.RED);
		stroke.addPoint(new InkPoint(1, 2, 3));
		stroke.addPoint(new InkPoint(4, 5, 6));
		return stroke;
	}

	private static InkOperation operation(boolean display, InkObject object) {
		InkOperation operation = new InkOperation(display);
		operation.add(object);
		return operation;
	}

	@Test
	public void undoAndRedoInvertOperationsAndSurviveSaveAndRestore() throws IOException {
		InkOperationHistory history = new InkOperationHistory();
		InkStroke stroke = stroke();
		String drawnId = stroke.getId();
		// A display operation, that is, a drawing.
		history.push(operation(true, stroke));

		// Undoing a drawing removes the stroke, and the removed id is kept from merges.
		assertFalse(history.undo().isDisplay());
		assertTrue(history.isDeleted(drawnId));
		// The only operation was undone, so nothing is left to undo.
		assertFalse(history.canUndo());

		// Redoing shows it again under a new id.
		InkOperation redone = history.redo();
		assertTrue(redone.isDisplay());
		assertNotEquals(drawnId, stroke.getId());
		assertFalse(history.canRedo());
		// Undone again before saving, so the save holds an empty undo stack, one redo and the
		// deleted id.
		history.undo();

		StringWriter out = new StringWriter();
		JsonWriter writer = new JsonWriter(out);
		history.saveTo(writer);
		writer.flush();
		InkOperationHistory restored = new InkOperationHistory();
		// Restored into a fresh history, which must rebuild the redo entry and the deleted ids.
		restored.restoreFrom(new JsonReader(new StringReader(out.toString())));
		assertTrue(restored.isDeleted(drawnId));
		assertFalse(restored.canUndo());
		InkOperation restoredRedo = restored.redo();
		assertTrue(restoredRedo.isDisplay());
		// The redo operation's first object is the stroke with both of its points.
		InkStroke restoredStroke = (InkStroke) restoredRedo.iterator().next();
		assertEquals(2, restoredStroke.getPointCount());
		// The second point was added with width 6.
		assertEquals(6, restoredStroke.getPoints().get(1).width, 0);
	}

	@Test
	public void newOperationDropsTheRedoBranch() {
		InkOperationHistory history = new InkOperationHistory();
		InkStroke first = stroke();
		history.push(operation(true, first));
		history.undo();
		// Pushing after an undo drops the undo's redo entry.
		history.push(operation(true, stroke()));
		assertFalse(history.canRedo());
		// An erase records its ids as deleted when pushed.
		InkStroke erased = stroke();
		// false makes it an erase, not a drawing.
		history.push(operation(false, erased));
		assertTrue(history.isDeleted(erased.getId()));
		history.forgetDeleted(erased.getId());
		assertFalse(history.isDeleted(erased.getId()));
	}
}
