/*
 * Builds one composed layer in which runs of layers added through appendRasterizeLayer are
 * flattened into a bitmap, while layers added through appendLayer are drawn directly. A pending
 * composer gathers the current run. Appending a direct layer, or asking for the result, first
 * wraps that run in a RasterizeLayer and adds it to the root, so the append order is kept.
 */
package tv.dratenix.rendering.layers;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.Closeable;
import java.io.IOException;

import tv.dratenix.rendering.imaging.BitmapRenderer;
import tv.dratenix.utils.ScaleTranslation;

public class RasterizeLayerComposer implements Closeable {

		private LayerComposer<CanvasProxy> mRootComposer = new LayerComposer<>();
		/**
		 * Holds the current run of rasterized layers; it is null when no run is open.
		 */
		private LayerComposer<CanvasProxy> mComposer = null;

		public void appendRasterizeLayer(Layer<CanvasProxy> layer) {
				if (mComposer == null) {
						mComposer = new LayerComposer<>();
				}

				mComposer.appendLayer(layer);
		}

		public void appendLayer(Layer<CanvasProxy> layer) {
				appendToRoot();
				mRootComposer.appendLayer(layer);
		}

		public Layer<CanvasProxy> getRasterizeLayer() {
				appendToRoot();
				return mRootComposer.detachAsLayer();
		}

		/**
		 * The run is detached as a layer before its composer is closed. The field is then cleared
		 * so the next appendRasterizeLayer opens a fresh run.
		 */
		private void appendToRoot() {
				if (mComposer != null) {
						mRootComposer.appendLayer(new RasterizeLayer(mComposer.detachAsLayer()));
						mComposer.close();
						mComposer = null;
				}
		}

		@Override
		public void close() throws IOException {
				if (mComposer != null) {
						mComposer.close();
				}
				if (mRootComposer != null) {
						mRootComposer.close();
				}
		}

		/**
		 * Renders the wrapped layer into an offscreen bitmap while preparing a frame, and draws
		 * that bitmap while drawing the frame.
		 */
		private class RasterizeLayer extends BaseLayer<CanvasProxy> {

				private Layer<CanvasProxy> mLayer;
				private Bitmap mBitmap;

				private RasterizeLayer(Layer<CanvasProxy> layer) {
						mLayer = layer;
				}

				@Override
				protected void onRecycle() {
						mLayer = null;
				}

				@Override
				public boolean isReadied() {
						return true;
				}

				@Override
				protected void onInvalidate() {
						recycleBitmap(mBitmap);
				}

				@Override
				protected void onReset(long timeUs, CanvasProxy renderContext) {
						recycleBitmap(mBitmap);
				}

				@Override
				protected void onEndFrame() {
				}

				@Override
				protected boolean onNextFrame(long timeUs, CanvasProxy renderContext, boolean forced) {
						return true;
				}

				@Override
				protected boolean onPrepareFrame(long timeUs, CanvasProxy renderContext, ScaleTranslation scaleTranslation) {
						// The previous frame's bitmap is recycled before a new one is rendered.
						recycleBitmap(mBitmap);
						// Each side uses its own scale factor; at 1000x500 and scale 0.5
						// it is 500x250.
						mBitmap = BitmapRenderer.render(Math.round(renderContext.getWidth() * scaleTranslation.scaleX),
								Math.round(renderContext.getHeight() * scaleTranslation.scaleY), mLayer);
						return true;
				}

				@Override
				protected boolean onDrawFrame(long timeUs, CanvasProxy renderContext, ScaleTranslation scaleTranslation) {
						Paint paint = new Paint();
						paint.setFilterBitmap(true);

						// The bitmap already has the scale applied, so only the translation is
						// used, rounded to whole pixels: a translation of (10.4, 20.6) puts its
						// top-left corner at (10, 21).
						int x = Math.round(scaleTranslation.translateX);
						int y = Math.round(scaleTranslation.translateY);
						RectF rcDest = new RectF(x, y, x + mBitmap.getWidth(), y + mBitmap.getHeight());
						renderContext.getCanvas().drawBitmap(mBitmap, null, rcDest, paint);

						return false;
				}

				private void recycleBitmap(Bitmap bitmap) {
						if (bitmap != null) {
								bitmap.recycle();
						}
				}
		}
}
