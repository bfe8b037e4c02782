/*
 * Fills the part of the sprite outside its client rectangle, the sprite area minus its content
 * padding, with one colour, using the stencil buffer as a mask. ClientRect follows the padding
 * frame by frame. onNextFrame reports its dirty flag, and onPrepareFrame decides whether any
 * border is visible. onDrawFrame draws the border and clears the flag.
 */
package tv.dratenix.rendering.gl.layers;

import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.ColorInt;

import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.utils.ClientRect;
import tv.dratenix.utils.ScaleTranslation;

public final class GLContentPaddingFillLayer extends BaseLayer<GLSprite> {
	private final ClientRect mClientRect;
	private int mFillColor;
	private boolean mFilling;

	public GLContentPaddingFillLayer(@ColorInt int fillColor) {
		mFillColor = fillColor;
		mClientRect = new ClientRect();
	}

	@Override
	protected void onInvalidate() {
		// Ignored.
	}

	@Override
	protected void onReset(long frameTimeNanos, GLSprite sprite) {
		mClientRect.reset(sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding());
	}

	@Override
	protected void onEndFrame() {
		// Ignored.
	}

	@Override
	protected boolean onNextFrame(long frameTimeNanos, GLSprite sprite, boolean skipDirtyCheck) {
		mClientRect.next(frameTimeNanos, sprite.getContentPadding());
		return mClientRect.isDirty();
	}

	@Override
	protected boolean onPrepareFrame(long frameTimeNanos, GLSprite sprite, ScaleTranslation transform) {
		mClientRect.update(frameTimeNanos);

		final Rect clientRect = mClientRect.getRect();
		// Nothing is filled when the colour is fully transparent or the client rect touches every
		// edge; for a 1920x1080 sprite, a rect of (0,0,1920,1080) fills nothing, while
		// (0,60,1920,1020) fills 60-pixel bands at the top and bottom.
		mFilling = (mFillColor != Color.TRANSPARENT) && ((clientRect.left > 0) || (clientRect.top > 0) || (clientRect.right < sprite.getWidth()) || (clientRect.bottom < sprite.getHeight()));
		return true;
	}

	@Override
	protected boolean onDrawFrame(long frameTimeNanos, GLSprite sprite, ScaleTranslation parentTransform) {
		if (mFilling) {
			sprite.enableStencilTest();
			try {
				sprite.beginDrawStencil();
				try {
					sprite.clearStencil();
					sprite.setStencilFuncAlwaysNotZero();

					final Rect clientRect = mClientRect.getRect();
					// The client rect is written into the cleared stencil, so only pixels outside
					// it keep a stencil value of zero.
					sprite.drawRect(-1, clientRect.left, clientRect.top, clientRect.right, clientRect.bottom);
				} finally {
					sprite.endDrawStencil();
				}
				// With the test passing only where the stencil is zero, the full-sprite rect lands
				// on the padding bands alone.
				sprite.setStencilFuncEqualZero();
				sprite.drawRect(mFillColor, 0, 0, sprite.getWidth(), sprite.getHeight());
			} finally {
				// The stencil test is turned off even if drawing throws, so later drawing is not
				// left masked.
				sprite.disableStencilTest();
			}
		}

		// The dirty flag is cleared even when no fill was needed, so an unchanged rect does not
		// request redraws.
		mClientRect.clearDirty();
		return true;
	}

	@Override
	public boolean isReadied() {
		return true;
	}
}
