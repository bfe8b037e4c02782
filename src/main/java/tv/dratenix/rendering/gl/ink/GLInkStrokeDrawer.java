/*
 * Holds its own shared reference to a stroke for drawing, with a separate reference count: the
 * count starts at 1, addRef raises it, and the release that brings it to zero closes the held
 * stroke reference. Each draw call returns early once that reference is closed, and the
 * pending-point path also skips eraser strokes.
 */
package tv.dratenix.rendering.gl.ink;

import android.graphics.RectF;

import java.util.concurrent.atomic.AtomicInteger;

import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.ink.InkTool;
import tv.dratenix.utils.ScaleTranslation;

/**
 * 線を描画専用で共有保持するクラス。
 */
public class GLInkStrokeDrawer {
	private GLInkStroke mStroke;
	private float mDensity;
	private final boolean mIsUncacheable;

	private RectF mWorkRect = new RectF();
	private AtomicInteger mSharedCount = new AtomicInteger(1);

	public GLInkStrokeDrawer(GLInkStroke stroke, float density, boolean isUncacheable) {
		// Takes a new share, so closing this drawer's stroke leaves the caller's reference open.
		mStroke = stroke.shareStroke();
		mDensity = density;
		mIsUncacheable = isUncacheable;
	}

	public boolean isClosed() {
		return mStroke.isClosed();
	}

	public String getId() {
		return mStroke.getId();
	}

	public int drawTo(
		GLInkRenderTarget target,
		ScaleTranslation translation,
		int backgroundColor
	) {
		if(mStroke.isClosed()) {
			// A closed stroke draws nothing and returns the background color unchanged.
			return backgroundColor;
		}

		return mStroke.drawTo(target, translation, backgroundColor);
	}

	public int drawTo(GLSingleInkRenderTarget target, ScaleTranslation translation, int backgroundColor) {
		if(mStroke.isClosed()) {
			return backgroundColor;
		}

		return mStroke.drawTo(target, translation, backgroundColor);
	}

	public void drawPendings(GLSprite renderTarget, ScaleTranslation translation, int backgroundColor) {
		if(mStroke.isClosed() || mStroke.getTool() == InkTool.ERASER) {
			return;
		}

		translation.invert().transformRect(
			0, 0, renderTarget.getWidth(), renderTarget.getHeight(), mWorkRect);
		final float arcSize = GLInkMath.getConicArcSize(mDensity, translation.scaleY);
		mStroke.drawPendings(
			renderTarget, translation, backgroundColor, arcSize,
			mWorkRect.left, mWorkRect.top, mWorkRect.right, mWorkRect.bottom);
	}

	public boolean isUncacheable() {
		return mIsUncacheable;
	}

	//
	//// 参照カウンター
	//

	public void addRef() {
		// A count that already reached zero cannot be revived: the increment is undone and a
		// NullPointerException is thrown.
		if(mSharedCount.getAndIncrement() <= 0) {
			mSharedCount.decrementAndGet();
			throw new NullPointerException();
		}
	}

	public void release() {
		if(mSharedCount.decrementAndGet() == 0) {
			mStroke.close();
		}
	}
}
