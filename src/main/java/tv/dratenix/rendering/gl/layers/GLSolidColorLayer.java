/*
 * Draws one solid-color rectangle of fixed content size. It redraws only when the padding
 * animation moves or the content's color differs from the color last drawn. A time player and an
 * audio player attached to it run alongside the drawing. The constructor creates both players,
 * onReset starts them, onInvalidate stops them and onRecycle closes them. Saved and restored state
 * goes only through the time player, so after recycling both calls do nothing.
 */
package tv.dratenix.rendering.gl.layers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import tv.dratenix.media.DurationAdapter;
import tv.dratenix.media.TimePlayer;
import tv.dratenix.rendering.audio.AudioAttachablePlayer;
import tv.dratenix.rendering.audio.AudioFileAdapter;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.layers.PlayController;
import tv.dratenix.rendering.layers.SolidColorLayerContent;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.utils.ScaleTranslation;

public class GLSolidColorLayer extends BaseLayer<GLSprite> {

	private final float mContentWidth;
	private final float mContentHeight;

	private final SolidColorLayerContent mContent;
	private final PaddingAnim mPaddingAnim;

	private TimePlayer mTimePlayer;
	private AudioAttachablePlayer mAudioAttachablePlayer;

	private boolean mIsDirty;
	private boolean mIsReadied;
	private int mCurrentColor;


	public GLSolidColorLayer(@Nullable String layerName, float contentWidth, float contentHeight,
			@NonNull SolidColorLayerContent content, @NonNull DurationAdapter durationAdapter,
			@NonNull AudioFileAdapter audioFileAdapter, @NonNull PlayController playController)
			throws IOException
	{
		// Validates the size before any field is assigned, so a rejected size throws before either
		// player exists.
		LayerUtils.ensureContentSize(contentWidth, contentHeight);

		try {
			mContentWidth = contentWidth;
			mContentHeight = contentHeight;

			mContent = content;
			mPaddingAnim = new PaddingAnim();

			mTimePlayer = new TimePlayer(layerName, durationAdapter);
			mAudioAttachablePlayer = new AudioAttachablePlayer(layerName, mTimePlayer, audioFileAdapter, playController);
		} catch (Exception e) {
			// If either player constructor throws, onRecycle closes whichever player was already
			// built, because its null checks skip the one that was not. The exception is then
			// rethrown to the caller.
			onRecycle();

			throw e;
		}
	}

	@Override
	protected void onRecycle() {
		// Audio is closed before the time player, since the audio player was constructed with a
		// reference to the time player.
		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.close();
			mAudioAttachablePlayer = null;
		}

		if (mTimePlayer != null) {
			mTimePlayer.close();
			mTimePlayer = null;
		}
	}

	@Override
	public boolean isReadied() {
		return mIsReadied;
	}

	@Override
	protected void onInvalidate() {
		mIsReadied = false;

		// Both players may already be null here if the layer was recycled, hence the checks.
		if (mAudioAttachablePlayer != null)
			mAudioAttachablePlayer.stop();

		if (mTimePlayer != null)
			mTimePlayer.stop();
	}

	@Override
	protected void onReset(long currentTimeMillis, GLSprite glSprite) {
		// Recomputes the padding animation from the sprite's current size and padding before the
		// first frame uses its transform.
		mPaddingAnim.reset(glSprite.getWidth(), glSprite.getHeight(), glSprite.getContentPadding(),
				mContentWidth, mContentHeight);

		if (mTimePlayer != null)
			mTimePlayer.start();

		if (mAudioAttachablePlayer != null)
			mAudioAttachablePlayer.start();

		// Forces the first frame after a reset to draw regardless of color.
		mIsDirty = true;
		mIsReadied = true;
	}

	@Override
	protected boolean onNextFrame(long currentTimeMillis, GLSprite glSprite, boolean isActive) {
		if (mAudioAttachablePlayer != null)
			mAudioAttachablePlayer.start();

		if (mPaddingAnim.update(currentTimeMillis, glSprite.getWidth(), glSprite.getHeight(),
				glSprite.getContentPadding(), mContentWidth, mContentHeight))
			mIsDirty = true;

		// Once a redraw is already pending, the color comparison is skipped.
		if (mIsDirty)
			return true;

		// Compares against the color recorded by the last onDrawFrame, so a content change from
		// one color to another marks the layer dirty on the next frame.
		if (mCurrentColor != mContent.getColor())
			mIsDirty = true;

		return mIsDirty;
	}

	@Override
	protected boolean onPrepareFrame(long currentTimeMillis, GLSprite glSprite, ScaleTranslation layerTransform) {
		return true;
	}

	@Override
	protected boolean onDrawFrame(long currentTimeMillis, GLSprite glSprite, ScaleTranslation layerTransform) {
		final ScaleTranslation transform = mPaddingAnim.getTransform(currentTimeMillis, layerTransform);
		// The color is read once and stored, so the next onNextFrame compares against what was
		// actually drawn rather than a later value.
		mCurrentColor = mContent.getColor();

		glSprite.drawRect(mCurrentColor, 0, 0, mContentWidth, mContentHeight,
				transform.scaleX, transform.scaleY, transform.translateX, transform.translateY);

		// Cleared only after drawing, so a frame that never reaches here keeps requesting a
		// redraw.
		mIsDirty = false;

		return true;
	}

	@Override
	protected void onEndFrame() {
	}

	@Override
	public void saveStateTo(Bundle destState) throws IOException {
		// After onRecycle the time player is null and no state is saved or restored.
		if (mTimePlayer == null)
			return;

		mTimePlayer.saveStateTo(destState);
	}

	@Override
	public void restoreStateFrom(Bundle srcState) throws IOException {
		if (mTimePlayer == null)
			return;

		mTimePlayer.restoreStateFrom(srcState);
	}
}
