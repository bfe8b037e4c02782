package tv.dratenix.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;

public final class Math2D {
	private Math2D() {
		/* Do nothing */
	}

	/**
	 * Tolerance for the almost-zero checks; for floats this is far below the smallest step near
	 * typical values, so in practice only values extremely close to zero count.
	 */
	public static final float EPSILON = 0.0000000001f;

	// cosine θ where θ = 0
	public static double COS_0 = 1.0;
	// sine θ where θ = 0
	public static double SIN_0 = 0.0;

	/* Check if the value is almost zero */
	public static boolean isAlmostZero(final float value) {
		return Math.abs(value) < EPSILON;
	}

	/* Check if the value is NaN, Infinite, or almost zero */
	public static boolean isNanOrInfiniteOrAlmostZero(final float value) {
		return Float.isNaN(value) || Float.isInfinite(value) || isAlmostZero(value);
	}

	/* Check if the value is almost zero */
	public static boolean isAlmostZero(final double value) {
		return Math.abs(value) < EPSILON;
	}

	/* Check if the value is NaN, Infinite, or almost zero */
	public static boolean isNanOrInfiniteOrAlmostZero(final double value) {
		return Double.isNaN(value) || Double.isInfinite(value) || isAlmostZero(value);
	}

	/* Get a vector's squared length */
	public static float vectorLengthSq(final float x, final float y) {
		return vectorDot(x, y, x, y);
	}

	/* Get a vector's length */
	public static float vectorLength(final float x, final float y) {
		return (float) Math.sqrt(vectorLengthSq(x, y));
	}

	/* Get the angle in degrees from a dot product and the product of the vector lengths */
	public static float vectorDegrees(final float dot, final float lengths, final boolean reflexangle) {
		// acos(cos) = degrees
		final float cos = dot / lengths;
		// Clamping to [-1, 1] keeps rounding error from pushing the ratio just outside acos's
		// domain, which would give NaN.
		final float theta = (float) Math.toDegrees(Math.acos(Math.min(1f, Math.max(-1f, cos))));
		return ((reflexangle) ? 360f - theta : theta);
	}

	/* Get the angle in degrees between two vectors, optionally as the reflex angle */
	public static float vectorDegrees(final float ax, final float ay, final float bx, final float by, final boolean reflexangle) {
		final float ab = vectorLength(ax, ay) * vectorLength(bx, by);
		// A zero-length vector has no direction, so the angle is reported as 0 instead of dividing
		// by zero.
		if (isAlmostZero(ab)) return 0f;
		final float dot = vectorDot(ax, ay, bx, by);
		return vectorDegrees(dot, ab, reflexangle);
	}

	/* Get a vector's squared length */
	public static double vectorLengthSq(final double x, final double y) {
		return vectorDot(x, y, x, y);
	}

	/* Get a vector's length */
	public static double vectorLength(final double x, final double y) {
		return Math.sqrt(vectorLengthSq(x, y));
	}

	/* Get the angle in degrees from a dot product and the product of the vector lengths */
	public static double vectorDegrees(final double dot, final double lengths, final boolean reflexangle) {
		// acos(cos) = degrees
		final double cos = dot / lengths;
		// Clamping to [-1, 1] keeps rounding error from pushing the ratio just outside acos's
		// domain, which would give NaN.
		final double theta = Math.toDegrees(Math.acos(Math.min(1.0, Math.max(-1.0, cos))));
		return ((reflexangle) ? 360.0 - theta : theta);
	}

	/* Get the angle in degrees between two vectors, optionally as the reflex angle */
	public static double vectorDegrees(final double ax, final double ay, final double bx, final double by, final boolean reflexangle) {
		final double ab = vectorLength(ax, ay) * vectorLength(bx, by);
		// A zero-length vector has no direction, so the angle is reported as 0 instead of dividing
		// by zero.
		if (isAlmostZero(ab)) return 0.0;
		final double dot = vectorDot(ax, ay, bx, by);
		return vectorDegrees(dot, ab, reflexangle);
	}


	/* Rotate a point about another point */
	public static void rotatePoint(final float x, final float y, final double radians, final float centerX, final float centerY, @NonNull final PointF result) {
		// Create a rotation matrix
		//  |x'|   |a c e| |x|
		//  |y'| = |b d f| |y|
		//  |1 |   |0 0 1| |1|
		final double cosTheta = Math.cos(radians);
		final double sinTheta = Math.sin(radians);

		final double a = cosTheta;
		final double c = -sinTheta;
		// e and f translate the center to the origin, rotate, then translate back, so the center
		// point maps onto itself.
		final double e = -centerX * a + -centerY * c + centerX;
		final double b = sinTheta;
		final double d = cosTheta;
		final double f = -centerX * b + -centerY * d + centerY;

		// Multiply the vector by the matrix
		final double newX = x * a + y * c + e * 1;
		final double newY = x * b + y * d + f * 1;

		result.x = (float) newX;
		result.y = (float) newY;
	}

	@NonNull
	public static PointF rotatePoint(final float x, final float y, final double radians, final float centerX, final float centerY) {
		final PointF newPoint = new PointF();
		rotatePoint(x, y, radians, centerX, centerY, newPoint);
		return newPoint;
	}



	/* Check if any value is NaN, Infinite, or almost zero */
	public static boolean anyNanOrInfiniteOrAlmostZero(final float x, final float y) {
		return isNanOrInfiniteOrAlmostZero(x) || isNanOrInfiniteOrAlmostZero(y);
	}

	/**
	 * Scales maxWidth by maxHeight uniformly by the smaller of the two box ratios, so the result
	 * fits the box; for example, 200x100 into 100x100 gives ratio 0.5 and 100x50.
	 */
	public static void uniformSize(final float maxWidth, final float maxHeight, final float boxWidth, final float boxHeight, @NonNull final PointF result) {
			if (anyNanOrInfiniteOrAlmostZero(boxWidth, boxHeight)) {
				// There is no return here, so the zeroed result is overwritten by the lines below.
				result.x = result.y = 0f;
			}
			// scale until one match's the edge
			final float widthRatio = boxWidth / maxWidth;
			final float heightRatio = boxHeight / maxHeight;
			final float lowerRatio = Math.min(widthRatio, heightRatio);
			result.x = maxWidth * lowerRatio;
			result.y = maxHeight * lowerRatio;
	}

	@NonNull
	public static PointF uniformSize(final float maxWidth, final float maxHeight, final float boxWidth, final float boxHeight) {
		final PointF size = new PointF();
		uniformSize(maxWidth, maxHeight, boxWidth, boxHeight, size);
		return size;
	}

	/* Create a new rect with scaled size */
	public static void uniformRect(final float rectWidth, final float rectHeight, final float boxMinX, final float boxMinY, final float boxWidth, final float boxHeight, @NonNull final RectF result) {
		if (anyNanOrInfiniteOrAlmostZero(boxWidth, boxHeight)) {
			// There is no return here, so the zeroed result is overwritten by the lines below.
			result.left = result.top = result.right = result.bottom = 0f;
		}
		// scale until one match's the edge
		final float widthRatio = boxWidth / rectWidth;
		final float heightRatio = boxHeight / rectHeight;
		final float lowerRatio = Math.min(widthRatio, heightRatio);
		final float scaleWidth = rectWidth * lowerRatio;
		final float scaleHeight = rectHeight * lowerRatio;
		// place center
		final float x = boxMinX + (boxWidth - scaleWidth) * .5f;
		final float y = boxMinY + (boxHeight - scaleHeight) * .5f;
		result.left = x;
		result.top = y;
		result.right = x + scaleWidth;
		result.bottom = y + scaleHeight;
	}

	@NonNull
	public static RectF uniformRect(final float rectWidth, final float rectHeight, final float boxMinX, final float boxMinY, final float boxWidth, final float boxHeight) {
		final RectF rect = new RectF();
		uniformRect(rectWidth, rectHeight, boxMinX, boxMinY, boxWidth, boxHeight, rect);
		return rect;
	}

	@NonNull
	public static RectF uniformRect(final float maxWidth, final float maxHeight, final float boxWidth, final float boxHeight) {
		return uniformRect(maxWidth, maxHeight, 0f, 0f, boxWidth, boxHeight);

	}

	/* Scale an area to fit within another area */
	@NonNull
	public static PointF fitWithinArea(final float maxArea, final float areaWidth, final float areaHeight) {
		final PointF newSize = new PointF();
		fitWithinArea(maxArea, areaWidth, areaHeight, newSize);
		return newSize;
	}

	/* Scale an area to fit within another area */
	public static void fitWithinArea(final float maxArea, final float areaWidth, final float areaHeight, @NonNull final PointF result) {
		if (anyNanOrInfiniteOrAlmostZero(areaWidth, areaHeight)) {
			result.x = result.y = 0f;
			return;
		}
		final float rectArea = areaWidth * areaHeight;
		// The square root keeps the aspect ratio while scaling the area; for example, a 200x100
		// area with maxArea 5000 gives ratio 0.5 and 100x50.
		final double ratio = Math.sqrt(maxArea / rectArea);
		result.x = (float) (areaWidth * ratio);
		result.y = (float) (areaHeight * ratio);
	}

	public static Point keepWithinArea(final int maxArea, final int width, final int height) {
		// This int product can overflow for very large sizes, which would skip the shrink.
		final int area = width * height;
		if (area > maxArea) {
			final PointF newSize = fitWithinArea(maxArea, width, height);
			// truncate toward zero so the result never exceeds the area
			return new Point((int) newSize.x, (int) newSize.y);
		}
		return new Point(width, height);
	}

	/* Get an inner size that fits within two sizes */
	public static void fitWithinSize(final float maxWidth, final float maxHeight, final float boxWidth, final float boxHeight, @NonNull final PointF result) {
		if (anyNanOrInfiniteOrAlmostZero(boxWidth, boxHeight)) {
			result.x = result.y = 0f;
			return;
		}
		// avoid scaling width while balancing height
		final float longerLimit = Math.max(maxWidth, maxHeight);
		final float shorterLimit = Math.min(maxWidth, maxHeight);
		// if the box is portrait, use the max size as portrait
		if (boxWidth < boxHeight) {
			uniformSize(boxWidth, boxHeight, shorterLimit, longerLimit, result);
		}
		else {
			// if the box is landscape, use the max size as landscape
			uniformSize(boxWidth, boxHeight, longerLimit, shorterLimit, result);
		}
	}

	/* Get an inner size that fits within two sizes */
	public static PointF fitWithinSize(final float maxWidth, final float maxHeight, final float boxWidth, final float boxHeight) {
		final PointF result = new PointF();
		fitWithinSize(maxWidth, maxHeight, boxWidth, boxHeight, result);
		return result;
	}

	/**
	 * Keeps both sides within maxOutputSize while preserving the aspect ratio; sizes already
	 * inside are returned unchanged.
	 */
	public static Point keepInSize(final int maxWidth, final int maxHeight, final int maxOutputSize) {
		if (maxWidth <= maxOutputSize && maxHeight <= maxOutputSize) return new Point(maxWidth, maxHeight);
		final PointF originalSize = new PointF(maxOutputSize, maxOutputSize);
		final PointF newSize = fitWithinSize(originalSize.x, originalSize.y, maxWidth, maxHeight);
		return roundPoint(newSize);
	}


	public static float linearEase(final long elapsedMs, final long totalMs, final float from, final float to) {
		// A zero duration means the animation is already complete.
		if (totalMs == 0) return to;
		// Clamping elapsed time to [0, totalMs] keeps t in [0, 1], so results never overshoot from
		// or to.
		final long limitMs = Math.max(0, Math.min(totalMs, elapsedMs));
		final float t = (float) ((double) limitMs / (double) totalMs);
		return lerp(from, to, t);
	}

	public static float quadraticEaseIn(final long elapsedMs, final long totalMs, final float from, final float to) {
		if (totalMs == 0) return to;
		final long limitMs = Math.max(0, Math.min(totalMs, elapsedMs));
		final float t = (float) ((double) limitMs / (double) totalMs);
		// ease in: t * t
		return (to - from) * t * t + from;
	}

	public static float quadraticEaseOut(final long elapsedMs, final long totalMs, final float from, final float to) {
		if (totalMs == 0) return to;
		final long limitMs = Math.max(0, Math.min(totalMs, elapsedMs));
		final float t = (float) ((double) limitMs / (double) totalMs);
		// ease out: t * (2 - t)
		return -(to - from) * t * (t - 2f) + from;
	}

	public static float quarticEaseIn(final long elapsedMs, final long totalMs, final float from, final float to) {
		if (totalMs == 0) return to;
		final long limitMs = Math.max(0, Math.min(totalMs, elapsedMs));
		final float t = (float) ((double) limitMs / (double) totalMs);
		// ease in: t * t * t * t
		return (to - from) * t * t * t * t + from;
	}

	public static float quarticEaseOut(final long elapsedMs, final long totalMs, final float from, final float to) {
		if (totalMs == 0) return to;
		final long limitMs = Math.max(0, Math.min(totalMs, elapsedMs));
		// Shifting t by one puts it in [-1, 0], so the curve starts fast and settles exactly at to
		// when t is 0.
		final float t = ((float) ((double) limitMs / (double) totalMs)) - 1f;
		// ease out: 1 - (t * t * t * t)
		return -((t * t * t * t - 1f) * (to - from)) + from;
	}

	/* Get the Point corresponding to the given x and y rounded to an int */
	@NonNull
	public static Point roundPoint(final float x, final float y) {
		return new Point(Math.round(x), Math.round(y));
	}

	/* Get the Point corresponding to the given point rounded to an int */
	@NonNull
	public static Point roundPoint(@NonNull final PointF pointF) {
		return roundPoint(pointF.x, pointF.y);
	}

	/* Get a rect rounded off to an int and within limits */
	@NonNull
	public static Rect roundRect(final float left, final float top, final float right, final float bottom, final int limitLeft, final int limitTop, final int limitRight, final int limitBottom) {
		final Rect rect = new Rect(Math.max(Math.round(left), limitLeft),
			Math.max(Math.round(top), limitTop),
			Math.min(Math.round(right), limitRight),
			Math.min(Math.round(bottom), limitBottom));
		return rect;
	}

	/* Get a rect rounded off to an int and within limits */
	@NonNull
	public static Rect roundRect(@NonNull final RectF rectF, final int limitLeft, final int limitTop, final int limitRight, final int limitBottom) {
		return roundRect(rectF.left, rectF.top, rectF.right, rectF.bottom, limitLeft, limitTop, limitRight,
			limitBottom);
	}

	/* Get a rect rounded off to an int */
	@NonNull
	public static Rect roundRect(final float left, final float top, final float right, final float bottom) {
		final Rect rect = new Rect(Math.round(left),
			Math.round(top),
			Math.round(right),
			Math.round(bottom));
		return rect;
	}

	/* Get a rect rounded off to an int */
	@NonNull
	public static Rect roundRect(@NonNull final RectF rectF) {
		return roundRect(rectF.left, rectF.top, rectF.right, rectF.bottom);
	}




	/* Limit a value to a minimum and maximum */
	public static int clamp(final int value, final int min, final int max) {
		return Math.min(Math.max(value, min), max);
	}

	/* Limit a value to a minimum and maximum */
	public static long clamp(final long value, final long min, final long max) {
		return Math.min(Math.max(value, min), max);
	}

	/* Limit a value to a minimum and maximum */
	public static float clamp(final float value, final float min, final float max) {
		return Math.min(Math.max(value, min), max);
	}

	/* Limit a value to a minimum and maximum */
	public static double clamp(final double value, final double min, final double max) {
		return Math.min(Math.max(value, min), max);
	}

	/* Get the maximum value */
	public static int max(final int... values) {
		// With no values this returns Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		for (final int value : values) {
			max = Math.max(max, value);
		}
		return max;
	}

	/* Get the minimum value */
	public static int min(final int... values) {
		// With no values this returns Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (final int value : values) {
			min = Math.min(min, value);
		}
		return min;
	}

	/* Get the maximum value */
	public static float max(final float... values) {
		// With no values this returns negative infinity; a NaN value makes the result NaN.
		float max = Float.NEGATIVE_INFINITY;
		for (final float value : values) {
			max = Math.max(max, value);
		}
		return max;
	}

	/* Get the minimum value */
	public static float min(final float... values) {
		// With no values this returns positive infinity; a NaN value makes the result NaN.
		float min = Float.POSITIVE_INFINITY;
		for (final float value : values) {
			min = Math.min(min, value);
		}
		return min;
	}

	/* Compute the Catmull-Rom spline */
	public static double catmullRom(final double y0, final double y1, final double y2, final double y3, final double t) {
		// Uniform Catmull-Rom: it returns y1 at t = 0 and y2 at t = 1, with y0 and y3 shaping the
		// tangents.
		final double t2 = t * t;
		final double t3 = t2 * t;
		final double v0 = (-t3 + (2.0 * t2) - t) * y0;
		final double v1 = ((3.0 * t3) - (5.0 * t2) + 2.0) * y1;
		final double v2 = (-3.0 * t3 + (4.0 * t2) + t) * y2;
		final double v3 = (t3 - t2) * y3;
		return (v0 + v1 + v2 + v3) * 0.5;
	}

	/* Compute the Catmull-Rom spline */
	public static float catmullRom(final float y0, final float y1, final float y2, final float y3, final float t) {
		final float t2 = t * t;
		final float t3 = t2 * t;
		final float v0 = (-t3 + (2f * t2) - t) * y0;
		final float v1 = ((3f * t3) - (5f * t2) + 2f) * y1;
		final float v2 = (-3f * t3 + (4f * t2) + t) * y2;
		final float v3 = (t3 - t2) * y3;
		return (v0 + v1 + v2 + v3) * 0.5f;
	}

	/* Check if a point is strictly within a bounding box */
	public static boolean containsInBounds(final float x, final float y, final float left, final float top, final float right, final float bottom) {
		// Empty or inverted bounds contain nothing; the right and bottom edges are exclusive.
		if (left >= right) return false;
		if (top >= bottom) return false;
		return (x >= left && x < right) &&
		       (y >= top && y < bottom);
	}

	/* Check if a box is completely inside another box */
	public static boolean containsInBounds(final float lx, final float ly, final float rx, final float ry, final float left, final float top, final float right, final float bottom) {
		if (left >= right) return false;
		if (top >= bottom) return false;
		return (left <= lx && top <= ly) && (right >= rx && bottom >= ry);
	}

	/* Check if a rectangle intersects another rectangle */
	public static boolean intersectBounds(final float lx1, final float ly1, final float rx1, final float ry1,
	                                      final float lx2, final float ly2, final float rx2, final float ry2) {
		// Rectangles that only touch at an edge do not count as intersecting.
		return (lx1 < rx2 && lx2 < rx1 && ly1 < ry2 && ly2 < ry1);
	}

	/* Linear interpolation */
	public static double lerp(final double a, final double b, final double t) {
		return a + (b - a) * t;
	}

	/* Linear interpolation */
	public static float lerp(final float a, final float b, final float t) {
		return a + (b - a) * t;
	}


	/* Round an int up to a power of two */
	public static int makePow2(int n) {
		// Decrementing first keeps exact powers of two unchanged; for example, 8 stays 8 and 9
		// becomes 16. The bit smearing fills every bit below the highest set bit. An input of 0
		// returns 0.
		--n;
		n |= n >> 1;
		n |= n >> 2;
		n |= n >> 4;
		n |= n >> 8;
		n |= n >> 16;
		return n + 1;
	}

	/* Get the cross product of two vectors */
	public static double vectorCross(final double x1, final double y1, final double x2, final double y2) {
		return (x1 * y2) - (y1 * x2);
	}

	/* Get the cross product of two vectors */
	public static float vectorCross(final float x1, final float y1, final float x2, final float y2) {
		return (x1 * y2) - (y1 * x2);
	}

	/* Get the dot product of two vectors */
	public static double vectorDot(final double x1, final double y1, final double x2, final double y2) {
		return (x1 * x2) + (y1 * y2);
	}

	/* Get the dot product of two vectors */
	public static float vectorDot(final float x1, final float y1, final float x2, final float y2) {
		return (x1 * x2) + (y1 * y2);
	}
}
