/*
 * Builds an Android Path from path data text and maps it to screen pixels in stages. The path's
 * bounds move to the origin, then the path is sized to the base view size and centred on a base
 * canvas. The canvas is then fitted into the content rect, and the content into the screen rect.
 * Each Matrix post call applies after the earlier ones, so the steps run in written order.
 */
package tv.dratenix.rendering.utils;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.graphics.PathParser;

import tv.dratenix.utils.Math2D;

public class PathMarkup {
	private PathMarkup() {
	}

	public static Path buildPathFromMarkup(String markup) {
		return PathParser.createPathFromPathData(markup);
	}

	public static Path buildPathFromMarkup(String markup, int screenWidth, int screenHeight, float contentWidth, float contentHeight, float baseCanvasWidth, float baseCanvasHeight, @Nullable Float baseViewWidth, @Nullable Float baseViewHeight) {
		// Defaults hasScreenOffset to false, so the final screen translation is applied.
		return buildPathFromMarkup(markup, screenWidth, screenHeight, contentWidth, contentHeight, baseCanvasWidth, baseCanvasHeight, baseViewWidth, baseViewHeight, false);
	}

	public static Path buildPathFromMarkup(String markup, int screenWidth, int screenHeight, float contentWidth, float contentHeight, float baseCanvasWidth, float baseCanvasHeight, @Nullable Float baseViewWidth, @Nullable Float baseViewHeight, boolean hasScreenOffset) {
		Path path = buildPathFromMarkup(markup);
		// A null parse result is returned unchanged.
		if (path != null) {
			RectF boundingRect = new RectF();
			path.computeBounds(boundingRect, false);
			Matrix matrix = new Matrix();
			matrix.postTranslate(-boundingRect.left, -boundingRect.top);
			float pathWidth;
			float pathHeight;
			float xScale;
			if (baseViewWidth != null && baseViewHeight != null) {
				// With both base view sizes given, each axis is scaled by the fitted rect's size
				// over the bounds' size.
				RectF uniformRect = Math2D.uniformRect(boundingRect.width(), boundingRect.height(), baseViewWidth, baseViewHeight);
				xScale = uniformRect.width() / boundingRect.width();
				pathHeight = uniformRect.height() / boundingRect.height();
				pathWidth = uniformRect.width();
				float pathHeight2 = uniformRect.height();
				matrix.postScale(xScale, pathHeight);
				matrix.postTranslate(baseCanvasWidth * 0.5F - pathWidth * 0.5F, baseCanvasHeight * 0.5F - pathHeight2 * 0.5F);
			} else if (baseViewWidth != null) {
				// Width only: here pathHeight holds the uniform scale and xScale the scaled
				// height. Bounds of 50 by 20 with width 100 give scale 2 and height 40, and on a
				// 360 by 360 canvas a shift of 130 and 160.
				pathHeight = baseViewWidth / boundingRect.width();
				pathWidth = baseViewWidth;
				xScale = boundingRect.height() * pathHeight;
				matrix.postScale(pathHeight, pathHeight);
				matrix.postTranslate(baseCanvasWidth * 0.5F - pathWidth * 0.5F, baseCanvasHeight * 0.5F - xScale * 0.5F);
			} else if (baseViewHeight != null) {
				// Height only: pathHeight holds the uniform scale, pathWidth the scaled width, and
				// xScale the view height.
				pathHeight = baseViewHeight / boundingRect.height();
				pathWidth = boundingRect.width() * pathHeight;
				xScale = baseViewHeight;
				matrix.postScale(pathHeight, pathHeight);
				matrix.postTranslate(baseCanvasWidth * 0.5F - pathWidth * 0.5F, baseCanvasHeight * 0.5F - xScale * 0.5F);
			} else {
				// Without base view sizes, the path keeps its size and is only centred.
				matrix.postTranslate(baseCanvasWidth * 0.5F - boundingRect.width() * 0.5F, baseCanvasHeight * 0.5F - boundingRect.height() * 0.5F);
			}

			// Maps the base canvas into the content, then the content into the screen, reusing the
			// variables for these per-axis scales.
			RectF contentRect = Math2D.uniformRect(baseCanvasWidth, baseCanvasHeight, contentWidth, contentHeight);
			xScale = contentRect.width() / baseCanvasWidth;
			pathHeight = contentRect.height() / baseCanvasHeight;
			matrix.postScale(xScale, pathHeight);
			matrix.postTranslate(contentRect.left, contentRect.top);
			RectF screenRect = Math2D.uniformRect(contentWidth, contentHeight, (float)screenWidth, (float)screenHeight);
			xScale = screenRect.width() / contentWidth;
			pathHeight = screenRect.height() / contentHeight;
			matrix.postScale(xScale, pathHeight);
			// With hasScreenOffset, the screen rect's left and top shift is left out, so the path
			// stays relative to that rect.
			if (!hasScreenOffset) {
				matrix.postTranslate(screenRect.left, screenRect.top);
			}

			path.transform(matrix);
		}

		return path;
	}
}
