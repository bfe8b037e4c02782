/*
 * A batch of ink objects with a flag telling whether applying it shows them or removes them;
 * invert flips the flag and, when it becomes showing, calls reId on every object.
 */
package tv.dratenix.rendering.ink;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public final class InkOperation implements Iterable<InkObject> {
    private boolean mDisplay;
    private final Deque<InkObject> mObjects;

    public InkOperation(boolean mDisplay) {
        this.mDisplay = mDisplay;
        mObjects = new ArrayDeque<>();
    }

    public InkOperation(boolean mDisplay, Deque<InkObject> objects) {
        this.mDisplay = mDisplay;
        // Uses the given deque itself.
        this.mObjects = objects;
    }

    public boolean isDisplay() { return mDisplay; }

    public void invert() {
        mDisplay = !mDisplay;
        if (mDisplay) for (InkObject object : mObjects) object.reId();
    }

    @Override
    public Iterator<InkObject> iterator() { return mObjects.iterator(); }

    public void add(InkObject obj) { mObjects.addLast(obj); }
}
