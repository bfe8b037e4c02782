/*
 * Draws ink strokes into a frame buffer taken from a GLSprite and tracks the area they change.
 * attachToSprite must be called first, because beginDraw, drawStroke and endDraw use the sprite
 * and buffer directly. An invalidated target is cleared to transparent at the next beginDraw or
 * drawStroke, which marks the whole surface dirty. endDraw then flips only the collected dirty
 * rectangle and resets it.
 */
package tv.dratenix.rendering.gl.ink;

import android.graphics.Color;
import android.graphics.RectF;

import tv.dratenix.rendering.gl.core.GLFrameBufferAdapter;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.ScaleTranslation;

public final class GLSingleInkRenderTarget {
    private final float mDensity;
    private GLSprite mSprite;
    private GLFrameBufferAdapter mCanvasBuffer;
    private boolean mIsDrawing;
    private boolean mIsInvalidated;

    private RectF mWorkRect = new RectF();
    /**
     * An inverted rectangle counts as empty under RectF.isEmpty, so flip does nothing until some
     * drawing sets a real area.
     */
    private RectF mDirtyRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

    public GLSingleInkRenderTarget(float density) {
        mDensity = density;
    }

    public void detachFromSprite() {
        mIsDrawing = false;
        if (mCanvasBuffer != null) {
            mCanvasBuffer.close();
            LoiLog.i("canvas buffer is closed.");
            mCanvasBuffer = null;
        }
        mSprite = null;
    }

    public void attachToSprite(GLSprite sprite) {
        // Releases any buffer from an earlier sprite before taking a new one. The target is marked
        // invalidated so the new surface is cleared before its first use.
        detachFromSprite();
        mSprite = sprite;
        mCanvasBuffer = mSprite.obtainFrameBuffer();
        LoiLog.i("canvas buffer is obtained.");
        mIsDrawing = false;
        mIsInvalidated = true;
    }

    public boolean isAttachedToSprite() {
        return mCanvasBuffer != null;
    }

    public void invalidate() {
        mIsInvalidated = true;
    }

    public void beginDraw() {
        // A repeated beginDraw while drawing is already under way is ignored, so calls need not
        // pair exactly.
        if (mIsDrawing) {
            return;
        }

        mCanvasBuffer.beginDraw(mSprite);
        mIsDrawing = true;

        if (mIsInvalidated) {
            // Clearing marks the whole surface dirty, so the next flip covers all of it.
            mSprite.clear(Color.TRANSPARENT);
            mDirtyRect.set(0, 0, this.getWidth(), this.getHeight());
            mIsInvalidated = false;
        }
    }

    public void endDraw() {
        if (!mIsDrawing) {
            return;
        }

        mIsDrawing = false;
        mCanvasBuffer.endDraw(mSprite);

        flip();
    }

    private void flip() {
        if (!mDirtyRect.isEmpty()) {
            mCanvasBuffer.flip(mDirtyRect);

            // Resets to the inverted empty state so the next frame starts with no dirty area.
            mDirtyRect.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        }
    }

    public int drawStroke(GLInkStroke stroke, int offsetPoints, ScaleTranslation transform) {
        // Repeats beginDraw's clearing so a stroke drawn after invalidate still starts on a
        // cleared surface.
        if (mIsInvalidated) {
            mSprite.clear(Color.TRANSPARENT);
            mDirtyRect.set(0, 0, this.getWidth(), this.getHeight());
            mIsInvalidated = false;
        }

        // Maps the target's pixel bounds back through the inverse transform, giving the region of
        // stroke space that lands on this target.
        transform.invert().transformRect(0, 0, this.getWidth(), this.getHeight(), mWorkRect);

        // Only the vertical scale, combined with the buffer's own scale, picks the arc size.
        // mDirtyRect is handed to the sprite together with the stroke, and the sprite's return
        // value is passed back unchanged.
        final float maxTScale = mCanvasBuffer.getScaleY() * transform.scaleY;
        final float conicArcSize = GLInkMath.getConicArcSize(mDensity, maxTScale);
        return mSprite.drawStroke(stroke, true, offsetPoints, conicArcSize, mWorkRect.left, mWorkRect.top, mWorkRect.right, mWorkRect.bottom, transform.scaleX, transform.scaleY, transform.translateX, transform.translateY, mDirtyRect);
    }

    public int getWidth() {
        // Returns 0 while detached, so invalidation clearing then marks a zero-sized area.
        if (mCanvasBuffer == null) {
            return 0;
        }
        return mCanvasBuffer.getWidth();
    }

    public int getHeight() {
        if (mCanvasBuffer == null) {
            return 0;
        }
        return mCanvasBuffer.getHeight();
    }

    public GLTexture getTexture() {
        if (mCanvasBuffer == null) {
            return null;
        }
        return mCanvasBuffer.getTexture();
    }
}
