/*
 * Fills a rectangle fitted to the render target with the colour supplied by a
 * SolidColorLayerContent. onReset builds the rectangle and paint. onNextFrame asks for a redraw
 * when the layer is dirty or the content colour differs from the last one drawn. onDrawFrame then
 * paints the rectangle and records that colour.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Paint;
import android.graphics.RectF;

import tv.dratenix.utils.Math2D;
import tv.dratenix.utils.ScaleTranslation;

public final class SolidColorLayer extends BaseLayer<CanvasProxy> {

        private final float mContentWidth;
        private final float mContentHeight;
        private int mCurrentColor;
        private SolidColorLayerContent mContent;
        private Paint mBGPaint;
        private RectF mBGClientRect;
        private boolean mBGIsReadied;
        private boolean mBGIsDirty;

        public SolidColorLayer(float mWidth, float mHeight, SolidColorLayerContent mContent) {
                super();
                this.mContentWidth = mWidth;
                this.mContentHeight = mHeight;
                this.mContent = mContent;
        }

        public boolean isReadied() {
                return this.mBGIsReadied;
        }

        protected void onEndFrame() {
        }

        /**
         * Drops the paint and rectangle; isReadied stays false until onReset rebuilds them.
         */
        protected void onInvalidate() {
                this.mBGIsReadied = false;
                this.mBGPaint = null;
                this.mBGClientRect = null;
                this.mCurrentColor = -1;
        }

        protected void onReset(long timeUs, CanvasProxy renderContext) {
                this.mBGClientRect = Math2D.uniformRect(this.mContentWidth, this.mContentHeight, (float)renderContext.getWidth(), (float)renderContext.getHeight());
                this.mBGPaint = new Paint();
                this.mBGIsDirty = true;
                this.mBGIsReadied = true;
        }

        protected boolean onNextFrame(long timeUs, CanvasProxy targetCanvas, boolean forFeedback) {
                // Polled each frame, so a colour change in the content triggers a redraw without
                // an explicit invalidation.
                return this.mBGIsDirty || this.mContent.getColor() != this.mCurrentColor;
        }

        protected boolean onPrepareFrame(long timeUs, CanvasProxy renderContext, ScaleTranslation scaleTranslation) {
                return true;
        }

        protected boolean onDrawFrame(long timeUs, CanvasProxy renderContext, ScaleTranslation scaleTranslation) {
                // Translate is applied before scale, so rectangle coordinates are scaled and then
                // offset: with translate (10, 0) and scale 2, x = 5 lands at 20.
                renderContext.getCanvas().translate(scaleTranslation.translateX, scaleTranslation.translateY);
                renderContext.getCanvas().scale(scaleTranslation.scaleX, scaleTranslation.scaleY);
                int color = this.mContent.getColor();
                this.mBGPaint.setColor(color);
                renderContext.getCanvas().drawRect(this.mBGClientRect, this.mBGPaint);
                // Recording the drawn colour lets onNextFrame skip redraws until the content
                // colour changes.
                this.mCurrentColor = color;
                this.mBGIsDirty = false;
                return true;
        }
}
