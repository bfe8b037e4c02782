/*
 * Plays a video file into an external OES texture made by a GLSprite and draws it each frame,
 * scaled by an animated padding transform, while a separate player handles the audio. The
 * constructor opens the media engine and audio player. onReset creates the texture and Surface,
 * starts playback and marks the layer readied, and onInvalidate stops playback and frees them.
 * onRecycle closes the player and engine. onNextFrame asks for a redraw when the padding moved or
 * a new frame arrived, and onDrawFrame clears that request.
 */
package tv.dratenix.rendering.gl.layers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

import tv.dratenix.media.MediaEngine;
import tv.dratenix.media.MediaSettingsAdapter;
import tv.dratenix.rendering.audio.AudioAttachablePlayer;
import tv.dratenix.rendering.audio.AudioFileAdapter;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.GLTextureExternalOes;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.layers.PlayController;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.utils.ScaleTranslation;

/**
 * Texture動画レイヤー
 */
public class GLVideoLayer extends BaseLayer<GLSprite> {

	private GLTextureExternalOes mTexture;
	private MediaEngine mMediaEngine;
	private AudioAttachablePlayer mAudioAttachablePlayer;

	private final PaddingAnim mPaddingAnim;

	private Surface mSurface;
	/**
	 * True from onReset until the next draw, and set again by a padding change or a new texture
	 * frame.
	 */
	private boolean mIsDirty;
	/**
	 * True between onReset and onInvalidate.
	 */
	private boolean mIsReadied;

	public GLVideoLayer(@Nullable String lockKey, @NonNull File file, @Nullable MediaSettingsAdapter mediaSettingsAdapter,
						@NonNull AudioFileAdapter audioFileAdapter, @NonNull PlayController playController) throws IOException {
		try {
			mMediaEngine = MediaEngine.fromFile(lockKey, file, mediaSettingsAdapter,
					playController.getDisallowOutOfRangePlayback(), false);
			// If this throws, the catch below still closes the engine opened on the previous line.
			LayerUtils.ensureContentSize(mMediaEngine.getVideoWidth(), mMediaEngine.getVideoHeight());

			// パディングアニメーション
			mPaddingAnim = new PaddingAnim();

			// オーディオ用プレイヤー
			mAudioAttachablePlayer = new AudioAttachablePlayer(lockKey, mMediaEngine, audioFileAdapter, playController);

		} catch (Exception e) {
			// The null checks in onRecycle let it clean up a half-built layer; the original
			// exception is then rethrown to the caller.
			onRecycle();
			throw e;
		}
	}

	@Override
	protected void onRecycle() {

		// Closed in reverse order of creation, player before the engine it was built on.
		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.close();
			mAudioAttachablePlayer = null;
		}

		// エンジン使用停止
		if (mMediaEngine != null) {
			mMediaEngine.close();
			mMediaEngine = null;
		}
	}

	@Override
	protected void onInvalidate() {

		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.stop();
		}

		if (mMediaEngine != null) {
			mMediaEngine.stop();
		}

		// The Surface wraps the texture's SurfaceTexture, so it is released before the texture is
		// closed.
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}

		if (mTexture != null) {
			mTexture.close();
			mTexture = null;
		}

		mIsReadied = false;
	}

	@Override
	protected void onReset(long timestamp, GLSprite renderObject) {

		// テクスチャおよびサーフェイス生成
		mTexture = renderObject.createTextureExternalOes(mMediaEngine.getVideoWidth(),
				mMediaEngine.getVideoHeight(), mMediaEngine.getVideoSurfaceRotation());
		mPaddingAnim.reset(renderObject.getWidth(), renderObject.getHeight(),
				renderObject.getContentPadding(), mTexture.getWidth(), mTexture.getHeight());
		// Decoded video frames are written through this Surface into the OES texture.
		mSurface = new Surface(mTexture.getSurfaceTexture());

		// 再生開始
		if (mMediaEngine != null) {
			try {
				mMediaEngine.startVideo(mSurface);

			} catch (IOException e) {
				// onReset cannot throw IOException, so a failed start is wrapped unchecked.
				throw new RuntimeException(e);
			}
		}

		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.start();
		}

		// Forces the first frame after a reset to be drawn.
		mIsDirty = true;
		mIsReadied = true;
	}

	@Override
	protected boolean onNextFrame(long timestamp, GLSprite renderObject, boolean isGoingToBeDisplayed) {

		if (mAudioAttachablePlayer != null) {
			mAudioAttachablePlayer.start();
		}

		// パディングアニメーション更新
		if (mPaddingAnim.update(timestamp,
				renderObject.getWidth(), renderObject.getHeight(), renderObject.getContentPadding(),
				mTexture.getWidth(), mTexture.getHeight())) {
			mIsDirty = true;
		}

		// テクスチャ更新
		if (mTexture.isDirty()) {
			mIsDirty = true;
		}
		// Stays true until onDrawFrame has run.
		return mIsDirty;
	}

	@Override
	protected boolean onPrepareFrame(long timestamp, GLSprite renderObject, ScaleTranslation zoom) {
		// Drawing is skipped until the texture holds a frame.
		return mTexture.isAvailable();
	}

	@Override
	protected void onEndFrame() {
	}

	@Override
	protected boolean onDrawFrame(long timestamp, GLSprite renderObject, ScaleTranslation zoom) {

		// アニメ分のパディングを加える
		ScaleTranslation animZoom = mPaddingAnim.getTransform(timestamp, zoom);

		renderObject.drawTextureExternalOes(mTexture,
				animZoom.scaleX, animZoom.scaleY,
				animZoom.translateX, animZoom.translateY,
				false);
		mIsDirty = false;
		return true;
	}

	@Override
	public boolean isReadied() {
		return mIsReadied;
	}

	@Override
	public void saveStateTo(Bundle bundle) throws IOException {
		// After onRecycle the engine is null, so save and restore do nothing.
		if (mMediaEngine == null) {
			return;
		}
		mMediaEngine.saveStateTo(bundle);
	}

	@Override
	public void restoreStateFrom(Bundle bundle) throws IOException {
		if (mMediaEngine == null) {
			return;
		}
		mMediaEngine.restoreStateFrom(bundle);
	}
}
