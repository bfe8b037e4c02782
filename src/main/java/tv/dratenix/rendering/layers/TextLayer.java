/*
 * Draws the text from a TextLayerContent into an area fitted to the render target, with an
 * optional filled background behind it. onReset builds the paints, the fitted rectangle and a word
 * break iterator. onNextFrame rereads the text when the content's generation changes or no text is
 * cached, and reports whether a redraw is needed. onDrawFrame lays the text out in canvas-size
 * units through TextRenderer and then clears the dirty flag.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.text.BreakIterator;

import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public class TextLayer extends BaseUILayer<CanvasProxy> {

        /**
         * Layout size in the text's own units; drawing is scaled from it to the fitted rectangle.
         */
        private final PointF mCanvasSize;
        private final int mBackgroundColor;
        private final TextLayerContent mContent;

        /**
         * Reused as the output of the background measurement, so no rectangle is allocated per
         * frame.
         */
        private final RectF mBackgroundRect;
        private Paint mBGPaint;
        private Paint mBGBGPaint;
        private RectF mBGClientRect;
        private boolean mBGIsReadied;
        private boolean mBGIsDirty;
        private BreakIterator mBGWordBreakIterator;
        private String mBGText;
        private int mBGGeneration;

        public TextLayer(PointF canvasSize, TextLayerContent content, int backgroundColor) {
                mCanvasSize = canvasSize;
                mContent = content;
                mBackgroundColor = backgroundColor;
                mBackgroundRect = new RectF();
        }

        public boolean isReadied() {
                return mBGIsReadied;
        }

        protected void onEndFrame() {
        }

        protected void onInvalidate() {
                mBGIsReadied = false;
                mBGIsDirty = true;

                mBGPaint = null;
                mBGBGPaint = null;
                mBGClientRect = null;
                mBGWordBreakIterator = null;
                // Clearing the cached text forces onNextFrame to reread it even when the
                // generation has not moved.
                mBGText = null;
        }

        protected void onReset(long timeUs, CanvasProxy renderContext) {
                mBGClientRect = Math2D.uniformRect(mCanvasSize.x, mCanvasSize.y, (float) renderContext.getWidth(), (float) renderContext.getHeight());
                mBGPaint = new Paint();
                mBGPaint.setAntiAlias(true);
                // A background colour of 0 leaves this paint null, which turns off the background
                // rectangle in onDrawFrame.
                if (mBackgroundColor != 0) {
                        mBGBGPaint = new Paint();
                        mBGBGPaint.setColor(mBackgroundColor);
                }
                mBGIsDirty = true;
                mBGIsReadied = true;
                mBGWordBreakIterator = BreakIterator.getWordInstance();
        }

        protected boolean onNextFrame(long timeUs, CanvasProxy targetCanvas, boolean forFeedback) {
                int generation = mContent.getGeneration();
                boolean changedGeneration = generation != mBGGeneration;
                // A null cached text also forces a reread. This covers the first frame when the
                // content's generation equals the initial 0, and it means content whose text is
                // null is asked again on every frame.
                if (changedGeneration || mBGText == null) {
                        mBGIsDirty = true;
                        mBGText = mContent.getText();
                        if (mBGText != null) {
                                // The iterator is created in onReset, so onReset must run after
                                // any invalidation before this point is reached.
                                mBGWordBreakIterator.setText(mBGText);
                        }
                }
                mBGGeneration = generation;
                return mBGIsDirty;
        }

        protected boolean onPrepareFrame(long timeUs, CanvasProxy renderContext, ScaleTranslation scaleTranslation) {
                return true;
        }

        protected boolean onDrawFrame(long timeUs, CanvasProxy renderContext, ScaleTranslation scaleTranslation) {
                if (mBGText != null && mBGText.length() > 0 && mCanvasSize.x > 0.0f && mCanvasSize.y > 0.0f) {
                        // Maps canvas-size units onto the fitted rectangle, then combines the
                        // result with the layer's own transform through multiply: a 1920x1080
                        // canvas fitted into a 960x540 rectangle at (0, 0) gives a scale of 0.5 on
                        // both axes.
                        float scaleX = mBGClientRect.width() / mCanvasSize.x;
                        float scaleY = mBGClientRect.height() / mCanvasSize.y;
                        ScaleTranslation st = new ScaleTranslation(scaleX, scaleY, mBGClientRect.left, mBGClientRect.top).multiply(scaleTranslation);

                        renderContext.getCanvas().translate(st.translateX, st.translateY);
                        renderContext.getCanvas().scale(st.scaleX, st.scaleY);
                        mBGPaint.setColor(mContent.getForeColor());
                        mBGPaint.setTextSize(mContent.getFontSize());
                        if (mBGBGPaint != null) {
                                TextRenderer.measureTextBackgroundRect(mBGPaint, mBGText, mBGWordBreakIterator, mContent.getVAlignment(), mContent.getHAlignment(), mCanvasSize.x, mCanvasSize.y, 20.0f, mBackgroundRect);
                                renderContext.getCanvas().drawRect(mBackgroundRect, mBGBGPaint);
                        }
                        TextRenderer.drawText(renderContext.getCanvas(), mBGPaint, mBGText, mBGWordBreakIterator, mContent.getVAlignment(), mContent.getHAlignment(), mCanvasSize.x, mCanvasSize.y, 20.0f, null);
                }
                // The flag is cleared even when the text is empty or the canvas size is zero, so
                // with empty text no redraw is requested until the generation changes.
                mBGIsDirty = false;
                return true;
        }

        public void feedback() {
        }
}
