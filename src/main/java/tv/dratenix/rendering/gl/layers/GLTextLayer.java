/*
 * Renders word-wrapped text from a TextLayerContent into offscreen canvases and composites them
 * through a GLSprite, with an optional background rectangle behind the text bounds. Two caches are
 * kept. The fit offscreen holds the text at the unpadded client size and is drawn scaled. The zoom
 * offscreen holds the text rendered at the exact screen transform when the layer is magnified and
 * stable. onReset allocates the offscreens and transforms, and onNextFrame marks caches dirty when
 * the content generation or the animation changes. onPrepareFrame re-renders the cache that
 * applies, onDrawFrame chooses which cache to draw, and onInvalidate frees the offscreens so the
 * next onReset rebuilds them.
 */
package tv.dratenix.rendering.gl.layers;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import java.text.BreakIterator;

import tv.dratenix.rendering.gl.core.GLOffscreen;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.layers.BaseUILayer;
import tv.dratenix.rendering.layers.TextLayerContent;
import tv.dratenix.rendering.layers.TextRenderer;
import tv.dratenix.rendering.utils.AnimationState;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.ScaleTranslation;

public class GLTextLayer extends BaseUILayer<GLSprite> {

	/**
	 * Size of the content coordinate space; text is laid out in these units whichever offscreen it
	 * is drawn into.
	 */
	private final PointF mCanvasSize;

	private final TextLayerContent mContent;
	private final int mBackgroundColor;
	/**
	 * Filled by TextRenderer.drawText with the text bounds in content coordinates, then reused by
	 * onDrawFrame for the background rectangle.
	 */
	private final RectF mBackgroundRect;
	private final Paint mPaint;

	private final AnimationState mAnimationState;
	private final PaddingAnim mPaddingAnim;

	private boolean mIsDirty;
	private boolean mIsReadied;

	private String mText;
	/**
	 * Content generation that mText was read at, so the text is fetched again only after the
	 * content changes.
	 */
	private int mTextGeneration;
	private BreakIterator mWordBreakIterator;

	private GLOffscreen mFitOffscreen;
	private ScaleTranslation mFitToContentTransform;
	private ScaleTranslation mContentToFitTransform;
	private ScaleTranslation mScreenTransform;
	private boolean mIsFitDirty;
	/**
	 * Content generation last rendered into the fit offscreen; it is compared with mZoomGeneration
	 * to detect a stale zoom cache.
	 */
	private int mFitGeneration;

	private GLOffscreen mZoomOffscreen;
	private ScaleTranslation mZoomTransform;
	private boolean mIsZoomDirty;
	private int mZoomGeneration;


	public GLTextLayer(@NonNull PointF canvasSize, @NonNull TextLayerContent content,
			int backgroundColor)
	{
		// Rejects an invalid canvas size at construction.
		LayerUtils.ensureContentSize(canvasSize.x, canvasSize.y);

		mCanvasSize = canvasSize;

		mContent = content;
		mBackgroundColor = backgroundColor;
		mBackgroundRect = new RectF();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		mAnimationState = new AnimationState();
		mPaddingAnim = new PaddingAnim();

	}

	@Override
	public boolean isReadied() {
		return mIsReadied;
	}

	@Override
	protected void onInvalidate() {
		mIsReadied = false;
		mIsDirty = true;

		// Clearing these transforms and the text matters: onPrepareFrame treats a null
		// mScreenTransform as a first frame, and a null mText forces a fresh read.
		mFitToContentTransform = null;
		mContentToFitTransform = null;
		mScreenTransform = null;
		mWordBreakIterator = null;
		mText = null;

		mIsFitDirty = true;
		if (mFitOffscreen != null) {
			mFitOffscreen.close();
			mFitOffscreen = null;
		}

		mIsZoomDirty = true;
		mZoomTransform = null;
		if (mZoomOffscreen != null) {
			mZoomOffscreen.close();
			mZoomOffscreen = null;
		}
	}

	@Override
	protected void onReset(long currentTimeMillis, GLSprite glSprite) {
		mPaddingAnim.reset(glSprite.getWidth(), glSprite.getHeight(), glSprite.getContentPadding(),
				mCanvasSize.x, mCanvasSize.y);

		// The fit offscreen matches the client rect without padding, rounded to whole pixels and
		// never below one; for example, a width of 0.4 becomes 1.
		mFitOffscreen = glSprite.createOffscreen(
				Math.max(1, Math.round(mPaddingAnim.getNoPaddingClientRect().width())),
				Math.max(1, Math.round(mPaddingAnim.getNoPaddingClientRect().height())));
		// Maps fit-offscreen pixels to content units, and mContentToFitTransform below is its
		// reciprocal. For example, a canvas 1000 wide on a 500-pixel offscreen gives scaleX 2 here
		// and 0.5 there.
		mFitToContentTransform = new ScaleTranslation(mCanvasSize.x / mFitOffscreen.getWidth(),
				mCanvasSize.y / mFitOffscreen.getHeight(), 0, 0);
		mContentToFitTransform = new ScaleTranslation(mFitOffscreen.getWidth() / mCanvasSize.x,
				mFitOffscreen.getHeight() / mCanvasSize.y, 0, 0);

		// When the cached transform matches, onDrawFrame draws this offscreen with no transform.
		mZoomOffscreen = glSprite.obtainOffscreen();

		mIsDirty = true;
		mIsFitDirty = true;
		mIsZoomDirty = true;
		// Recreated because onInvalidate nulled it, and onPrepareFrame calls setText on it.
		mWordBreakIterator = BreakIterator.getWordInstance();

		mAnimationState.reset();

		mIsReadied = true;
	}

	@Override
	protected boolean onNextFrame(long currentTimeMillis, GLSprite glSprite, boolean isActive) {
		if (mPaddingAnim.update(currentTimeMillis, glSprite.getWidth(), glSprite.getHeight(),
				glSprite.getContentPadding(), mCanvasSize.x, mCanvasSize.y))
			mIsDirty = true;

		if (mAnimationState.isAnimating())
			mIsDirty = true;

		final int contentGeneration = mContent.getGeneration();

		// Only a clean cache is compared with the content generation; a cache already dirty will
		// be rendered at the current generation anyway.
		if (!mIsFitDirty && mFitGeneration != contentGeneration) {
			mIsFitDirty = true;
			mIsDirty = true;
		}

		if (!mIsZoomDirty && mZoomGeneration != contentGeneration) {
			mIsZoomDirty = true;
			mIsDirty = true;
		}

		return mIsDirty;
	}

	@Override
	protected boolean onPrepareFrame(long currentTimeMillis, GLSprite glSprite, ScaleTranslation layerTransform) {
		// On the first frame after a reset there is no previous transform, so the animation state
		// is left alone. Afterwards, any change in the layer transform counts as animation, and an
		// unchanged transform lets it stop.
		if (mScreenTransform != null) {
			if (!layerTransform.equals(mScreenTransform))
				mAnimationState.setAnimation();
			else
				mAnimationState.tryStopAnimation();
		}
		mScreenTransform = layerTransform;

		final int contentGeneration = mContent.getGeneration();
		// The text is re-read when missing or when the content generation moved. A null text is
		// not passed to the iterator, and hasText below stays false.
		if (mText == null || contentGeneration != mTextGeneration) {
			mText = mContent.getText();
			if (mText != null)
				mWordBreakIterator.setText(mText);
		}
		mTextGeneration = contentGeneration;

		final boolean hasText = mText != null && mText.length() > 0
				&& mCanvasSize.x > 0 && mCanvasSize.y > 0;
		// Zoom means either axis is magnified; for example, scaleX 1.5 with scaleY 1 counts as
		// zoom.
		final boolean zoom = layerTransform.scaleX > 1 || layerTransform.scaleY > 1;
		// While moving, in a padding transition or not magnified, only the fit cache is refreshed;
		// the zoom cache is rendered only under a stable magnified transform.
		if (mAnimationState.isAnimating() || mPaddingAnim.isInTransition() || !zoom) {
			if (mIsFitDirty) {
				// Cleared even without text, so text that becomes empty leaves a blank offscreen
				// rather than old glyphs.
				mFitOffscreen.getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
				if (hasText) {
					final int count = mFitOffscreen.getCanvas().save();
					try {
						// Maps content units onto offscreen pixels, so TextRenderer can lay out in
						// canvas-size units.
						mFitOffscreen.getCanvas().translate(mContentToFitTransform.translateX, mContentToFitTransform.translateY);
						mFitOffscreen.getCanvas().scale(mContentToFitTransform.scaleX, mContentToFitTransform.scaleY);

						mPaint.setColor(mContent.getForeColor());
						mPaint.setTextSize(mContent.getFontSize());

						TextRenderer.drawText(mFitOffscreen.getCanvas(), mPaint, mText,
								mWordBreakIterator, mContent.getVAlignment(), mContent.getHAlignment(),
								mCanvasSize.x, mCanvasSize.y, 20, mBackgroundRect);
					} finally {
						// Restores the canvas matrix even if drawing throws, so the next render
						// starts untransformed.
						mFitOffscreen.getCanvas().restoreToCount(count);
					}
				}
				LoiLog.d("mFitOffscreen.flip");
				mFitOffscreen.flip();

				mFitGeneration = contentGeneration;
				mIsFitDirty = false;
			}

			// If the zoom cache holds an older generation than the fit cache, it is invalidated.
			// The null transform makes onDrawFrame fall back to the fit cache instead of drawing
			// stale text.
			if (mFitGeneration != mZoomGeneration) {
				mIsZoomDirty = true;
				mZoomTransform = null;
			}
		} else {
			// The zoom offscreen is rendered directly at the actual screen transform, padding
			// included. It is redrawn when dirty, or when text exists and that transform differs
			// from the one last rendered.
			final ScaleTranslation transform = mPaddingAnim.getTransform(currentTimeMillis, layerTransform);
			if (mIsZoomDirty || (hasText && !transform.equals(mZoomTransform))) {
				mZoomOffscreen.getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

				if (hasText) {
					final int count = mZoomOffscreen.getCanvas().save();
					try {
						mZoomOffscreen.getCanvas().translate(transform.translateX, transform.translateY);
						mZoomOffscreen.getCanvas().scale(transform.scaleX, transform.scaleY);

						mPaint.setColor(mContent.getForeColor());
						mPaint.setTextSize(mContent.getFontSize());

						TextRenderer.drawText(mZoomOffscreen.getCanvas(), mPaint, mText,
								mWordBreakIterator, mContent.getVAlignment(), mContent.getHAlignment(),
								mCanvasSize.x, mCanvasSize.y, 20, mBackgroundRect);
					} finally {
						mZoomOffscreen.getCanvas().restoreToCount(count);
					}
				}
				LoiLog.d("mZoomOffscreen.flip");
				mZoomOffscreen.flip();

				// Remembers the transform that was rendered, so onDrawFrame can tell whether the
				// cache lines up with the screen.
				mZoomTransform = transform;
				mZoomGeneration = contentGeneration;
				mIsZoomDirty = false;
			}
		}

		return true;
	}

	@Override
	protected boolean onDrawFrame(long currentTimeMillis, GLSprite glSprite, ScaleTranslation layerTransform) {
		final boolean hasText = mText != null && mText.length() > 0
				&& mCanvasSize.x > 0 && mCanvasSize.y > 0;

		if (hasText) {
			final ScaleTranslation actualTransform = mPaddingAnim.getTransform(currentTimeMillis, layerTransform);
			final boolean zoom = layerTransform.scaleX > 1 || layerTransform.scaleY > 1;

			// A background color of 0 draws no background; the rect is in content units and shares
			// the text's transform.
			if (mBackgroundColor != 0) {
				glSprite.drawRect(mBackgroundColor, mBackgroundRect.left, mBackgroundRect.top,
						mBackgroundRect.right, mBackgroundRect.bottom,
						actualTransform.scaleX, actualTransform.scaleY,
						actualTransform.translateX, actualTransform.translateY);
			}

			if (!zoom) {
				// The fit cache goes from offscreen pixels to content units and then to the
				// screen.
				final ScaleTranslation translation = mFitToContentTransform.multiply(actualTransform);
				glSprite.drawOffscreen(mFitOffscreen, translation.scaleX, translation.scaleY,
						translation.translateX, translation.translateY, true);

				mIsDirty = false;
			} else {
				// No zoom render exists yet, so the lower-resolution fit cache is shown instead.
				if (mZoomTransform == null) {
					final ScaleTranslation translation = mFitToContentTransform.multiply(actualTransform);
					glSprite.drawOffscreen(mFitOffscreen, translation.scaleX, translation.scaleY,
							translation.translateX, translation.translateY, true);
				} else {
					if (actualTransform.equals(mZoomTransform)) {
						glSprite.drawOffscreen(mZoomOffscreen, true);

						mIsDirty = false;
					} else {
						// Relative transform from where the zoom cache was rendered to where it
						// now belongs. For example, a cache rendered at scale 2 and now viewed at
						// scale 3 is drawn at 1.5.
						final ScaleTranslation zoomTransform = mZoomTransform.invert().multiply(actualTransform);

						// The stencil marks the area the shifted zoom cache covers. The fit cache
						// is drawn only where the stencil is zero, and the zoom cache is drawn
						// afterwards, so uncovered edges are filled from the fit cache without
						// overlap.
						glSprite.enableStencilTest();
						try {
							glSprite.beginDrawStencil();
							try {
								glSprite.clearStencil();
								glSprite.setStencilFuncAlwaysNotZero();
								glSprite.drawRect(-1, 0, 0,
										mZoomOffscreen.getWidth(), mZoomOffscreen.getHeight(),
										zoomTransform.scaleX, zoomTransform.scaleY,
										zoomTransform.translateX, zoomTransform.translateY);
							} finally {
								glSprite.endDrawStencil();
							}

							glSprite.setStencilFuncEqualZero();
							final ScaleTranslation translation = mFitToContentTransform.multiply(actualTransform);
							glSprite.drawOffscreen(mFitOffscreen, translation.scaleX, translation.scaleY,
									translation.translateX, translation.translateY, true);
						} finally {
							// The stencil test is disabled in a finally block, so a failure while
							// drawing does not leave it enabled for later layers.
							glSprite.disableStencilTest();
						}
						glSprite.drawOffscreen(mZoomOffscreen, zoomTransform.scaleX, zoomTransform.scaleY,
								zoomTransform.translateX, zoomTransform.translateY, true);
					}
				}
			}
		}

		// Whichever branch ran, the dirty flag is cleared; pending cache work is detected again by
		// onNextFrame.
		mIsDirty = false;

		return true;
	}

	@Override
	protected void onEndFrame() {
	}

	@Override
	public void feedback() {
	}
}
