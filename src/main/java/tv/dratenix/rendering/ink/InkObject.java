/*
 * Contract for a drawable ink object that can be re-identified and packed back into data.
 */
package tv.dratenix.rendering.ink;

import android.graphics.Canvas;

public interface InkObject {
	String getId();
	InkTool getTool();
	void reId();
	InkObjectData pack();

	void drawTo(Canvas canvas);
	int drawTo(Canvas canvas, int beginningVertex);
}
