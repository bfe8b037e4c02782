/*
 * Ordered set of ink objects keyed by id: a list keeps draw order and a hash map gives lookup, and
 * add, remove and clear update both. Adding an id already present drops the old object from the
 * list and appends the new one at the end.
 */
package tv.dratenix.rendering.ink;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class InkObjectMap implements Iterable<InkObject> {
    private final List<InkObject> mOrder;
    private final Map<String, InkObject> mMap;

    public InkObjectMap() {
        mOrder = new ArrayList<>();
        mMap = new HashMap<>();
    }

    public int size() { return mOrder.size(); }

    public void clear() {
        mOrder.clear();
        mMap.clear();
    }

    public void add(InkObject object) {
        InkObject prev = mMap.get(object.getId());
        if (prev != null) mOrder.remove(prev);
        mMap.put(object.getId(), object);
        mOrder.add(object);
    }

    public InkObject remove(String refId) {
        InkObject prev = mMap.remove(refId);
        if (prev != null) mOrder.remove(prev);
        return prev;
    }

    public boolean contains(String refId){ return mMap.containsKey(refId); }

    public InkObject get(String refId) { return mMap.get(refId); }

    /**
     * False for an empty map.
     */
    public boolean isFront(String refId) { return mOrder.size() > 0 && refId.equals(mOrder.get(0).getId()); }

    public void drawTo(Canvas canvas, int index) {
        // A start index at or past the end draws nothing.
        if (mOrder.size() <= index) return;

        ListIterator<InkObject> itr = mOrder.listIterator(index);
        while (itr.hasNext()) itr.next().drawTo(canvas);
    }

    public void drawTo(Canvas canvas, int index, String trackId, int trackIndex) {
        if (mOrder.size() <= index) return;

        InkObject object = mOrder.get(index);
        // Only when the object at the start index is the tracked one does drawing resume from
        // trackIndex; all later objects are drawn whole.
        if (!object.getId().equals(trackId)) {
            drawTo(canvas, index);
            return;
        }

        object.drawTo(canvas, trackIndex);
        drawTo(canvas, index + 1);
    }

    @Override
    public Iterator<InkObject> iterator() { return mOrder.iterator(); }
}
