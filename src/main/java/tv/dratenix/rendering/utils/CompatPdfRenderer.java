/*
 * Abstracts a closeable PDF document that reports its page count and a print-scaling flag and
 * opens pages by index. Each page is closeable, reports its size and index, and renders into a
 * bitmap with an optional clip and transform in display mode 1 or print mode 2.
 */
package tv.dratenix.rendering.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface CompatPdfRenderer extends Closeable {
	Page openPage(int index);

	int getPageCount();

	boolean shouldScaleForPrinting();

	public interface Page extends Closeable {
		int RENDER_MODE_FOR_DISPLAY = 1;
		int RENDER_MODE_FOR_PRINT = 2;

		int getWidth();

		int getHeight();

		int getIndex();

		void render(@NonNull Bitmap destination, @Nullable Rect destClip, @Nullable Matrix transform, int renderMode);
	}

	@Retention(RetentionPolicy.SOURCE)
	@interface RenderMode {
	}
}
