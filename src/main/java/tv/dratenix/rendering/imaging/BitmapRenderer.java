/*
 * Renders a layer once, off-screen, into a new ARGB_8888 bitmap of the given pixel size. It drives
 * the layer through reset, nextFrame, prepareFrame, drawFrame and endFrame at time zero with the
 * identity transform, then invalidates it.
 */
package tv.dratenix.rendering.imaging;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import tv.dratenix.rendering.layers.CanvasHolder;
import tv.dratenix.rendering.layers.CanvasProxy;
import tv.dratenix.rendering.layers.Layer;
import tv.dratenix.utils.BitmapContainer;
import tv.dratenix.utils.ScaleTranslation;

public final class BitmapRenderer {
	private BitmapRenderer() {}

	/**
	 * Render a layer into a new ARGB_8888 bitmap and return it
	 */
	@TargetApi(19)
	public static Bitmap render(int pixelWidth, int pixelHeight, Layer<CanvasProxy> layer) {
		// The bitmap only leaves this block through detach, which is reached when no step before
		// it throws.
		try (BitmapContainer container = new BitmapContainer(Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888))) {
			try (CanvasHolder holder = new CanvasHolder(pixelWidth, pixelHeight, null)) {
				layer.reset(0, holder);
				try {
					try {
						layer.nextFrame(0, holder, false);
						if (layer.prepareFrame(0, holder, ScaleTranslation.IDENTITY)) {
							Canvas canvas = new Canvas(container.get());
							// Clearing with CLEAR mode makes every pixel fully transparent, so
							// areas the layer does not paint stay see-through.
							canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							holder.setCanvas(canvas);
							layer.drawFrame(0, holder, ScaleTranslation.IDENTITY);
							// The holder drops the canvas so it no longer points at the bitmap
							// being returned.
							holder.setCanvas(null);
						}
					} finally {
						layer.endFrame();
					}
					// When prepareFrame returned false, nothing was drawn and the bitmap comes
					// back as created.
					return container.detach();
				} finally {
					// This runs after endFrame, even when drawing throws.
					layer.invalidate();
				}
			}
		}
	}
}
