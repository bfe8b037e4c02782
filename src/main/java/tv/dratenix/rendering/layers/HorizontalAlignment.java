/*
 * Three horizontal alignment options: left, center and right.
 */
package tv.dratenix.rendering.layers;

public enum HorizontalAlignment {
    LEFT,
    CENTER,
    RIGHT
}
