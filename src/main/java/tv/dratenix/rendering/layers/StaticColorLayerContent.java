/*
 * Fixed-colour content whose colour is set only at construction; the constructor is private, so
 * only the shared WHITE and GRAY instances exist.
 */
package tv.dratenix.rendering.layers;

public class StaticColorLayerContent implements SolidColorLayerContent {
    public static StaticColorLayerContent WHITE = new StaticColorLayerContent(-1);
    public static StaticColorLayerContent GRAY = new StaticColorLayerContent(-7829368);
    private int mColor;

    private StaticColorLayerContent(int color) {
        this.mColor = color;
    }

    public int getColor() {
        return this.mColor;
    }
}
