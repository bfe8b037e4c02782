/*
 * Keeps two slots, front and back, so a producer can fill the back while readers use the front,
 * then swap them with flip(). Both slots start as null.
 */
package tv.dratenix.utils;

import java.util.ArrayList;

public class DoubleBuffered<TElement> {

    private int mFrontIndex;

    private final ArrayList<TElement> mItems = new ArrayList<>(2);

    public DoubleBuffered() {
        mItems.add(null);
        mItems.add(null);
    }

    public int getFrontIndex() {
        return mFrontIndex;
    }

    public int getBackIndex() {
        // The front index starts at 0 and is only set from here, so it stays 0 or 1: (0+1)%2=1 and
        // (1+1)%2=0.
        return (mFrontIndex + 1) % 2;
    }

    public TElement getFront() {
        return mItems.get(getFrontIndex());
    }

    public void setFront(TElement value) {
        mItems.set(getFrontIndex(), value);
    }

    public TElement getBack() {
        return mItems.get(getBackIndex());
    }

    public void setBack(TElement value) {
        mItems.set(getBackIndex(), value);
    }

    public void flip() {
        mFrontIndex = getBackIndex();
    }

}
