/*
 * Holds one ink stroke as an ordered list of points and turns it into an Android Path for drawing,
 * or into little-endian float bytes for saving. Drawing smooths the polyline with Catmull-Rom
 * interpolation and emits short stroke segments whose width blends linearly between point radii.
 * The draw methods take a start index and return the index to resume from, so a growing stroke can
 * be drawn piece by piece; pieces that begin where the cache ended are appended to a cached Path.
 * pack picks a constant-width (x,y) or variable-width (x,y,width) byte layout by tool, and the
 * static loaders read those layouts back.
 */
package tv.dratenix.rendering.ink;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.ColorInt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import tv.dratenix.rendering.layers.InkUtils;
import tv.dratenix.rendering.utils.PathUtils;
import tv.dratenix.utils.Math2D;

public class InkStroke implements InkObject {

    private String mId;
    private final InkTool mTool;
    private final int mColor;
    /**
     * The list passed to the constructor is kept as is, and addPoint adds to it.
     */
    private final List<InkPoint> mPoints;

    /**
     * Number of points already baked into mPathCache; a draw only extends the cache when it starts
     * at this index.
     */
    private int mCacheLength;
    private Path mPathCache;
    /**
     * Built lazily by getPaint; tool and color are final, so it never needs rebuilding.
     */
    private Paint mPaintCache;

    public InkStroke(String id, InkTool tool, @ColorInt int color, ArrayList<InkPoint> points) {
        mId = id;
        mTool = tool;
        mColor = color;
        mPoints = points;
    }

    public InkStroke(InkTool tool, @ColorInt int color) {
        this(UUID.randomUUID().toString(), tool, color, new ArrayList<InkPoint>());
    }

    // ---------------------------------------------------------------------------------------------
    // Loader / SaveData creator
    // ---------------------------------------------------------------------------------------------

    private static byte[] packConstantWidthPoints(List<InkPoint> points) {
        // Eight bytes per point, x then y. Width is dropped, so pack stores the first point's
        // width separately.
        ByteBuffer buffer = ByteBuffer
                .allocate(points.size() * 2 * Float.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);

        for (InkPoint p : points) {
            buffer.putFloat(p.x);
            buffer.putFloat(p.y);
        }
        return buffer.array();
    }

    /**
     * Twelve bytes per point (x, y, width), the layout loadVariableWidthStroke expects.
     */
    private static byte[] packVariableWidthPoints(List<InkPoint> points) {
        ByteBuffer buffer = ByteBuffer
                .allocate(points.size() * 3 * Float.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);

        for (InkPoint p : points) {
            buffer.putFloat(p.x);
            buffer.putFloat(p.y);
            buffer.putFloat(p.width);
        }

        return buffer.array();
    }

    public static InkStroke loadConstantWidthStroke(String id, InkTool tool,
                                                     @ColorInt int color, float width, byte[] bytes) {
        FloatBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        // Integer division drops a trailing odd float: 20 bytes give 5 floats and 2 points, and
        // the fifth float is ignored.
        int verticeCount = buffer.limit() / 2;
        ArrayList<InkPoint> points = new ArrayList<>(verticeCount);
        for (int i = 0; i < verticeCount; ++i) {
            float x = buffer.get();
            float y = buffer.get();

            points.add(new InkPoint(x, y, width));
        }

        return new InkStroke(id, tool, color, points);
    }

    public static InkStroke loadVariableWidthStroke(String id, InkTool tool,
                                                    @ColorInt int color, byte[] bytes) {
        FloatBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        // Floats that don't fill a whole triple are ignored: 28 bytes give 7 floats and 2 points.
        int verticeCount = buffer.limit() / 3;
        ArrayList<InkPoint> points = new ArrayList<>(verticeCount);
        for (int i = 0; i < verticeCount; ++i) {
            float x = buffer.get();
            float y = buffer.get();
            float width = buffer.get();

            points.add(new InkPoint(x, y, width));
        }

        return new InkStroke(id, tool, color, points);
    }

    // ---------------------------------------------------------------------------------------------
    // InkStroke implementation
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void reId() {
        mId = UUID.randomUUID().toString();
    }

    @Override
    public InkTool getTool() {
        return mTool;
    }

    public int getColor() {
        return mColor;
    }

    public List<InkPoint> getPoints() {
        return mPoints;
    }

    public int getPointCount() {
        return mPoints.size();
    }

    public void addPoint(InkPoint p) {
        mPoints.add(p);
    }

    /**
     * Appends the smoothed spans from startIndex up to the point before onceAfterEndIndex and
     * returns the index to resume from. Each loop step draws the curve from point to postpoint,
     * using prepoint and nextpoint as control points, so a curve needs one point after its end;
     * that is why the final segment is left to the caller. Needs at least three points, and for
     * startIndex of 2 or more, a point at startIndex.
     */
    private int appendTo(Path path, int startIndex, int onceAfterEndIndex) {
        InkPoint prepoint;
        InkPoint point;
        InkPoint postpoint;

        ListIterator<InkPoint> i;

        int position;

        // The first segment p0→p1 has no earlier control point, so it is added as a straight
        // segment.
        if (startIndex == 0 || startIndex == 1) { // 0 is first, 1 is second etc
            i = mPoints.listIterator(0);
            prepoint = i.next();
            point = i.next();
            PathUtils.addStrokeSegment(path,
                    prepoint.x, prepoint.y, prepoint.getRadius(),
                    point.x, point.y, point.getRadius());
            position = 2;
        } else { /* startIndex >= 2 */
            // Resuming at s rewinds two points, so the next curve runs p(s-1)→p(s), right after
            // the segment where the previous call stopped.
            i = mPoints.listIterator(startIndex - 2);
            prepoint = i.next();
            point = i.next();
            position = startIndex;
        }
        postpoint = i.next();

        // Interpolate up to onceAfterEndIndex;
        // the last segment is added by the caller
        while (position < onceAfterEndIndex) {

            InkPoint nextpoint = i.next();

            // position is now nextpoint's index. The loop ends when nextpoint is the
            // onceAfterEndIndex point.
            ++position;

            // Tolerance 0.1f; a count of zero leaves only the straight piece to postpoint.
            int interpolationCount = InkUtils.countStrokeSegmentInterpolation(
                    prepoint.x, prepoint.y, point.x, point.y,
                    postpoint.x, postpoint.y, nextpoint.x, nextpoint.y,
                    0.1f);

            float ptX, ptY, ptWidth;
            float prevPtX = point.x;
            float prevPtY = point.y;
            float prevPtWidth = point.getRadius();

            // Even spacing: with 3 samples t is 0.25, so the samples fall at 0.25, 0.5 and 0.75
            // before the closing piece at 1.
            float t = 1.f / (interpolationCount + 1);

            for (int interpIdx = 0; interpIdx < interpolationCount; ++interpIdx) {

                float interpProg = (interpIdx + 1) * t;

                ptX = Math2D.catmullRom(
                        prepoint.x, point.x, postpoint.x, nextpoint.x, interpProg);
                ptY = Math2D.catmullRom(
                        prepoint.y, point.y, postpoint.y, nextpoint.y, interpProg);
                ptWidth = Math2D.lerp(
                        point.getRadius(), postpoint.getRadius(), interpProg);

                PathUtils.addStrokeSegment(path,
                        prevPtX, prevPtY, prevPtWidth,
                        ptX, ptY, ptWidth);

                prevPtX = ptX;
                prevPtY = ptY;
                prevPtWidth = ptWidth;
            }

            // Ends each span exactly on postpoint so consecutive spans meet without gaps.
            PathUtils.addStrokeSegment(path,
                    prevPtX, prevPtY, prevPtWidth,
                    postpoint.x, postpoint.y, postpoint.getRadius());

            prepoint = point;
            point = postpoint;
            postpoint = nextpoint;
        }

        // Example: with four points, start 0 and end 3, this draws p0→p1 and the curve p1→p2, then
        // returns 3. Once a fifth point exists, a call from 3 draws p2→p3.
        return position;
    }

    /**
     * Leaves out the last segment, which can't be smoothed until a later point arrives. With fewer
     * than four points nothing is added and startIndex comes back unchanged; otherwise it returns
     * len-1.
     */
    public int appendWithoutLastTo(Path path, int startIndex) {
        int len = mPoints.size();

        if (len < 4) {
            return startIndex;
        }

        return appendTo(path, startIndex, len - 1);
    }

    /**
     * Builds the stroke through its last segment and returns the point count. One point becomes a
     * circle, and two or three points become straight segments. In those short cases startIndex is
     * ignored and the whole stroke is rebuilt.
     */
    private int appendUntilLastTo(Path path, int startIndex) {
        int len = mPoints.size();

        if (len <= 0) {
            return 0;
        }

        if (len == 1) {
            InkPoint p = mPoints.get(0);
            path.addCircle(p.x, p.y, p.getRadius(), Path.Direction.CW);
        } else if (len == 3) {
            InkPoint one = mPoints.get(0);
            InkPoint two = mPoints.get(1);
            InkPoint three = mPoints.get(2);
            PathUtils.addStrokeSegment(path,
                    one.x, one.y, one.getRadius(),
                    two.x, two.y, two.getRadius());
            PathUtils.addStrokeSegment(path,
                    two.x, two.y, two.getRadius(),
                    three.x, three.y, three.getRadius());
        } else { /* len == 2 or len >= 4 */
            // Smoothed part first, then the straight closing segment p(len-2)→p(len-1).
            if (len >= 4) {
                appendTo(path, startIndex, len - 1);
            }

            InkPoint prelast = mPoints.get(len - 2);
            InkPoint last = mPoints.get(len - 1);
            PathUtils.addStrokeSegment(path,
                    prelast.x, prelast.y, prelast.getRadius(),
                    last.x, last.y, last.getRadius());
        }

        return len;
    }

    /**
     * The highlighter keeps its RGB but forces alpha to 127 of 255 so it is see-through. The
     * eraser becomes fully transparent.
     */
    public @ColorInt int getPaintColor() {
        switch (mTool) {
            case ERASER:
                return Color.TRANSPARENT;
            case HIGHLIGHTER:
                return Color.argb(127, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
            default:
                return mColor;
        }
    }

    private Paint getPaint() {
        if (mPaintCache != null) {
            return mPaintCache;
        }

        int paintColor = getPaintColor();
        mPaintCache = new Paint();
        mPaintCache.setColor(paintColor);
        mPaintCache.setAntiAlias(true);

        // Any fully transparent paint, including the eraser's, uses CLEAR, so drawing wipes pixels
        // instead of painting nothing.
        if (Color.alpha(paintColor) == 0) {
            mPaintCache.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        return mPaintCache;
    }

    @Override
    public void drawTo(Canvas canvas) {
        drawTo(canvas, 0);
    }

    /**
     * Draws from startIndex and returns the index for the next call. It returns startIndex
     * untouched when there are no new points.
     */
    @Override
    public int drawTo(Canvas canvas, int startIndex) {
        int len = mPoints.size();

        if (len <= startIndex) {
            return startIndex;
        }

        Paint paint = getPaint();

        // The cached path is reused only for a full redraw from 0 when it already covers every
        // point.
        if (mPathCache != null && startIndex == 0 && mCacheLength == len) {
            canvas.drawPath(mPathCache, paint);
            return mCacheLength;
        } else {
            Path path = new Path();
            int lastIndex = appendUntilLastTo(path, startIndex);
            canvas.drawPath(path, paint);

            // The cache grows only when this piece starts where the cache ends, so it stays one
            // contiguous run from point 0. A piece drawn from any other index is shown but not
            // kept.
            if (startIndex == mCacheLength) {
                if (mPathCache == null) {
                    mPathCache = path;
                } else {
                    mPathCache.addPath(path);
                }
                mCacheLength = lastIndex;
            }

            return lastIndex;
        }
    }

    /**
     * Like drawTo, but built with appendWithoutLastTo, so the unsmoothed last segment is not
     * drawn.
     */
    public int drawWithoutLastTo(Canvas canvas, int startIndex) {
        int len = mPoints.size();

        if (len <= startIndex) {
            return startIndex;
        }

        Paint paint = getPaint();

        if (mPathCache != null && startIndex == 0 && mCacheLength == len) {
            canvas.drawPath(mPathCache, paint);
            return mCacheLength;
        } else {
            Path path = new Path();
            int lastIndex = appendWithoutLastTo(path, startIndex);
            canvas.drawPath(path, paint);

            if (startIndex == mCacheLength) {
                if (mPathCache == null) {
                    mPathCache = path;
                } else {
                    mPathCache.addPath(path);
                }
                mCacheLength = lastIndex;
            }

            return lastIndex;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SaveData creator
    // ---------------------------------------------------------------------------------------------

    private InkObjectData packAsConstantWidthStroke() {
        if (mPoints.size() <= 0) {
            return null;
        }

        // Only the first point's width is saved; per-point widths are lost in this layout.
        float width = mPoints.get(0).width;
        byte[] bytes = packConstantWidthPoints(mPoints);
        return new InkStrokeData(
                mId, mTool, mColor, width, bytes);
    }

    private InkObjectData packAsVariableWidthStroke() {
        if (mPoints.size() <= 0) {
            return null;
        }

        byte[] bytes = packVariableWidthPoints(mPoints);
        return new InkStrokeData(
                mId, mTool, mColor, bytes);
    }

    /**
     * Eraser, highlighter and pencil save one shared width. Pen and brush save a width per point.
     * An empty stroke packs to null.
     */
    @Override
    public InkObjectData pack() {
        // Tools without a save layout come out of pack as null.
        switch (mTool) {
            case ERASER:
                return packAsConstantWidthStroke();
            case HIGHLIGHTER:
                return packAsConstantWidthStroke();
            case PENCIL:
                return packAsConstantWidthStroke();
            case PEN:
                return packAsVariableWidthStroke();
            case BRUSH:
                return packAsVariableWidthStroke();
            default:
                break;
        }
        return null;
    }
}
