/*
 * Keeps ink objects in three ordered layers, drawn as base, stable, then unstable, plus one stroke
 * in progress, all under one read/write lock. merge fills the base and stable layers from data
 * sets. A finished stroke joins the unstable layer and the undo history, and clear, undo and redo
 * also go through that history. Layer changes set a dirty flag that saveDirtyDataSet turns into a
 * snapshot, and drawTo draws incrementally from a SeekPoint the caller holds.
 */
package tv.dratenix.rendering.ink;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.rendering.utils.FrameInvalidator;

public final class InkObjectManager {
    /**
     * Caller-owned drawTo cursor: mIndex counts objects already drawn across the base, stable and
     * unstable layers, and mTrackId with mTrackIndex record progress inside one tracked stroke.
     */
    public static final class SeekPoint {
        private int mIndex;
        private String mTrackId;
        private int mTrackIndex;
        public void reset() {
            mIndex = 0;
            mTrackId = null;
            mTrackIndex = 0;
        }
        public boolean isEmpty() {
            return mIndex == 0 && (mTrackIndex == 0 || mTrackId == null);
        }
    }
    /**
     * Collects the path and paint of an uncacheable stroke inside drawTo; mIndex is the position
     * the last append returned, and zero means nothing was appended.
     */
    public static final class PathSet {
        private Paint mPaint  = new Paint();
        private Path  mPath   = new Path();
        private int   mIndex;
        public void reset() {
            mPaint.reset();
            mPath.reset();
            mIndex = 0;
        }
        public boolean isEmpty() {
            return mIndex <= 0;
        }
        public void draw(Canvas canvas) {
            if (isEmpty()) {
                return;
            }
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * Cleared only by clearDirty and saveDirtyDataSet; starting a stroke or adding points does not
     * set it.
     */
    private boolean mIsDirty;
    private InkStrokeTracker mStrokeTracker;
    private final FrameInvalidator mInvalidator;
    private final InkObjectMap mBaseMap, mStableMap, mUnstableMap;
    private final InkOperationHistory mHistory;
    private ReentrantReadWriteLock mLock;
    private long mGeneration;

    public InkObjectManager(FrameInvalidator invalidator) {
        this.mInvalidator = invalidator;
        mBaseMap     = new InkObjectMap();
        mStableMap   = new InkObjectMap();
        mUnstableMap = new InkObjectMap();
        mHistory  = new InkOperationHistory();
        mLock = new ReentrantReadWriteLock();
    }

    public void saveHistoryTo(@NonNull JsonWriter writer) throws IOException {
        mLock.readLock().lock();
        try {
            mHistory.saveTo(writer);
        } finally {
            mLock.readLock().unlock();
        }
    }
    public void restoreHistoryFrom(@NonNull JsonReader reader) throws IOException {
        mLock.writeLock().lock();
        try {
            mHistory.restoreFrom(reader);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean isDirty() {
        mLock.readLock().lock();
        try {
            return mIsDirty;
        } finally {
            mLock.readLock().unlock();
        }
    }

    public void clearDirty() {
        mLock.writeLock().lock();
        try {
            mIsDirty = false;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Takes no lock; saveDirtyDataSet calls it under the write lock. Packing follows the base,
     * stable, unstable order that drawTo uses.
     */
    public InkObjectDataSet unsafeMakeDataSet(float width, float height) {
        List<InkObjectData> contents = new ArrayList<>();
        InkObjectData data;

        for (InkObject object : mBaseMap) {
            data = object.pack();
            contents.add(data);
        }

        for (InkObject object : mStableMap) {
            data = object.pack();
            contents.add(data);
        }

        for (InkObject object : mUnstableMap) {
            data = object.pack();
            contents.add(data);
        }

        return new ImmutableInkObjectDataSet(mGeneration, width, height, contents);
    }

    public InkObjectDataSet saveDirtyDataSet(float width, float height) {
        // The snapshot and the flag reset happen under one write lock, so no change made between
        // them is lost; null means nothing changed since the last save.
        mLock.writeLock().lock();
        try {
            if (mIsDirty) {
                InkObjectDataSet dataSet = unsafeMakeDataSet(width, height);
                mIsDirty = false;
                return dataSet;
            } else return null;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void merge(InkObjectDataSet dataSet) {
        mLock.writeLock().lock();
        try {
            mGeneration = dataSet.getGeneration();

            // Base objects are appended, replacing any object with the same id; a data set that
            // ignores the base empties the layer instead. Objects that inflate to null are
            // skipped.
            if (!dataSet.isIgnoreBase()) {
                Iterable<InkObjectData> base = dataSet.tryGetBase();

                if (base != null)
                    for (InkObjectData serialObject : base) {
                        InkObject object = serialObject.inflate();
                        if (object != null) pushBaseObject(object);
                    }
            } else removeBaseObjects();

            for (InkObjectData serialObject : dataSet.getContents()) {
                InkObject object = serialObject.inflate();
                if (object != null) pushStableObject(object);
            }

            // Garbage is applied after the contents, so an id listed in both ends up removed.
            Iterable<String> garbage = dataSet.tryGetGarbage();
            if (garbage != null) for (String refId : garbage) removeStableObject(refId);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void invalidate() { mInvalidator.invalidate(); }

    private void pushBaseObject(InkObject baseObject) {
        mBaseMap.add(baseObject);

        // With no stable or unstable objects, the new object is last in draw order, so an update
        // is enough; otherwise it lands beneath objects already drawn and the frame is
        // invalidated.
        if (mStableMap.size() > 0 || mUnstableMap.size() > 0) {
            mInvalidator.invalidate();
        } else {
            mInvalidator.update();
        }

        mIsDirty = true;
    }

    private void removeBaseObjects() {
        if (mBaseMap.size() <= 0) return;

        mBaseMap.clear();
        mInvalidator.invalidate();

        mIsDirty = true;
    }

    private void pushStableObject(InkObject stableObject) {
        // Ids that the history marks as deleted by a local clear or undo stay out.
        if (mHistory.isDeleted(stableObject.getId())) return;

        // A local unstable object with the same id is moved to stable in place of the incoming
        // copy. Example: unstable holds A and B, and A arrives; A goes to stable, B stays above
        // it, so the frame is invalidated.
        InkObject unstableObject = mUnstableMap.remove(stableObject.getId());

        if (unstableObject != null) {
            mStableMap.add(unstableObject);
        } else {
            mStableMap.add(stableObject);
        }

        if (mUnstableMap.size() > 0) {
            mInvalidator.invalidate();
        } else {
            mInvalidator.update();
        }

        mIsDirty = true;
    }

    private void removeStableObject(String refId) {
        // The id is forgotten even when it is absent from stable, so later pushes of this id are
        // no longer blocked; the unstable layer is not searched.
        mHistory.forgetDeleted(refId);

        if (mStableMap.remove(refId) == null) return;

        mInvalidator.invalidate();

        mIsDirty = true;
    }

    private void pushUnstableObject(InkObject unstableObject) {
        mUnstableMap.add(unstableObject);

        // A display operation holding just this stroke lets undo remove it; pushing it also
        // empties the redo stack.
        InkOperation operation = new InkOperation(true);
        operation.add(unstableObject);
        mHistory.push(operation);

        mInvalidator.update();

        mIsDirty = true;
    }

    private boolean unsafeCanClear() {
        return mUnstableMap.size() > 0 || mStableMap.size() > 0 || mBaseMap.size() > 0;
    }

    private boolean unsafeCanUndo() { return mHistory.canUndo(); }

    private boolean unsafeCanRedo() { return mHistory.canRedo(); }

    public boolean canClear() {
        mLock.readLock().lock();
        try {
            return unsafeCanClear();
        } finally {
            mLock.readLock().unlock();
        }
    }

    public boolean canUndo() {
        mLock.readLock().lock();
        try {
            return unsafeCanUndo();
        } finally {
            mLock.readLock().unlock();
        }
    }

    public boolean canRedo() {
        mLock.readLock().lock();
        try {
            return unsafeCanRedo();
        } finally {
            mLock.readLock().unlock();
        }
    }


    public void clear() {
        mLock.writeLock().lock();
        try {
            if (!unsafeCanClear()) return;

            // A removal operation over all three layers marks each id deleted and lets undo
            // restore them, all into the unstable layer: with base X and stable Y, clear then undo
            // leaves X and Y unstable.
            InkOperation operation = new InkOperation(false);
            for (InkObject object : mBaseMap) operation.add(object);
            for (InkObject object : mStableMap) operation.add(object);
            for (InkObject object : mUnstableMap) operation.add(object);
            mHistory.push(operation);

            mBaseMap.clear();
            mStableMap.clear();
            mUnstableMap.clear();

            mInvalidator.invalidate();

            mIsDirty = true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void undo() {
        mLock.writeLock().lock();
        try {
            if (!unsafeCanUndo()) return;

            // The history returns the operation already inverted, so undoing a stroke removes it
            // and undoing a clear shows its objects again.
            InkOperation operation = mHistory.undo();
            runOperation(operation);

            mInvalidator.invalidate();

            mIsDirty = true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void redo() {
        mLock.writeLock().lock();
        try {
            if (!unsafeCanRedo()) return;

            InkOperation operation = mHistory.redo();
            runOperation(operation);

            mInvalidator.invalidate();

            mIsDirty = true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    private void runOperation(InkOperation operation) {
        // Shown objects always go to the unstable layer. Removal looks in the unstable layer
        // first, then stable; the base layer is never searched.
        if (operation.isDisplay()) {
            for (InkObject object : operation) mUnstableMap.add(object);
        } else {
            InkObject object;
            for (InkObject o : operation) {
                object = mUnstableMap.remove(o.getId());
                if (object == null) mStableMap.remove(o.getId());
            }
        }
    }

    public void beginStroke(InkStrokeTracker tracker) {
        mLock.writeLock().lock();
        try {
            // A tracker already in progress is replaced without being detached, so its stroke is
            // not recorded.
            mStrokeTracker = tracker;
            mInvalidator.update();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void pushStrokePoint(StrokePoint p) {
        mLock.writeLock().lock();
        try {
            if (mStrokeTracker == null) return;
            if (mStrokeTracker.tryPush(p)) mInvalidator.update();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void endStroke() {
        mLock.writeLock().lock();
        try {
            if (mStrokeTracker == null) return;
            // A null result from detach records nothing, but the tracker is still cleared.
            InkObject object = mStrokeTracker.detach();
            mStrokeTracker = null;
            if (object != null) pushUnstableObject(object);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Draws everything from the seek point onward and advances it.
     * Returns false when the current stroke is uncacheable and its path was
     * appended to the path set instead of being drawn.
     */
    public boolean drawTo(Canvas canvas, SeekPoint point, PathSet pathSet) {
        mLock.readLock().lock();
        try {
            // Example: base 2, stable 3, unstable 1, mIndex 0. Base draws from 0 and mIndex
            // becomes 2, stable draws from 0 and mIndex becomes 5, unstable draws from 0 and
            // mIndex becomes 6. A repeat call with unchanged layers skips all three blocks and
            // draws only the live stroke.
            int baseCount = mBaseMap.size();
            if (point.mIndex < baseCount) {
                mBaseMap.drawTo(canvas, point.mIndex);
                point.mIndex = baseCount;
            }

            int stableCount = mStableMap.size();
            if (point.mIndex >= baseCount && point.mIndex < baseCount + stableCount) {
                mStableMap.drawTo(canvas, point.mIndex - baseCount);
                point.mIndex = baseCount + stableCount;
            }

            baseCount = baseCount + stableCount;
            int unstableCount = mUnstableMap.size();
            if (point.mIndex >= baseCount && point.mIndex < baseCount + unstableCount) {
                // The track state lets a just-finished stroke resume from the index that live
                // drawing reached. Afterwards the track state and path set are reset, since the
                // stroke now belongs to the layers.
                mUnstableMap.drawTo(canvas, point.mIndex - baseCount, point.mTrackId, point.mTrackIndex);
                point.mIndex = baseCount + unstableCount;
                point.mTrackId = null;
                point.mTrackIndex = 0;
                pathSet.reset();
            }

            if (mStrokeTracker != null) {
                // A new live stroke restarts tracking at zero and drops the previous stroke's
                // collected path.
                if (!mStrokeTracker.getId().equals(point.mTrackId)) {
                    point.mTrackIndex = 0;
                    point.mTrackId = mStrokeTracker.getId();
                    pathSet.reset();
                }

                if (!mStrokeTracker.isUncacheable()) {
                    point.mTrackIndex = mStrokeTracker.drawTo(canvas, point.mTrackIndex);
                } else {
                    pathSet.mIndex = mStrokeTracker.appendUncacheableTo(pathSet.mPath, pathSet.mPaint, pathSet.mIndex);
                    return false;
                }
            }

            return true;
        } finally {
            mLock.readLock().unlock();
        }
    }
}
