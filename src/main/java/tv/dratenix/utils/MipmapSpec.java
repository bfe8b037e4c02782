package tv.dratenix.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class MipmapSpec {
	private MipmapSpec() {
		/* Do nothing */
	}

	/* Get the area that this mipmap will be scaled to */
	private static float getArea(final MipmapLevel level) {
		return getArea(level.getWidth());
	}

	/* Get the area that this desired width will be scaled to (4:3) */
	private static float getArea(final float desiredWidth) {
		// A 4:3 area for the width; for example, 400 gives 400 * 300 = 120000.
		return (desiredWidth * desiredWidth * 3f / 4f);
	}

	/* Get the size that this mipmap will be scaled to */
	@NonNull
	public static Point getSize(final MipmapLevel level, final float bitmapWidth, final float bitmapHeight) {
		final float rectArea = getArea(level);
		final PointF newSize = Math2D.fitWithinArea(rectArea, bitmapWidth, bitmapHeight);
		return Math2D.roundPoint(newSize);
	}

	/* Get the area of a width interpolated between this mipmap's width and the next one's */
	private static float getThreshold(@NonNull final MipmapLevel level, @NonNull final MipmapLevel next, final float threshold) {
		final float levelWidth = level.getWidth();
		final float nextWidth = next.getWidth();
		// Interpolates the width before squaring; 0.1 between 100 and 200 gives width 110 and area
		// 9075.
		return getArea(levelWidth + ((nextWidth - levelWidth) * threshold));
	}

	/* Estimate the mipmap needed to fill a display area */
	@NonNull
	public static MipmapLevel estimate(final float displayArea) {
		// Each level is kept until the display area exceeds the area of a width 10% of the way to
		// the next level.
		if (displayArea < getThreshold(MipmapLevel.LEVEL_100, MipmapLevel.LEVEL_200, 0.1f)) return MipmapLevel.LEVEL_100;
		if (displayArea < getThreshold(MipmapLevel.LEVEL_200, MipmapLevel.LEVEL_400, 0.1f)) return MipmapLevel.LEVEL_200;
		if (displayArea < getThreshold(MipmapLevel.LEVEL_400, MipmapLevel.LEVEL_640, 0.1f)) return MipmapLevel.LEVEL_400;
		if (displayArea < getThreshold(MipmapLevel.LEVEL_640, MipmapLevel.LEVEL_800, 0.1f)) return MipmapLevel.LEVEL_640;
		return MipmapLevel.LEVEL_800;
	}

	/* Estimate the mipmap needed to fit/fill a display area
	 *
	 * Arguments:
	 * - bitmapWidth: float
	 *     the width of the bitmap to stream in
	 * - bitmapHeight: float
	 *     the height of the bitmap to stream in
	 * - displayWidth: float
	 *     the width of the container which the bitmap will be in
	 * - displayHeight: float
	 *     the height of the container which the bitmap will be in
	 * - isCenterCrop: bool
	 *     true if the bitmap will fill the display area, false if it will fit within it
	 */
	@NonNull
	public static MipmapLevel estimate(final float bitmapWidth, final float bitmapHeight, final float displayWidth, final float displayHeight, final boolean isCenterCrop) {
		if (isCenterCrop) {
			// fit the display into the bitmap to find the part of the bitmap that stays visible
			final RectF scaledRect = Math2D.uniformRect(displayWidth, displayHeight, bitmapWidth, bitmapHeight);
			// A degenerate overlap would make the scale factors below infinite, so the smallest
			// level is used.
			if (Math2D.isNanOrInfiniteOrAlmostZero(scaledRect.width()) || Math2D.isNanOrInfiniteOrAlmostZero(scaledRect.height())) {
				return MipmapLevel.LEVEL_100;
			}

			// use the bitmap size as the basis to scale upward
			final float scaleTowardDisplayX = displayWidth / scaledRect.width();
			final float scaleTowardDisplayY = displayHeight / scaledRect.height();
			final float actualWidth = bitmapWidth * scaleTowardDisplayX;
			final float actualHeight = bitmapHeight * scaleTowardDisplayY;
			final float actualArea = actualWidth * actualHeight;
			return MipmapSpec.estimate(actualArea);
		}
		else {
			final RectF scaledRect = Math2D.uniformRect(bitmapWidth, bitmapHeight, displayWidth, displayHeight);
			final float displayArea = scaledRect.width() * scaledRect.height();
			return MipmapSpec.estimate(displayArea);
		}
	}

	/* List the mipmap levels whose widths are below the given top level
	 * and above the excluded level, from the largest to the smallest
	 */
	@NonNull
	public static List<MipmapLevel> listLevel(@NonNull final MipmapLevel topLevel, @Nullable final  MipmapLevel excludeLevel) {
		final MipmapLevel[] allMipmaps = MipmapLevel.values();
		final List<MipmapLevel> levels = new ArrayList<>();
		for (final MipmapLevel mipmap : allMipmaps) {
			if (mipmap.getWidth() >= topLevel.getWidth()) continue;
			if (mipmap.getWidth() <= ((excludeLevel == null) ? 0 : excludeLevel.getWidth())) continue;
			// Inserting at the front reverses the enum's ascending order, so the list runs from
			// largest to smallest.
			levels.add(0, mipmap);
		}
		return levels;
	}
}
