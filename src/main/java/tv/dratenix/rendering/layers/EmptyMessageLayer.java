/*
 * Implements MessageLayer with no drawing and no messages. reset and invalidate only set or clear
 * the readied flag, nextFrame always returns false, and prepareFrame and drawFrame always return
 * true. Error and progress calls are ignored.
 */
package tv.dratenix.rendering.layers;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.io.IOException;

import tv.dratenix.utils.ScaleTranslation;

/**
 * 空のメッセージレイヤーです。
 */
public final class EmptyMessageLayer implements MessageLayer<CanvasProxy> {
	/**
	 * True between reset and invalidate; false before the first reset.
	 */
	private boolean mIsReadied;

	@Override
	public boolean isReadied() {
		return mIsReadied;
	}

	@Override
	public void invalidate() {
		mIsReadied = false;
	}

	@Override
	public void reset(long timestamp, CanvasProxy context) {
		mIsReadied = true;
	}

	@Override
	public void recycle() {
	}

	@Override
	public boolean nextFrame(long timestamp, CanvasProxy context, boolean isAbsolute) {
		return false;
	}

	@Override
	public boolean prepareFrame(long timestamp, CanvasProxy context, ScaleTranslation scale) {
		return true;
	}

	@Override
	public boolean drawFrame(long timestamp, CanvasProxy context, ScaleTranslation scale) {
		return true;
	}

	@Override
	public void endFrame() {
	}

	@Override
	public void saveStateTo(Bundle buffer) throws IOException {
	}

	@Override
	public void restoreStateFrom(Bundle buffer) throws IOException {
	}

	@Override
	public void setError(Throwable error) {
	}

	@Override
	public void setProgressMessage(double progress, @Nullable String message) {
	}

	@Override
	public void clearMessage() {
	}
}
