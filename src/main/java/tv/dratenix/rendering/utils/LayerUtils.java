/*
 * Throws IllegalArgumentException when the content width or height is not positive.
 */
package tv.dratenix.rendering.utils;

public class LayerUtils {
	private LayerUtils() {
	}

	public static void ensureContentSize(float width, float height) {
		if (width <= 0.0F || height <= 0.0F) {
			throw new IllegalArgumentException("Invalid content size.");
		}
	}
}
