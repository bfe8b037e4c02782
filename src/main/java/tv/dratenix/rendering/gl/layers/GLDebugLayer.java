/*
 * Shows a frames-per-second text from a FrameRateCounter in a one-line offscreen surface drawn
 * onto the sprite. The enabled flag is an AtomicBoolean, so a change made by setEnabled on another
 * thread is seen by the frame methods. onReset builds the counter and paint, and creates the
 * offscreen only if enabled. onPrepareFrame creates the offscreen again after re-enabling and
 * redraws the text when dirty. onNextFrame closes the offscreen while disabled, and onInvalidate
 * releases it together with the paint and counter.
 */
package tv.dratenix.rendering.gl.layers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.dratenix.rendering.gl.core.GLOffscreen;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.utils.FrameRateCounter;
import tv.dratenix.utils.ScaleTranslation;

public class GLDebugLayer extends BaseLayer<GLSprite> {
	private final float mTextSize;
	private final int mTextColor;
	private final int mSamplingNum;
	private GLOffscreen mOffscreen;
	private Paint mPaint;
	private Paint.FontMetrics mFontMetrics;
	private FrameRateCounter mFrameRateCounter;
	private AtomicBoolean mIsEnabled;
	private boolean mIsReadied;
	private boolean mIsDirty;

	public GLDebugLayer(boolean enabled) {
		this(enabled, DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR, DEFAULT_SAMPLING_NUM);
	}

	public GLDebugLayer(boolean enabled, float textSize, int textColor, int samplingNum) {
		mTextSize = textSize;
		mTextColor = textColor;
		mSamplingNum = samplingNum;
		mIsEnabled = new AtomicBoolean(enabled);
	}

	public boolean isEnabled() {
		return mIsEnabled.get();
	}

	public void setEnabled(boolean enabled) {
		mIsEnabled.set(enabled);
	}

	@Override
	public boolean isReadied() {
		return mIsReadied;
	}

	private void closeOffscreen() {
		if (mOffscreen != null) {
			mOffscreen.close();
			mOffscreen = null;
		}
	}

	private GLOffscreen createOffscreen(GLSprite sprite) {
		final int width = sprite.getWidth();
		// The height fits one line of text: with a font spacing of 117.2, round(117.7) gives 118.
		final int height = Math.round(mPaint.getFontSpacing() + 0.5F);
		return sprite.createOffscreen(width, height);
	}

	private GLOffscreen prepareOffscreen(GLSprite sprite) {
		if (mOffscreen != null) {
			return mOffscreen;

		} else {
			mOffscreen = createOffscreen(sprite);
			// A new surface holds no text, so it must be drawn before use.
			mIsDirty = true;
			return mOffscreen;
		}
	}

	@Override
	protected void onInvalidate() {
		closeOffscreen();

		mFrameRateCounter = null;
		mPaint = null;

		mIsReadied = false;
	}

	@Override
	protected void onReset(long frameTimeNanos, GLSprite sprite) {
		mFrameRateCounter = new FrameRateCounter(mSamplingNum);
		mPaint = new Paint();
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(mTextColor);
		mPaint.setAntiAlias(true);
		mFontMetrics = mPaint.getFontMetrics();

		closeOffscreen();
		if (isEnabled()) {
			mOffscreen = createOffscreen(sprite);
			mIsDirty = true;
		}

		mIsReadied = true;
	}

	@Override
	protected void onEndFrame() {
		// Ignored.
	}

	@Override
	protected boolean onNextFrame(long frameTimeNanos, GLSprite sprite, boolean skipDirtyCheck) {
		// The counter ticks even while disabled, so a pending text change keeps the layer dirty
		// and is drawn once it is re-enabled.
		if (mFrameRateCounter.tick()) {
			mIsDirty = true;
		}
		if (!isEnabled()) {
			closeOffscreen();
			return false;
		}
		return mIsDirty;
	}

	@Override
	protected boolean onPrepareFrame(long frameTimeNanos, GLSprite sprite, ScaleTranslation transform) {
		if (!isEnabled())
			return true;  // Ignored.
		if (!mIsDirty)
			return true;

		final GLOffscreen offscreen = prepareOffscreen(sprite);

		// The CLEAR mode erases the previous text to full transparency. Using -top as the baseline
		// places the tallest glyphs at y = 0, since top is negative above the baseline.
		offscreen.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		offscreen.getCanvas().drawText(mFrameRateCounter.getFpsText(), 0, -mFontMetrics.top, mPaint);
		offscreen.flip();

		mIsDirty = false;
		return true;
	}

	@Override
	protected boolean onDrawFrame(long frameTimeNanos, GLSprite sprite, ScaleTranslation parentTransform) {
		if (!isEnabled())
			return true;  // Ignored.
		// The offscreen can be missing if the layer is enabled between onNextFrame and this call,
		// before onPrepareFrame has created it.
		if (mOffscreen == null)
			return true;  // Ignored.

		sprite.drawOffscreen(mOffscreen, true);
		return true;
	}

	/**
	 * The defaults are 100-unit text in opaque red, with the counter averaging over 10 samples.
	 */
	private static final float DEFAULT_TEXT_SIZE = 100;
	private static final int DEFAULT_TEXT_COLOR = 0xFFFF0000;
	private static final int DEFAULT_SAMPLING_NUM = 10;
}
