/*
 * Contract for a stroke drawn live: points are pushed, drawn incrementally from a start index,
 * then detached.
 */
package tv.dratenix.rendering.ink;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public interface InkStrokeTracker {

    boolean tryPush(StrokePoint point);

    boolean isUncacheable();

    int drawTo(Canvas canvas, int startIndex);

    int appendUncacheableTo(Path path, Paint paint, int startIndex);

    InkStroke detach();

    String getId();
}
