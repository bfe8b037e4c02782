/*
 * Holds either a Canvas locked from a Surface or one set directly, with a fixed width and height
 * and named offscreen bitmaps of that same size. lockCanvas must be paired with unlockCanvas,
 * which posts the frame and clears the state. The drawing calls go straight to the current Canvas,
 * so a Canvas has to be set before they are used. Clipping is tracked through the save count taken
 * before the first clip, so clearClipRect can pop back to it; close recycles and drops the
 * offscreen bitmaps.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.Surface;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import tv.dratenix.support.LoiLog;

/**
 * Androidのオフスクリーン描画API(Canvas)及び共有オフスクリーン画像をカプセル化するクラスです。
 * またサイズ情報等も含みます。
 *
 */
public class CanvasHolder implements CanvasProxy, Closeable {
	/**
	 * Each bitmap is ARGB_8888 at the holder's width and height; when an id appears twice, the map
	 * keeps only the last bitmap made for it.
	 */
	private final Map<String, Bitmap> mSharedOffscreens = new HashMap<>();
	private final int mWidth, mHeight;
	private final Rect mContentPadding;
	private Canvas mCanvas;
	private Surface mSurface;
	/**
	 * Save count taken just before the active clip, or -1 when no clip is active.
	 */
	private int mClipSaveCount = -1;

	/**
	 * @param sharedOffscreenIds 共有オフスクリーンの識別子
	 */
	public CanvasHolder(int width, int height, Iterable<String> sharedOffscreenIds) {
		mWidth = width;
		mHeight = height;
		mContentPadding = new Rect();
		if (sharedOffscreenIds != null) {
			for (String id : sharedOffscreenIds) {
				final Bitmap offscreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mSharedOffscreens.put(id, offscreen);
			}
		}
	}

	/**
	 * Surfaceからオフスクリーン描画APIを取得します。
	 */
	public boolean lockCanvas(Surface surface) {
		// A second lock before unlockCanvas throws, so each lock must be matched by an unlock.
		if (mCanvas != null || mSurface != null) {
			throw new UnsupportedOperationException();
		}

		mCanvas = surface.lockCanvas(null);
		// On a null Canvas mSurface stays null, so a later unlockCanvas posts nothing.
		if (mCanvas == null) {
			return false;
		}

		mSurface = surface;
		return true;
	}

	/**
	 * The fields are cleared in finally, so the holder can be locked again even after posting
	 * fails with IllegalArgumentException.
	 */
	public void unlockCanvas() {
		try {
			if (mSurface != null && mCanvas != null) {
				mSurface.unlockCanvasAndPost(mCanvas);
			}
		} catch (IllegalArgumentException e) {
			LoiLog.w("Failed to unlock canvas and post.", e);
		} finally {
			mSurface = null;
			mCanvas = null;
			mClipSaveCount = -1;
		}
	}

	/**
	 * 識別子とオフスクリーン画像とのマップです。
	 */
	@Override
	public Map<String, Bitmap> getSharedOffscreens() {
		return mSharedOffscreens;
	}

	@Override
	public void trim() {
		// not implemented.
	}

	@Override
	public boolean isCropToContentPadding() {
		return false;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public Rect getContentPadding() {
		return mContentPadding;
	}

	@Override
	public int saveState() {
		return mCanvas.save();
	}

	@Override
	public void restoreState(int state) {
		mCanvas.restoreToCount(state);
		// A restore at or below the clip's save also drops that clip.
		if (state <= mClipSaveCount) {
			mClipSaveCount = -1;
		}
	}

	@Override
	public void setClipRect(float left, float top, float right, float bottom) {
		// Only the first clip saves the Canvas state; later clips intersect with it inside that
		// same saved state until clearClipRect or a restore drops it.
		if (mClipSaveCount < 0) {
			mClipSaveCount = mCanvas.save();
		}
		mCanvas.clipRect(left, top, right, bottom);
	}

	@Override
	public void clearClipRect() {
		if (mClipSaveCount >= 0) {
			// The matrix is copied and set again afterwards because restoreToCount also undoes any
			// transform applied after the clip's save.
			final Matrix matrix = new Matrix();
			mCanvas.getMatrix(matrix);
			mCanvas.restoreToCount(mClipSaveCount);
			mClipSaveCount = -1;
			mCanvas.setMatrix(matrix);
		}
	}

	@Override
	public void transform(float scaleX, float scaleY, float transformX, float transformY) {
		// Translate is applied first and scale second, so a point maps to point times scale plus
		// translation; for example, scale 2 with translate 10 sends x=5 to 20.
		mCanvas.translate(transformX, transformY);
		mCanvas.scale(scaleX, scaleY);
	}

	@Override
	public void resetTransform() {
		mCanvas.setMatrix(new Matrix());
	}

	@Override
	public Canvas getCanvas() {
		return mCanvas;
	}

	/**
	 * Clears clip tracking, because a save count from the previous Canvas has no meaning on the
	 * new one.
	 */
	public void setCanvas(Canvas canvas) {
		mCanvas = canvas;
		mClipSaveCount = -1;
	}

	@Override
	public void close() {
		for (Bitmap bitmap : mSharedOffscreens.values()) {
			bitmap.recycle();
		}
		mSharedOffscreens.clear();
	}
}
