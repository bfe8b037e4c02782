/*
 * Renders one PDF page as a layer on a GL sprite and keeps the page, its renderer and file
 * descriptor open from construction until onRecycle. onReset renders the whole page once into a
 * texture sized to the unpadded client area. When the screen transform zooms in, onPrepareFrame
 * redraws a sharper view into a reused offscreen, but only while neither the screen transform nor
 * the padding is animating. onDrawFrame then picks the fit texture, that offscreen, or a
 * stencil-masked mix of both. A TimePlayer and an AudioAttachablePlayer are started on reset,
 * stopped on invalidate and closed on recycle, and the TimePlayer's state is what gets saved and
 * restored.
 */
package tv.dratenix.rendering.gl.layers;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import tv.dratenix.media.DurationAdapter;
import tv.dratenix.media.TimePlayer;
import tv.dratenix.promise.Detachable;
import tv.dratenix.rendering.audio.AudioAttachablePlayer;
import tv.dratenix.rendering.audio.AudioFileAdapter;
import tv.dratenix.rendering.gl.core.GLOffscreen;
import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.gl.core.GLTexture;
import tv.dratenix.rendering.layers.BaseLayer;
import tv.dratenix.rendering.layers.PlayController;
import tv.dratenix.rendering.utils.AnimationState;
import tv.dratenix.rendering.utils.CompatPdfRenderer;
import tv.dratenix.rendering.utils.LayerUtils;
import tv.dratenix.rendering.utils.PaddingAnim;
import tv.dratenix.rendering.utils.PdfCompat;
import tv.dratenix.support.LoiLog;
import tv.dratenix.utils.ScaleTranslation;

public class GLPdfPageLayer extends BaseLayer<GLSprite> {

    // ---- Constructor
    // ========================================

    public GLPdfPageLayer(
            @Nullable String tag, @NonNull File file, int pageIndex, @NonNull DurationAdapter adapter,
            @NonNull AudioFileAdapter sourceAdapter, @NonNull PlayController playController
    ) throws IOException {
        // Descriptor, renderer and page are opened in nested wrappers. Each stays owned by its try
        // block until detach() moves it into a field, so a throw before the detach calls leaves
        // nothing assigned.
        try (Detachable<ParcelFileDescriptor> fd = new Detachable<ParcelFileDescriptor>(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        )) {
            try (Detachable<CompatPdfRenderer> renderer = new Detachable<CompatPdfRenderer>(
                    PdfCompat.createPdfRenderer(fd.ref())
            )) {
                try (Detachable<CompatPdfRenderer.Page> page = new Detachable<CompatPdfRenderer.Page>(
                        renderer.ref().openPage(pageIndex)
                )) {
                    mPageWidth = page.ref().getWidth();
                    mPageHeight = page.ref().getHeight();

                    // The size check runs before any detach, so a rejected page size fails while
                    // the wrappers still hold all three resources.
                    LayerUtils.ensureContentSize(mPageWidth, mPageHeight);

                    // Detached in reverse order of opening, matching the close order in onRecycle.
                    mPage = page.detach();
                    mRenderer = renderer.detach();
                    mFd = fd.detach();

                    mPaddingAnim = new PaddingAnim();
                    mRenderMatrix = new Matrix();

                    mPaint = new Paint();
                    mPaint.setColor(Color.WHITE);

                    mTimePlayer = new TimePlayer(tag, adapter);
                    mAudioAttachablePlayer = new AudioAttachablePlayer(tag, mTimePlayer, sourceAdapter, playController);
                }
            }
        }
    }

    /**
     * Same flow as the File constructor, except that the caller supplies an already opened
     * descriptor. The layer takes ownership of it once construction succeeds.
     */
    public GLPdfPageLayer(
            @Nullable String tag, @NonNull ParcelFileDescriptor fdFromBottom, int pageIndex, @NonNull DurationAdapter adapter,
            @NonNull AudioFileAdapter sourceAdapter, @NonNull PlayController playController
    ) throws IOException {

        try (Detachable<ParcelFileDescriptor> fd = new Detachable<ParcelFileDescriptor>(fdFromBottom)) {
            try (Detachable<CompatPdfRenderer> renderer = new Detachable<CompatPdfRenderer>(
                    PdfCompat.createPdfRenderer(fd.ref())
            )) {
                try (Detachable<CompatPdfRenderer.Page> page = new Detachable<CompatPdfRenderer.Page>(
                        renderer.ref().openPage(pageIndex)
                )) {
                    mPageWidth = page.ref().getWidth();
                    mPageHeight = page.ref().getHeight();

                    LayerUtils.ensureContentSize(mPageWidth, mPageHeight);

                    mPage = page.detach();
                    mRenderer = renderer.detach();
                    mFd = fd.detach();

                    mPaddingAnim = new PaddingAnim();
                    mRenderMatrix = new Matrix();

                    mPaint = new Paint();
                    mPaint.setColor(Color.WHITE);

                    mTimePlayer = new TimePlayer(tag, adapter);
                    mAudioAttachablePlayer = new AudioAttachablePlayer(tag, mTimePlayer, sourceAdapter, playController);
                }
            }
        }
    }

    // ---- Fields
    // ========================================

    private final int mPageWidth;
    /**
     * Page size in the renderer's page units. It is the source size for every render matrix and
     * the rectangle filled white under the zoomed render.
     */
    private final int mPageHeight;

    private final CompatPdfRenderer.Page mPage;
    private final CompatPdfRenderer mRenderer;
    private final ParcelFileDescriptor mFd;

    private final PaddingAnim mPaddingAnim;

    /**
     * Reused for both renders and reset before each one, so no scale from an earlier render
     * carries over.
     */
    private final Matrix mRenderMatrix;

    private boolean mIsReadied;

    /**
     * Set on reset, on padding changes and when the zoomed offscreen is out of date. It is cleared
     * only when onDrawFrame shows a final image: either the matching offscreen or the unzoomed fit
     * texture.
     */
    private boolean mIsDirty;

    /**
     * Last screen transform seen, compared against the next one to tell whether the view is still
     * moving.
     */
    private ScaleTranslation mScreenTransform;

    private GLTexture mFitTexture;
    /**
     * Maps fit-texture pixels back to page units. For example, a 612x792 page rendered into
     * 306x396 gives a scale of 2,2.
     */
    private ScaleTranslation mFitToContentTransform;

    /**
     * Transform the current mOffscreen contents were rendered with. It stays null until the first
     * zoomed render, and onDrawFrame treats null as "no sharp render yet".
     */
    private ScaleTranslation mOffscreenTransform;
    private GLOffscreen mOffscreen;

    private final Paint mPaint;

    private final AnimationState mAnimationState = new AnimationState();

    @Nullable
    private TimePlayer mTimePlayer;

    @Nullable
    private AudioAttachablePlayer mAudioAttachablePlayer;

    // ---- Methods
    // ========================================

    @Override
    protected void onRecycle() {
        // Each close has its own try, so a failure is logged and the remaining resources are still
        // released.
        try {
            mPage.close();
        } catch (IOException e) {
            LoiLog.w("Failed to close pdf page.", e);
        }

        try {
            mRenderer.close();
        } catch (IOException e) {
            LoiLog.w("Failed to close pdf renderer.", e);
        }

        try {
            mFd.close();
        } catch (IOException e) {
            LoiLog.w("Failed to close pdf file desc.", e);
        }

        // Both players are nulled after closing, so the null checks elsewhere turn playback and
        // state saving into no-ops once recycled.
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
        // Drops both textures and all cached transforms so the next onReset rebuilds them for the
        // new sprite size.
        mIsReadied = false;

        if (mAudioAttachablePlayer != null) {
            mAudioAttachablePlayer.stop();
        }

        if (mTimePlayer != null) {
            mTimePlayer.stop();
        }

        mScreenTransform = null;

        mFitToContentTransform = null;

        mOffscreenTransform = null;

        if (mFitTexture != null) {
            mFitTexture.close();
            mFitTexture = null;
        }

        if (mOffscreen != null) {
            mOffscreen.close();
            mOffscreen = null;
        }
    }

    @Override
    protected void onReset(long frameDurationMs, GLSprite __out__) {
        // Padding state is rebuilt from the sprite's size and padding plus the page size before
        // anything is rendered with it.
        mPaddingAnim.reset(__out__.getWidth(), __out__.getHeight(), __out__.getContentPadding(), mPageWidth, mPageHeight);

        // ---- Draw fit contents.
        try (GLOffscreen fitOffscreen = __out__.createOffscreen(
                Math.max(1, Math.round(mPaddingAnim.getNoPaddingClientRect().width())),
                Math.max(1, Math.round(mPaddingAnim.getNoPaddingClientRect().height()))
        )) {
            // Filled white first so any area the page render leaves unpainted shows white.
            fitOffscreen.getCanvas().drawColor(Color.WHITE);

            mRenderMatrix.reset();
            // Scales page units to bitmap pixels. For example, a page 600 units wide drawn into a
            // 300-pixel bitmap gives 0.5.
            mRenderMatrix.preScale(
                    (float) fitOffscreen.getBitmap().getWidth() / mPageWidth,
                    (float) fitOffscreen.getBitmap().getHeight() / mPageHeight
            );
            // render mode 1: for display
            mPage.render(fitOffscreen.getBitmap(), null, mRenderMatrix, 1);

            fitOffscreen.flip();

            // The inverse of the render scale, taken in the offscreen's logical size. Multiplied
            // by the padding transform in onDrawFrame, it places the texture in page units.
            mFitToContentTransform = new ScaleTranslation(
                    (float) mPageWidth / fitOffscreen.getWidth(),
                    (float) mPageHeight / fitOffscreen.getHeight(),
                    0f, 0f
            );
            // The texture is taken out before the try block closes fitOffscreen, and it lives
            // until onInvalidate.
            mFitTexture = fitOffscreen.detachTexture();
        }

        // One offscreen is kept for all zoomed re-renders until invalidation.
        mOffscreen = __out__.obtainOffscreen();

        mAnimationState.reset();

        if (mTimePlayer != null) {
            mTimePlayer.start();
        }

        if (mAudioAttachablePlayer != null) {
            mAudioAttachablePlayer.start();
        }

        // Forces the first frame after a reset to be drawn.
        mIsDirty = true;
        mIsReadied = true;
    }

    @Override
    protected boolean onNextFrame(long frameDurationMs, GLSprite __out__, boolean frameContinuation) {
        if (mAudioAttachablePlayer != null) {
            mAudioAttachablePlayer.start();
        }

        // A change in padding or sprite size makes the current image stale.
        if (mPaddingAnim.update(frameDurationMs, __out__.getWidth(), __out__.getHeight(), __out__.getContentPadding(), mPageWidth, mPageHeight)) {
            mIsDirty = true;
        }

        // A frame is requested while the image is stale or the view is still moving.
        return mIsDirty || mAnimationState.isAnimating();
    }

    @Override
    protected boolean onPrepareFrame(long frameDurationMs, GLSprite __out__, ScaleTranslation screenTransform) {
        // On the first frame after a reset there is no previous transform, so the animation state
        // is left untouched.
        if (mScreenTransform != null) {
            if (screenTransform.equals(mScreenTransform)) {
                mAnimationState.tryStopAnimation();
            } else {
                mAnimationState.setAnimation();
            }
        }
        mScreenTransform = screenTransform;

        // Only zoomed-in views need a sharper render; at scale 1 or below the fit texture already
        // has enough pixels.
        if (screenTransform.scaleX > 1f || screenTransform.scaleY > 1f) {
            ScaleTranslation animTransform = mPaddingAnim.getTransform(frameDurationMs, screenTransform);

            // A null mOffscreenTransform never matches, so the first zoomed frame always marks the
            // layer dirty.
            if (!animTransform.equals(mOffscreenTransform)) {
                mIsDirty = true;

                // The costly re-render waits until motion stops. Meanwhile mIsDirty stays true, so
                // frames keep coming and onDrawFrame stretches the older images.
                if (!mAnimationState.isAnimating() && !mPaddingAnim.isInTransition()) {
                    // ---- Draw enlarged contents.
                    mOffscreen.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    // Saved and restored so the translate and scale below do not leak into the
                    // next render on this canvas.
                    int save = mOffscreen.getCanvas().save();
                    try {
                        mOffscreen.getCanvas().translate(animTransform.translateX, animTransform.translateY);
                        mOffscreen.getCanvas().scale(animTransform.scaleX, animTransform.scaleY);
                        mOffscreen.getCanvas().drawRect(0f, 0f, mPageWidth, mPageHeight, mPaint);
                    } finally {
                        mOffscreen.getCanvas().restoreToCount(save);
                    }

                    // Because these calls pre-concatenate, a page point is scaled, then
                    // translated, then mapped to bitmap pixels. For example, with scale 2,
                    // translate -100 and a bitmap ratio of 1, page x=100 lands at 100.
                    mRenderMatrix.reset();
                    mRenderMatrix.preScale(
                            (float) mOffscreen.getBitmap().getWidth() / mOffscreen.getWidth(),
                            (float) mOffscreen.getBitmap().getHeight() / mOffscreen.getHeight()
                    );
                    mRenderMatrix.preTranslate(animTransform.translateX, animTransform.translateY);
                    mRenderMatrix.preScale(animTransform.scaleX, animTransform.scaleY);
                    // render mode 1: for display
                    mPage.render(mOffscreen.getBitmap(), null, mRenderMatrix, 1);

                    mOffscreen.flip();

                    // Recorded only after a completed render, so onDrawFrame compares against what
                    // the offscreen really holds.
                    mOffscreenTransform = animTransform;
                }
            }
        }

        return true;
    }

    @Override
    protected boolean onDrawFrame(long frameDurationMs, GLSprite __out__, ScaleTranslation screenTransform) {
        ScaleTranslation animTransform = mPaddingAnim.getTransform(frameDurationMs, screenTransform);

        if (screenTransform.scaleX > 1f || screenTransform.scaleY > 1f) {
            // Before any sharp render exists, the fit texture is stretched to the zoomed
            // transform.
            if (mOffscreenTransform == null) {
                ScaleTranslation t = mFitToContentTransform.multiply(animTransform);

                __out__.drawTexture(mFitTexture, t.scaleX, t.scaleY, t.translateX, t.translateY, false);

            } else if (animTransform.equals(mOffscreenTransform)) {
                __out__.drawOffscreen(mOffscreen, true);

                // The offscreen matches the current view exactly, so no further frames are needed.
                mIsDirty = false;

            } else {
                // Relative transform that moves the stale render from where it was drawn to where
                // the current view puts it.
                ScaleTranslation offscreenTransform = mOffscreenTransform.invert().multiply(animTransform);

                // The stencil marks the area the moved offscreen covers. The fit texture is drawn
                // only outside it, then the offscreen is drawn over the marked area. mIsDirty
                // stays true until a matching render arrives.
                __out__.enableStencilTest();
                try {
                    __out__.beginDrawStencil();
                    try {
                        __out__.clearStencil();

                        __out__.setStencilFuncAlwaysNotZero();

                        __out__.drawRect(-1, 0f, 0f,
                                         mOffscreen.getWidth(), mOffscreen.getHeight(),
                                         offscreenTransform.scaleX, offscreenTransform.scaleY,
                                         offscreenTransform.translateX, offscreenTransform.translateY);
                    } finally {
                        __out__.endDrawStencil();
                    }

                    __out__.setStencilFuncEqualZero();

                    ScaleTranslation t = mFitToContentTransform.multiply(animTransform);

                    __out__.drawTexture(mFitTexture, t.scaleX, t.scaleY, t.translateX, t.translateY, false);

                } finally {
                    __out__.disableStencilTest();
                }

                __out__.drawOffscreen(mOffscreen, offscreenTransform.scaleX, offscreenTransform.scaleY,
                                      offscreenTransform.translateX, offscreenTransform.translateY, true);

            }
        } else {
            // Unzoomed views use the fit texture alone, and that image is final.
            ScaleTranslation t = mFitToContentTransform.multiply(animTransform);

            __out__.drawTexture(mFitTexture, t.scaleX, t.scaleY, t.translateX, t.translateY, false);

            mIsDirty = false;
        }

        return true;
    }

    @Override
    protected void onEndFrame() {
    }

    @Override
    public void saveStateTo(Bundle savedState) throws IOException {
        // After recycle there is no player, so nothing is saved.
        if (mTimePlayer == null) return;

        mTimePlayer.saveStateTo(savedState);
    }

    @Override
    public void restoreStateFrom(Bundle restoredState) throws IOException {
        // After recycle there is no player, so nothing is restored.
        if (mTimePlayer == null) return;

        mTimePlayer.restoreStateFrom(restoredState);
    }

}
