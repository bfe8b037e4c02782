/*
 * Supplies the fill colour, which SolidColorLayer queries on every frame check.
 */
package tv.dratenix.rendering.layers;

public interface SolidColorLayerContent {
        int getColor();
}
