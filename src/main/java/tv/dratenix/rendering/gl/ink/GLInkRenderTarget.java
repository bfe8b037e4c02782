/*
 * Draws ink strokes into a frame buffer obtained from an attached sprite, tracking the area
 * touched since the last copy. A drawing pass is bracketed by beginDraw and endDraw: beginDraw
 * opens the buffer and, after attach or invalidate, clears the sprite and marks its whole area
 * dirty; drawStroke draws one stroke within clip bounds and hands the dirty rectangle to the
 * sprite; endDraw closes the buffer, flips the dirty area and resets it. Width, height and texture
 * read as 0 or null while nothing is attached.
 */
package tv.dratenix.rendering.gl.ink;

import android.graphics.Color;
import android.graphics.RectF;

import tv.dratenix.rendering.gl.core.GLFrameBufferAdapter;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.utils.ScaleTranslation;

/**
 * インク要素が再描画用に書き込まれるレンダーターゲット。
 */
public final class GLInkRenderTarget {
	private final float mDensity;

	private GLSprite mSprite;
	private GLFrameBufferAdapter mCanvasBuffer;

	private RectF mWorkRect = new RectF();
	/**
	 * Infinite left and top with negative-infinite right and bottom make RectF.isEmpty true until
	 * drawing sets an area.
	 */
	private RectF mDirtyRect = new RectF(
		Float.POSITIVE_INFINITY,
		Float.POSITIVE_INFINITY,
		Float.NEGATIVE_INFINITY,
		Float.NEGATIVE_INFINITY
	);

	private boolean mIsDrawing;
	private boolean mIsInvalidated;

	public GLInkRenderTarget(float density) {
		mDensity = density;
	}

	/**
	 * 描画対象としてアタッチしていたスプライトから切り離す。
	 */
	public void detachFromSprite() {
		mIsDrawing = false;
		// Only the buffer this target obtained is closed; the sprite is just forgotten.
		if (mCanvasBuffer != null) {
			mCanvasBuffer.close();
			mCanvasBuffer = null;
		}
		mSprite = null;
	}

	/**
	 * スプライトを描画対象としてアタッチする。
	 * 既に何らかのスプライトがアタッチされていた場合、一度切り離されたのち、
	 * あらためて与えられたスプライトがアタッチされる。
	 *
	 * @param sprite 描画対象にするスプライト。
	 */
	public void attachToSprite(GLSprite sprite) {
		detachFromSprite();
		mSprite = sprite;
		mCanvasBuffer = mSprite.obtainFrameBuffer();
		mIsDrawing = false;
		// A newly attached sprite is cleared on the next beginDraw.
		mIsInvalidated = true;
	}

	/**
	 * アタッチしているスプライトの再描画をリクエストする。
	 */
	public void invalidate() {
		mIsInvalidated = true;
	}

	public void beginDraw() {
		// A second call during an open pass does nothing; a sprite must be attached, since
		// mCanvasBuffer is used directly.
		if(mIsDrawing) {
			return;
		}
		mCanvasBuffer.beginDraw(mSprite);
		mIsDrawing = true;
		if(mIsInvalidated) {
			mSprite.clear(Color.TRANSPARENT);
			// After a clear the whole buffer must be copied.
			mDirtyRect.set(0, 0, getWidth(), getHeight());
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
		// Nothing is copied when no area was marked; the reset starts the next pass empty.
		if(!mDirtyRect.isEmpty()) {
			mCanvasBuffer.flip(mDirtyRect);
			mDirtyRect.set(
				Float.POSITIVE_INFINITY,
				Float.POSITIVE_INFINITY,
				Float.NEGATIVE_INFINITY,
				Float.NEGATIVE_INFINITY
			);
		}
	}

	/**
	 * このレンダーターゲットに線を描画する。
	 *
	 * @param stroke 描画したい線。
	 * @param backgroundColor 下地の背景色。
	 * @param translation 線・矩形などの移動・変形。
	 * @return 描画結果の値。
	 */
	public int drawStroke(
		GLInkStroke stroke,
		int backgroundColor,
		ScaleTranslation translation
	) {
		// The buffer's full area, mapped through the inverse translation into mWorkRect, gives the
		// clip bounds.
		translation.invert().transformRect(0, 0, getWidth(), getHeight(), mWorkRect);
		final float arcSize = GLInkMath.getConicArcSize(mDensity, mCanvasBuffer.getScaleY() * translation.scaleY);

		return mSprite.drawStroke(
			stroke, false, backgroundColor, arcSize,
			mWorkRect.left, mWorkRect.top, mWorkRect.right, mWorkRect.bottom,
			translation.scaleX, translation.scaleY, translation.translateX, translation.translateY,
			mDirtyRect);
	}

	public int getWidth() {
		return mCanvasBuffer == null ? 0 : mCanvasBuffer.getWidth();
	}

	public int getHeight() {
		return mCanvasBuffer == null ? 0 : mCanvasBuffer.getHeight();
	}

	public GLTexture getTexture() {
		return mCanvasBuffer == null ? null : mCanvasBuffer.getTexture();
	}

}
