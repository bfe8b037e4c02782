/*
 * Lists the five ink tools. Each has a lowercase name that serves as its text form in saved JSON
 * and parcels, and fromString turns that name back into a constant.
 */
package tv.dratenix.rendering.ink;

public enum InkTool {
    ERASER      ("eraser"),
    PENCIL      ("pencil"),
    HIGHLIGHTER ("highlighter"),
    PEN         ("pen"),
    BRUSH       ("brush");

    private String mValue;

    InkTool(String value) {
        mValue = value;
    }

    public static InkTool fromString(String value) {
        return fromString(value, null);
    }

    /**
     * Matching ignores case, so "Pen" gives PEN. Unknown or null text yields defaultValue, which
     * the one-argument overload sets to null.
     */
    public static InkTool fromString(String value, InkTool defaultValue) {
        if (ERASER.mValue.equalsIgnoreCase(value)) {
            return ERASER;
        } else if (PENCIL.mValue.equalsIgnoreCase(value)) {
            return PENCIL;
        } else if (HIGHLIGHTER.mValue.equalsIgnoreCase(value)) {
            return HIGHLIGHTER;
        } else if (BRUSH.mValue.equalsIgnoreCase(value)) {
            return BRUSH;
        } else if (PEN.mValue.equalsIgnoreCase(value)) {
            return PEN;
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
