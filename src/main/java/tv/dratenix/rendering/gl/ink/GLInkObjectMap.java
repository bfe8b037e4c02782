/*
 * Keeps ink objects keyed by id while preserving insertion order, so callers can look up or remove
 * by id and draw in order from a given position. attach stores the result of share() and replaces
 * any entry with the same id. detach hands the removed object back without closing it, while clear
 * and close close every held object.
 */
package tv.dratenix.rendering.gl.ink;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import tv.dratenix.utils.ScaleTranslation;

public class GLInkObjectMap implements Iterable<GLInkObject>, Closeable {
    private final List<GLInkObject> mOrder;
    private final Map<String, GLInkObject> mMap;

    public int size() {
        return this.mOrder.size();
    }

    public GLInkObjectMap() {
        this.mOrder = new ArrayList<>();
        this.mMap = new HashMap<>();
    }

    public void clear() {
        for (GLInkObject objOnstable : this.mOrder) {
            objOnstable.close();
        }
        this.mOrder.clear();
        this.mMap.clear();
    }

    /**
     * Re-attaching an existing id moves it to the end, e.g. order [a, b] becomes [b, a'] after
     * attaching a again. share() runs before the old entry is closed, which matters when the
     * argument is the stored object itself.
     */
    public void attach(GLInkObject object) {
        GLInkObject old = this.mMap.get(object.getId());
        if (old != null) {
            this.mOrder.remove(old);
        }
        GLInkObject shareObj = object.share();
        this.mMap.put(object.getId(), shareObj);
        this.mOrder.add(shareObj);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Returns null for an unknown id; the caller then owns the object and closes it, as the
     * manager does with try-with-resources.
     */
    public GLInkObject detach(String objectId) {
        GLInkObject obj = this.mMap.remove(objectId);
        if (obj != null) {
            this.mOrder.remove(obj);
        }
        return obj;
    }

    public boolean contains(String id) {
        return this.mMap.containsKey(id);
    }

    public GLInkObject get(String id) {
        return this.mMap.get(id);
    }

    public boolean isFront(String id) {
        return this.mOrder.size() > 0 && id.equals(this.mOrder.get(0).getId());
    }

    public void drawTo(GLInkRenderTarget target, ScaleTranslation translation, int index) {
        // An index at or past the size draws nothing; every later object is drawn from its own
        // start (0).
        if (this.mOrder.size() <= index) {
            return;
        }
        ListIterator<GLInkObject> objIter = this.mOrder.listIterator(index);
        while (objIter.hasNext()) {
            objIter.next().drawTo(target, translation, 0);
        }
    }

    public void drawTo(
            GLInkRenderTarget target,
            ScaleTranslation translation,
            int index,
            String incompleteId,
            int incompleteIndex
    ) {
        if (this.mOrder.size() <= index) {
            return;
        }
        GLInkObject incompleteObj = this.mOrder.get(index);
        // With order [a, b, c], index 1, incompleteId "b" and incompleteIndex 5, b resumes from 5
        // and c is drawn in full; a different id redraws b from 0.
        if (!incompleteObj.getId().equals(incompleteId)) {
            // 途中まで描画したオブジェクトではないので最初から描画する
            this.drawTo(target, translation, index);
            return;
        }
        incompleteObj.drawTo(target, translation, incompleteIndex);
        this.drawTo(target, translation, index + 1);
    }

    @Override
    public Iterator<GLInkObject> iterator() {
        return this.mOrder.iterator();
    }

    @Override
    public void close() {
        for (GLInkObject objOnstable : this.mOrder) {
            objOnstable.close();
        }
        this.mOrder.clear();
        this.mMap.clear();
    }
}
