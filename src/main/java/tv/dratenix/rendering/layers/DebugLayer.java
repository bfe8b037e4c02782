/*
 * Draws a frames-per-second text in the top-left corner with a FrameRateCounter. onReset builds
 * the counter and Paint and onInvalidate drops them again. An enabled flag, held in an
 * AtomicBoolean, decides on each frame whether the counter ticks and whether the text is drawn.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Paint;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.dratenix.rendering.utils.FrameRateCounter;
import tv.dratenix.utils.ScaleTranslation;

/**
 * レンダリング速度の計測レイヤです。
 */
public class DebugLayer extends BaseLayer<CanvasProxy> {
	private final int mTextColor, mSamplingNum;
	private final float mTextSize;
	private AtomicBoolean mIsEnabled;
	private float mTextOffsetV;
	private Paint mPaint;
	private FrameRateCounter mFrameRateCounter;
	private boolean mIsReadied;

	public DebugLayer(boolean isEnabled, float textSize, int textColor, int samplingNum) {
		mTextSize = textSize;
		mTextColor = textColor;
		mSamplingNum = samplingNum;
		mIsEnabled = new AtomicBoolean(isEnabled);
	}

	public DebugLayer(boolean isEnabled) {
		// Defaults: text size 100, opaque red (ARGB 0xffff0000) and a counter that samples 10
		// frames.
		this(isEnabled, 100.f, 0xffff0000, 10);
	}

	/**
	 * このレイヤーが有効化されているかを取得します。
	 * @return このレイヤーが有効化されている場合は true 、そうでない場合は false 。
	 */
	public boolean isEnabled() {
		return mIsEnabled.get();
	}

	/**
	 * このレイヤーが有効化されているかを設定します。
	 * @param isEnabled 有効化する場合は true 、有効化しない場合は false 。
	 */
	public void setEnabled(boolean isEnabled) {
		mIsEnabled.set(isEnabled);
	}

	/**
	 * コンテンツレイヤーが準備済みか否かを返します。
	 */
	@Override
	public boolean isReadied() {
		return mIsReadied;
	}

	@Override
	protected void onInvalidate() {
		mIsReadied = false;
		mFrameRateCounter = null;
		mPaint = null;
	}

	/**
	 * 計測と描画に使うリソースを準備します。
	 */
	@Override
	protected void onReset(long timestamp, CanvasProxy context) {
		mFrameRateCounter = new FrameRateCounter(mSamplingNum);
		mPaint = new Paint();
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(mTextColor);
		mPaint.setAntiAlias(true);
		// The ascent is negative, so its negation is the baseline offset that puts the top of the
		// text at y=0.
		mTextOffsetV = -mPaint.getFontMetrics().ascent;
		mIsReadied = true;
	}

	@Override
	protected boolean onNextFrame(long timestamp, CanvasProxy context, boolean isAbsolute) {
		// Ticks the counter only while enabled and returns the tick() result; when disabled it
		// returns false without ticking.
		return isEnabled() && mFrameRateCounter.tick();
	}

	@Override
	protected boolean onPrepareFrame(long timestamp, CanvasProxy context, ScaleTranslation scale) {
		return true;
	}

	@Override
	protected boolean onDrawFrame(long timestamp, CanvasProxy context, ScaleTranslation scale) {
		if (isEnabled()) {
			context.getCanvas().drawText(
					mFrameRateCounter.getFpsText(),
					0, mTextOffsetV, mPaint);
		}
		// Returns true even when disabled, so this layer never reports a failed draw.
		return true;
	}

	@Override
	protected void onEndFrame() {
	}
}
