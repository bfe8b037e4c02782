package tv.dratenix.rendering.views;

/**
 * Options shared by reference with every page the pager creates.
 */
public final class FlipSettings {
    /**
     * Whether the viewer is scale-only.
     * Default is <code>false</code>.
     */
    private boolean mIsScaleOnly;
    public boolean isScaleOnly() { return mIsScaleOnly; }
    public void setScaleOnly(boolean value) { mIsScaleOnly = value; }
}
