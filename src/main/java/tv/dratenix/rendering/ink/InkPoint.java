package tv.dratenix.rendering.ink;

/**
 * An immutable point of an ink stroke in canvas coordinates, with the stroke width there.
 */
public final class InkPoint {
    public final float x;
    public final float y;
    public final float width;

    /**
     * Nothing is checked, so a negative width gives a negative radius.
     */
    public InkPoint(float x, float y, float width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /**
     * Half the width: the outline is built from circles of this radius around each point.
     */
    public float getRadius() {
        // Width 6 gives radius 3.
        return width * 0.5f;
    }
}
