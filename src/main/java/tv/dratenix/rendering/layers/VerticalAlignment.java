/*
 * Vertical placement read by TextRenderer for text lines and their background.
 */
package tv.dratenix.rendering.layers;

public enum VerticalAlignment {
	TOP, MIDDLE, BOTTOM
}
