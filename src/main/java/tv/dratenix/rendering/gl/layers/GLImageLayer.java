/*
 * Draws a bitmap as a GL texture, scaled and placed by a padding animation, and can also run a
 * timed player with attached audio. The timer and audio player are built only when a duration
 * adapter, an audio adapter and a play controller are all given; otherwise they stay null, and
 * state save and restore do nothing. The texture is created in onReset and closed in onInvalidate.
 * The players are stopped in onInvalidate but closed only in onRecycle. Redraws follow a dirty
 * flag, set on reset or when the padding animation changes and cleared after drawing.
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
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.layers.PlayController;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.BitmapAndOrientation;
import tv.dratenix.utils.ScaleTranslation;

public final class GLImageLayer extends BaseLayer<GLSprite> {
	private final BitmapAndOrientation mBitmapAndOrientation;
	private final boolean mAlphaBlending;
	private PaddingAnim mPaddingAnim;
	private GLTexture mTexture;
	private TimePlayer mTimePlayer;
	private AudioAttachablePlayer mAudioAttachablePlayer;
	private boolean mIsReadied;
	private boolean mIsDirty;

	public GLImageLayer(@Nullable String name, @NonNull BitmapAndOrientation bitmapAndOrientation, boolean alphaBlending) {
		this(name, bitmapAndOrientation, alphaBlending, null, null, null);
	}

	public GLImageLayer(@Nullable String name, @NonNull BitmapAndOrientation bitmapAndOrientation, boolean alphaBlending, @Nullable DurationAdapter durationAdapter, @Nullable AudioFileAdapter audioFileAdapter, @Nullable PlayController playController) {
		// Size validation runs before the try block, so it has nothing to release if it throws.
		LayerUtils.ensureContentSize(bitmapAndOrientation.getWidth(), bitmapAndOrientation.getHeight());

		try {
			mBitmapAndOrientation = bitmapAndOrientation;
			mAlphaBlending = alphaBlending;
			mPaddingAnim = new PaddingAnim();

			// If any of the three is null, the layer is a plain still image with no timing or
			// audio.
			if ((durationAdapter != null) && (audioFileAdapter != null) && (playController != null)) {
				mTimePlayer = new TimePlayer(name, durationAdapter);
				mAudioAttachablePlayer = new AudioAttachablePlayer(name, mTimePlayer, audioFileAdapter, playController);
			}

		} catch (IOException ex) {
			// The constructor declares no checked exceptions, so an IOException from building the
			// players is wrapped after cleanup; the next catch rethrows unchecked exceptions
			// unchanged.
			onRecycle();
			throw new RuntimeException(ex);

		} catch (Exception ex) {
			onRecycle();
			throw ex;
		}
	}

	@Override
	protected void onRecycle() {
		// The audio player wraps the time player, so it is closed first.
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

		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.stop();
		}

		if (mTimePlayer != null) {
			mTimePlayer.stop();
		}

		if (mTexture != null) {
			mTexture.close();
			mTexture = null;
		}
	}

	@Override
	protected void onReset(long frameTimeNanos, GLSprite sprite) {
		if (mTexture != null) {
			// A texture still present means onInvalidate did not run since the previous onReset;
			// it is only logged before the field is replaced.
			LoiLog.w("Unexpected.");
		}
		mTexture = sprite.createTexture(mBitmapAndOrientation);
		// The padding animation is sized from the texture created just above, so the texture must
		// exist first.
		mPaddingAnim.reset(sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding(), mTexture.getWidth(), mTexture.getHeight());

		if (mTimePlayer != null) {
			mTimePlayer.start();
		}
		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.start();
		}

		mIsDirty = true;
		mIsReadied = true;
	}

	@Override
	protected void onEndFrame() {
		// Ignored.
	}

	@Override
	protected boolean onNextFrame(long frameTimeNanos, GLSprite sprite, boolean skipDirtyCheck) {
		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.start();
		}

		// mTexture is read without a null check, so this relies on onReset having run since the
		// last onInvalidate.
		if (mPaddingAnim.update(frameTimeNanos, sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding(), mTexture.getWidth(), mTexture.getHeight())) {
			mIsDirty = true;
		}

		return mIsDirty;
	}

	@Override
	protected boolean onPrepareFrame(long frameTimeNanos, GLSprite sprite, ScaleTranslation transform) {
		return true;  // Ignored.
	}

	@Override
	protected boolean onDrawFrame(long frameTimeNanos, GLSprite sprite, ScaleTranslation parentTransform) {
		final ScaleTranslation t = mPaddingAnim.getTransform(frameTimeNanos, parentTransform);
		// Alpha blending is fixed at construction and applied on every draw.
		sprite.drawTexture(mTexture, t.scaleX, t.scaleY, t.translateX, t.translateY, mAlphaBlending);

		mIsDirty = false;
		return true;
	}

	@Override
	public void saveStateTo(Bundle out) throws IOException {
		// Without a duration adapter, audio adapter and play controller there is no timer, so
		// there is no playback state to save.
		if (mTimePlayer == null)
			return;

		mTimePlayer.saveStateTo(out);
	}

	@Override
	public void restoreStateFrom(Bundle in) throws IOException {
		if (mTimePlayer == null)
			return;

		mTimePlayer.restoreStateFrom(in);
	}
}
