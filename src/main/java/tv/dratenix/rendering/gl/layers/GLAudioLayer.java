/*
 * Plays an audio-only media file while drawing a solid-colour rectangle of the given content size,
 * scaled and offset by a padding animation. The constructor opens a MediaEngine from the file and
 * wraps it in an AudioAttachablePlayer. onReset starts audio and marks the layer readied and
 * dirty. onInvalidate stops both players and clears readiness, while onRecycle closes them and
 * drops them. A dirty flag decides whether onNextFrame asks for a redraw: it is set when the
 * padding animation moves or the content colour changes, and cleared after drawing. Saved state is
 * delegated to the media engine.
 */
package tv.dratenix.rendering.gl.layers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import tv.dratenix.media.MediaEngine;
import tv.dratenix.media.MediaSettingsAdapter;
import tv.dratenix.rendering.audio.AudioAttachablePlayer;
import tv.dratenix.rendering.audio.AudioFileAdapter;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.layers.PlayController;
import tv.dratenix.rendering.layers.SolidColorLayerContent;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.utils.ScaleTranslation;

public class GLAudioLayer extends BaseLayer<GLSprite> {
	private final float mContentWidth;
	private final float mContentHeight;
	private final SolidColorLayerContent mContent;
	private MediaEngine mMediaEngine;
	private AudioAttachablePlayer mAudioAttachablePlayer;
	private final PaddingAnim mPaddingAnim;
	private boolean mIsReadied;
	private boolean mIsDirty;
	private int mCurrentColor;

	public GLAudioLayer(@Nullable String name, float contentWidth, float contentHeight, @NonNull SolidColorLayerContent content, @NonNull File mediaFile, @Nullable MediaSettingsAdapter mediaSettingsAdapter, @NonNull AudioFileAdapter audioFileAdapter, @NonNull PlayController playController) throws IOException {
		// Validation runs before the try block, so nothing has been opened that would need
		// releasing if it throws.
		LayerUtils.ensureContentSize(contentWidth, contentHeight);

		try {
			mContentWidth = contentWidth;
			mContentHeight = contentHeight;
			mContent = content;

			mMediaEngine = MediaEngine.fromFile(name, mediaFile, mediaSettingsAdapter, playController.getDisallowOutOfRangePlayback(), true);

			mPaddingAnim = new PaddingAnim();

			mAudioAttachablePlayer = new AudioAttachablePlayer(name, mMediaEngine, audioFileAdapter, playController);

		} catch (Exception ex) {
			// Whichever of the engine or player was already built is closed before the exception
			// propagates; onRecycle null-checks each field, so a partly built layer is handled.
			onRecycle();
			throw ex;
		}
	}

	@Override
	protected void onRecycle() {
		// The player was built around the engine, so it is closed first and the engine last.
		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.close();
			mAudioAttachablePlayer = null;
		}

		if (mMediaEngine != null) {
			mMediaEngine.close();
			mMediaEngine = null;
		}
	}

	@Override
	public boolean isReadied() {
		return mIsReadied;
	}

	@Override
	protected void onInvalidate() {
		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.stop();
		}

		if (mMediaEngine != null) {
			mMediaEngine.stop();
		}

		mIsReadied = false;
	}

	@Override
	protected void onReset(long frameTimeNanos, GLSprite sprite) {
		// The animation needs both the sprite size with its padding and the fixed content size to
		// fit the rectangle inside the padded area.
		mPaddingAnim.reset(sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding(), mContentWidth, mContentHeight);

		if (mMediaEngine != null) {
			try {
				mMediaEngine.startAudio();

			} catch (IOException ex) {
				// onReset does not declare IOException, so a failure to start audio is rethrown
				// unchecked.
				throw new RuntimeException(ex);
			}
		}

		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.start();
		}

		// Setting dirty here forces the first frame after a reset to draw even if nothing else
		// changed.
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
			// The player is also started on every frame, not only in onReset.
			mAudioAttachablePlayer.start();
		}

		if (mPaddingAnim.update(frameTimeNanos, sprite.getWidth(), sprite.getHeight(), sprite.getContentPadding(), mContentWidth, mContentHeight)) {
			mIsDirty = true;
		}

		// mCurrentColor holds the colour last drawn, so a change made to the content after drawing
		// marks the layer dirty.
		if (mCurrentColor != mContent.getColor()) {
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

		// Recording the drawn colour here is what lets onNextFrame detect later colour changes.
		mCurrentColor = mContent.getColor();
		sprite.drawRect(mCurrentColor, 0f, 0f, mContentWidth, mContentHeight, t.scaleX, t.scaleY, t.translateX, t.translateY);

		mIsDirty = false;
		return true;
	}

	@Override
	public void saveStateTo(Bundle out) throws IOException {
		// Both fields are null after onRecycle, so saving and restoring state then do nothing.
		if (mMediaEngine == null)
			return;

		mMediaEngine.saveStateTo(out);
	}

	@Override
	public void restoreStateFrom(Bundle in) throws IOException {
		if (mMediaEngine == null)
			return;

		mMediaEngine.restoreStateFrom(in);
	}
}
