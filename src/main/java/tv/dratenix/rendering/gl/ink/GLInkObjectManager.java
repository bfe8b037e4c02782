package tv.dratenix.rendering.gl.ink;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.rendering.gl.core.GLSprite;
import tv.dratenix.rendering.ink.ImmutableInkObjectDataSet;
import tv.dratenix.rendering.ink.InkObjectData;
import tv.dratenix.rendering.ink.InkObjectDataPublisher;
import tv.dratenix.rendering.ink.InkObjectDataSet;
import tv.dratenix.rendering.ink.StrokePoint;
import tv.dratenix.rendering.utils.FrameInvalidator;
import tv.dratenix.utils.ScaleTranslation;

/**
 * This class manages whole {@link GLInkObject} for one canvas.
 * That class holds data separately as follows, for asynchronous manipulation design:
 * <ul>
 *     <li>All {@link GLInkObject} that has base texture: {@link GLInkObjectManager#mBaseMap}</li>
 *     <li>All {@link GLInkObject} that is <strong>stable</strong>: {@link GLInkObjectManager#mStableMap}</li>
 *     <li>All {@link GLInkObject} that is <strong>unstable</strong>: {@link GLInkObjectManager#mUnstableMap}</li>
 *     <li>Invoked {@link tv.dratenix.rendering.gl.ink.GLInkOperation}s to determine Undo/Redo history: {@link GLInkObjectManager#mHistory}</li>
 * </ul>
 *
 * It implements some manipulations;
 * <ul>
 *     <li>Undo/Redo</li>
 *     <li>Clear all object</li>
 *     <li>Begin a new stroke</li>
 *     <li>Push a new point to the pending stroke</li>
 *     <li>Cancel or complete the pending stroke</li>
 *     <li>Merge from {@link tv.dratenix.rendering.ink.InkObjectDataSet}</li>
 *     <li>Save dirty data set to {@link tv.dratenix.rendering.ink.InkObjectDataSet}</li>
 * </ul>
 */
public class GLInkObjectManager implements Closeable {
    private final FrameInvalidator mInvalidator;
    private InkObjectDataPublisher mPublisher;
    /**
     * Generation of the last merged data set; every data set this manager makes carries this
     * value.
     */
    private long mGeneration;
    private final GLInkObjectMap mBaseMap;
    private final GLInkObjectMap mStableMap;
    private final GLInkObjectMap mUnstableMap;
    private final GLInkOperationHistory mHistory;
    private GLInkStrokeTracker mStrokeTracker;
    private GLInkStrokeDrawer mLastStrokeDrawer;
    private boolean mIsDirty;
    /**
     * Guards the three maps, the history, the stroke tracker and the dirty flag. The draw methods
     * take only the read lock.
     */
    private ReentrantReadWriteLock mLock;

    /**
     * Create new {@link GLInkObjectManager} object.
     * @param invalidator {@link FrameInvalidator} invalidator for invalidating rendering frame.
     * @param publisher {@link InkObjectDataPublisher} implementation for publishing ink objects.
     */
    public GLInkObjectManager(
            FrameInvalidator invalidator,
            InkObjectDataPublisher publisher
    ) {
        this.mInvalidator = invalidator;
        this.mPublisher = publisher;
        this.mBaseMap = new GLInkObjectMap();
        this.mStableMap = new GLInkObjectMap();
        this.mUnstableMap = new GLInkObjectMap();
        this.mHistory = new GLInkOperationHistory();
        this.mLock = new ReentrantReadWriteLock();
    }

    /**
     * Save current state for Undo/Redo to {@link GLInkOperationHistory.SavedState}
     * @return Read only {@link GLInkOperationHistory.SavedState} to restore.
     */
    public GLInkOperationHistory.SavedState saveHistory() {
        this.mLock.readLock().lock();
        try {
            return this.mHistory.saveState();
        } finally {
            this.mLock.readLock().unlock();
        }
    }

    /**
     * Restore current history state to save state argument.
     * @param state Saved state given by {@link GLInkObjectManager#saveHistory()}
     * @throws IOException Throws if restoring state is invalid.
     */
    public void restoreHistory(
            GLInkOperationHistory.SavedState state
    ) throws IOException {
        this.mLock.writeLock().lock();
        try {
            this.mHistory.restoreState(state);
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Determine this manager is dirty or not. This dirty flag becomes true if changed contents of:
     * <ul>
     *     <li>{@link GLInkObjectManager#mBaseMap}</li>
     *     <li>{@link GLInkObjectManager#mStableMap}</li>
     *     <li>{@link GLInkObjectManager#mUnstableMap}</li>
     * </ul>
     * @return Returns dirty flag.
     */
    public boolean isDirty() {
        this.mLock.readLock().lock();
        try {
            return this.mIsDirty;
        } finally {
            this.mLock.readLock().unlock();
        }
    }

    /**
     * Clear dirty flag. This method should be called after that manager's contents exported
     * to {@linkplain tv.dratenix.rendering.ink.InkObjectDataSet InkObjectDataSet}.
     */
    public void clearDirty() {
        this.mLock.writeLock().lock();
        try {
            this.mIsDirty = false;
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Create new {@link tv.dratenix.rendering.ink.InkObjectDataSet} from Stroke Map contents.
     * <strong>Please notice that this method is the unsafe operation.</strong>
     * @param width Width of rendering frame.
     * @param height Height of rendering frame.
     * @return A instance of {@link tv.dratenix.rendering.ink.InkObjectDataSet} that contains packed
     * data of whole contents of mBaseMap, mStableMap, mUnstableMap.
     */
    public InkObjectDataSet unsafeMakeDataSet(
            float width,
            float height
    ) {
        // This takes no lock itself. Objects are packed in base, stable, unstable order, each in
        // its map's draw order.
        ArrayList<InkObjectData> objects = new ArrayList<>();
        for (GLInkObject object : this.mBaseMap) {
            objects.add(object.pack());
        }
        for (GLInkObject object : this.mStableMap) {
            objects.add(object.pack());
        }
        for (GLInkObject object : this.mUnstableMap) {
            objects.add(object.pack());
        }
        return new ImmutableInkObjectDataSet(
                this.mGeneration,
                width,
                height,
                objects
        );
    }

    /**
     * Create an {@link tv.dratenix.rendering.ink.InkObjectDataSet} if this manager is dirty.
     * This method may returns null if a manager is clean.
     * @param width Width of rendering frame.
     * @param height Height of rendering frame.
     * @return A instance of {@link tv.dratenix.rendering.ink.InkObjectDataSet} that contains packed
     * data of whole contents of mBaseMap, mStableMap, mUnstableMap, or null if this manager is clean.
     */
    public InkObjectDataSet saveDirtyDataSet(
            float width,
            float height
    ) {
        this.mLock.writeLock().lock();
        try {
            if (!this.mIsDirty) {
                return null;
            }

            // Making the data set and clearing the flag under one write lock means no change can
            // land between the two steps and be lost.
            InkObjectDataSet dataSet = this.unsafeMakeDataSet(width, height);
            this.mIsDirty = false;
            return dataSet;
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Merge an {@link tv.dratenix.rendering.ink.InkObjectDataSet} into mStableMap or mBaseMap.
     * Objects listed as garbage in the data set are removed from mStableMap.
     *
     * @param dataSet {@link tv.dratenix.rendering.ink.InkObjectDataSet} to merge.
     */
    public void merge(InkObjectDataSet dataSet) {
        // The whole merge runs under the write lock, so drawing never sees base, contents and
        // garbage half applied. The generation is taken from every data set, even when its base is
        // ignored.
        this.mLock.writeLock().lock();
        try {
            //
            // 下敷きを更新する場合
            //
            this.mGeneration = dataSet.getGeneration();
            // A base that is not ignored but comes back null leaves the current base objects as
            // they are. An ignored base drops them all.
            if (!dataSet.isIgnoreBase()) {
                Iterable<InkObjectData> objects = dataSet.tryGetBase();
                if (objects != null) {
                    // このデータの下敷きが更新される場合はベースを更新
                    for (InkObjectData object : objects) {
                        // The inflated handle is closed when the block ends, because the map keeps
                        // its own copy from share(). A null inflation is skipped.
                        try (GLInkObject inflated = object.glInflate()) {
                            if (inflated != null) {
                                this.pushBaseObject(inflated);
                            }
                        }
                    }
                }
            } else {
                // 下敷きが無視されるので破棄する
                this.removeBaseObjects();
            }

            //
            // すでにある stable stroke を更新する処理
            //
            for (InkObjectData object : dataSet.getContents()) {
                // attach replaces an object with the same id and moves it to the end of the draw
                // order, so the last entry for an id wins.
                try (GLInkObject inflated = object.glInflate()) {
                    if (inflated != null) {
                        // 連続して stable stroke は更新されるので、早い者勝ちじゃなく最後勝ちとする
                        this.pushStableObject(inflated);
                    }
                }
            }

            //
            // データセットから消されるオブジェクトの処理
            //
            Iterable<String> objectIds = dataSet.tryGetGarbage();
            // Garbage is applied after contents, so an id listed in both ends up removed.
            if (objectIds != null) {
                for (String objectId : objectIds) {
                    this.removeStableObject(objectId);
                }
            }
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Invalidate this manager.
     * Note: that <strong>mIsDirty</strong> flag does <strong>NOT</strong> changed in this method.
     */
    public void invalidate() {
        this.mInvalidator.invalidate();
    }

    /**
     * Push a {@link GLInkObject} into {@link GLInkObjectManager#mBaseMap}.
     * Invalidate frame if {@link GLInkObjectManager#mStableMap} or {@link GLInkObjectManager#mUnstableMap} has
     * more than one object in it. Otherwise this call {@link FrameInvalidator#update()}.
     * Additionally, set dirty flag.
     *
     * @param object {@link GLInkObject} to push.
     */
    private void pushBaseObject(GLInkObject object) {
        // Base objects draw before stable and unstable ones. A base object appended while those
        // exist falls inside the range a SeekPoint has already passed, so only a full invalidate
        // shows it. With nothing after it, update draws just the new tail.
        this.mBaseMap.attach(object);
        if (this.mStableMap.size() > 0 || this.mUnstableMap.size() > 0) {
            // このストローク以降に更新しなければいけないストロークがある場合無効化
            this.mInvalidator.invalidate();
        } else {
            // それ以外はとりあえず更新するだけで良い
            this.mInvalidator.update();
        }
        this.mIsDirty = true;
    }

    /**
     * Simple remove all base objects that exists in {@link GLInkObjectManager#mBaseMap}.
     * If {@link GLInkObjectManager#mBaseMap} is empty, this method does nothing.
     * Otherwise invalidate frame and set dirty flag.
     */
    private void removeBaseObjects() {
        if (this.mBaseMap.size() <= 0) {
            return;
        }

        this.mBaseMap.clear();
        this.mInvalidator.invalidate();
        this.mIsDirty = true;
    }

    /**
     * Push a {@link GLInkObject} into {@link GLInkObjectManager#mStableMap}.
     * If mUnstableMap holds a {@link GLInkObject} that has the same {@link GLInkObject#getId()},
     * that object is moved from mUnstableMap into mStableMap instead.
     * Then invalidate frame if {@link GLInkObjectManager#mUnstableMap} has more than one object in it.
     * Otherwise this method {@link FrameInvalidator#update()}.
     * Additionally, set dirty flag.
     *
     * @param object {@link GLInkObject} to push.
     */
    private void pushStableObject(GLInkObject object) {
        // An id the history marks as deleted is ignored, so a stable copy arriving later does not
        // bring it back.
        if (this.mHistory.isDeleted(object.getId())) {
            // すでに削除されたので、後から追加することは禁止
            return;
        }

        // If the stroke is still unstable, the local object is moved and the incoming one is
        // dropped. Either way the stable map keeps its own share, and the detached handle is
        // closed when the block ends.
        try (GLInkObject couldBeStable = this.mUnstableMap.detach(object.getId())) {
            if (couldBeStable != null) {
                this.mStableMap.attach(couldBeStable);
            } else {
                this.mStableMap.attach(object);
            }
        }

        // Stable objects draw before unstable ones, so any unstable object means the new stable
        // one lands inside the range already drawn.
        if (this.mUnstableMap.size() > 0) {
            // Unstableのものがある場合無効化
            this.mInvalidator.invalidate();
        } else {
            // それ以外はとりあえず更新するだけで良い
            this.mInvalidator.update();
        }
        this.mIsDirty = true;
    }

    /**
     * Remove a {@link GLInkObject} display from {@link GLInkObjectManager#mStableMap}.
     * Another contents of mStableMap will not be affected.
     * Invalidate frame and set dirty flag if {@link GLInkObjectManager#mStableMap} has the target {@link GLInkObject}.
     *
     * @param objectId {@link GLInkObject#getId()} of {@link GLInkObject} to remove from {@link GLInkObjectManager#mStableMap}.
     */
    private void removeStableObject(String objectId) {
        // The deleted mark is cleared first, so pushStableObject no longer blocks this id, even
        // when the stable map does not hold it.
        this.mHistory.forgetDeleted(objectId);
        try (GLInkObject targetObject = this.mStableMap.detach(objectId)) {
            if (targetObject != null) {
                this.mInvalidator.invalidate();
                this.mIsDirty = true;
            }
        }
    }

    /**
     * Push a {@link GLInkObject} into {@link GLInkObjectManager#mUnstableMap}.
     * Then also push a single {@link GLInkOperation} into {@link GLInkOperationHistory} for Undo/Redo.
     * This method publishes the unstable stroke through {@link InkObjectDataPublisher},
     * or pushes it into mStableMap directly if it cannot be published.
     * @param object {@link GLInkObject} to push.
     */
    private void pushUnstableObject(GLInkObject object) {
        //
        // 一つの Stroke を一つの Operation に
        //
        this.mUnstableMap.attach(object);
        // Each completed stroke becomes its own history entry holding only this object.
        GLInkOperation singleOperation = new GLInkOperation(true);
        singleOperation.attach(object);
        this.mHistory.push(singleOperation);

        //
        // オブジェクトの送信（失敗時は即時 Stable 化
        //
        if (this.mPublisher.canPublish()) {
            this.mPublisher.addObject(object.pack());
            // The stroke was appended at the end of the draw order, so update is enough.
            this.mInvalidator.update();
            this.mIsDirty = true;
        } else {
            // Unstable なデータの送信に失敗したので直接 Stable へ
            this.pushStableObject(object);
        }
    }

    /**
     * Can clear this manager or not
     * @return return true if a manager has more than one object in an any object maps.
     */
    private boolean unsafeCanClear() {
        // True when any map holds at least one object.
        return this.mUnstableMap.size() > 0 || this.mStableMap.size() > 0 || this.mBaseMap.size() > 0;
    }

    /**
     * Can Undo or not
     * @return return true if this method available.
     */
    private boolean unsafeCanUndo() {
        return this.mHistory.canUndo();
    }

    /**
     * Can Redo or not
     * @return return true if this method available.
     */
    private boolean unsafeCanRedo() {
        return this.mHistory.canRedo();
    }

    /**
     * Can clear this manager or not
     * @return return true if a manager has more than one object in an any object maps.
     */
    public boolean canClear() {
        this.mLock.readLock().lock();
        try {
            return this.unsafeCanClear();
        } finally {
            this.mLock.readLock().unlock();
        }
    }

    /**
     * Can Undo or not
     * @return return true if this method available.
     */
    public boolean canUndo() {
        this.mLock.readLock().lock();
        try {
            return this.unsafeCanUndo();
        } finally {
            this.mLock.readLock().unlock();
        }
    }

    /**
     * Can Redo or not
     * @return return true if this method available.
     */
    public boolean canRedo() {
        this.mLock.readLock().lock();
        try {
            return this.unsafeCanRedo();
        } finally {
            this.mLock.readLock().unlock();
        }
    }

    /**
     * Clear all object in this manager.
     * This method push current objects into {@link GLInkOperationHistory} for Undo/Redo.
     * Note: that If there is no object for clearing, this method does nothing.
     */
    public void clear() {
        this.mLock.writeLock().lock();
        try {
            if (!this.unsafeCanClear()) {
                // 最初からないのでなにもしない
                return;
            }

            //
            // Undo用のオペレーションを構成
            //
            GLInkOperation operation = new GLInkOperation(false);
            // The operation is built before the maps are cleared, because clearing closes every
            // object the maps hold.
            for (GLInkObject object : this.mBaseMap) {
                operation.attach(object);
            }
            // Only stable and unstable ids are published. Base objects go into the operation but
            // are not sent.
            ArrayList<String> objectIds = new ArrayList<>();
            for (GLInkObject object : this.mStableMap) {
                operation.attach(object);
                objectIds.add(object.getId());
            }
            for (GLInkObject object : this.mUnstableMap) {
                operation.attach(object);
                objectIds.add(object.getId());
            }
            this.mHistory.push(operation);

            //
            // 通信に削除を通達
            //
            if (this.mPublisher.canPublish()) {
                this.mPublisher.removeObjects(objectIds, true);
            }

            //
            // 実際の削除処理
            //
            this.mBaseMap.clear();
            this.mStableMap.clear();
            this.mUnstableMap.clear();
            this.mInvalidator.invalidate();
            this.mIsDirty = true;
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Undo to previous operation. If there is no undo operation, This method does nothing.
     */
    public void undo() {
        this.mLock.writeLock().lock();
        try {
            if (!this.unsafeCanUndo()) {
                // 何かを描く前の状態なのでなにもしない
                return;
            }

            // An operation can add or remove objects anywhere in the draw order, so the frame is
            // always invalidated.
            this.runOperation(this.mHistory.undo());
            this.mInvalidator.invalidate();
            this.mIsDirty = true;
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Redo from previous Undo operation. If there is no redo operation, This method does nothing.
     */
    public void redo() {
        this.mLock.writeLock().lock();
        try {
            if (!this.unsafeCanRedo()) {
                // 最新の Operation まで Undo 済みなのでなにもしない
                return;
            }

            this.runOperation(this.mHistory.redo());
            this.mInvalidator.invalidate();
            this.mIsDirty = true;
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Execute a single {@link GLInkOperation}.
     * For this operation method:
     * <ul>
     *     <li>{@link GLInkOperation#isDisplay()} is true then:
     *     <ol>
     *         <li>Attach that objects into {@link GLInkObjectManager#mUnstableMap}</li>
     *         <li>Publish {@link GLInkOperation} contents through {@link InkObjectDataPublisher}.</li>
     *         <li>If cannot publish that stroke, then this method attach object into {@link GLInkObjectManager#mStableMap}</li>
     *     </ol>
     *     </li>
     *     <li>{@link GLInkOperation#isDisplay()} is false then:
     *     <ol>
     *         <li>Detach that objects from mUnstableMap. If a object could not found, this method tries from mStableMap, then mBaseMap.</li>
     *         <li>Publish the removal through {@link InkObjectDataPublisher}.</li>
     *     </ol>
     *     </li>
     * </ul>
     * @param operation {@link GLInkOperation} to run.
     */
    private void runOperation(GLInkOperation operation) {
        // Objects go to unstable first. Without a publisher, pushStableObject then moves each one
        // to stable by id.
        if (operation.isDisplay()) {
            // 削除済みのストロークを再描画したい場合は UN/STABLE に入れる
            for (GLInkObject object : operation) {
                this.mUnstableMap.attach(object);
            }

            // サーバーにも送る
            if (this.mPublisher.canPublish()) {
                ArrayList<InkObjectData> dataList = new ArrayList<>();
                for (GLInkObject object : operation) {
                    dataList.add(object.pack());
                }
                this.mPublisher.addObjects(dataList);
            } else {
                // Unstable なデータの送信に失敗したので直接 Stable へ
                // これに関しては送信に失敗した場合もこの操作を行う他なさそう
                for (GLInkObject object : operation) {
                    this.pushStableObject(object);
                }
            }
        } else {
            // 該当要素を探すためのIDリストを作成
            ArrayList<String> objectIds = null;
            // Ids are gathered before the objects are detached, and only when they will be
            // published.
            if (this.mPublisher.canPublish()) {
                objectIds = new ArrayList<>();
                for (GLInkObject object : operation) {
                    objectIds.add(object.getId());
                }
            }

            // 実際にオブジェクトを解放
            for (GLInkObject object : operation) {
                // Maps are searched in unstable, stable, base order. The first map holding the id
                // wins, and its handle is closed when the block ends.
                try (GLInkObject target = this.mUnstableMap.detach(object.getId())) {
                    if (target != null) {
                        continue;
                    }
                }
                try (GLInkObject target = this.mStableMap.detach(object.getId())) {
                    if (target != null) {
                        continue;
                    }
                }

                try (GLInkObject target = this.mBaseMap.detach(object.getId())) {
                    // Base は決してリモートに送信されないが
                    // クリアオペレーションには含まれるので一応…
                }
            }

            // 実際にサーバー上で削除
            if (objectIds != null) {
                this.mPublisher.removeObjects(objectIds, false);
            }
        }
    }

    /**
     * Begin a new stroke.
     * @param strokeTracker {@link GLInkStrokeTracker} to tracking next stroke.
     */
    public void beginStroke(GLInkStrokeTracker strokeTracker) {
        this.mLock.writeLock().lock();
        try {
            this.mStrokeTracker = strokeTracker;
            // Nothing in the maps changes, so update is enough. The new drawer is picked up on the
            // next draw.
            this.mInvalidator.update();
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Push a point into {@link GLInkStrokeTracker}, to strokes in progress.
     * If there is no {@link GLInkStrokeTracker}, this method does nothing.
     * Note: that mIsDirty flag does not changed in this method.
     * @param point {@link StrokePoint} to push.
     */
    public void pushStrokePoint(StrokePoint point) {
        this.mLock.readLock().lock();
        try {
            if (this.mStrokeTracker == null) {
                return;
            }
            if (this.mStrokeTracker.tryPush(point)) {
                this.mInvalidator.update();
            }
        } finally {
            this.mLock.readLock().unlock();
        }
    }

    /**
     * Cancel current in progress stroke.
     * This method <strong>does NOT</strong> post stroke to undo history.
     * If there is no {@link GLInkStrokeTracker}, this method does nothing.
     * Otherwise this method sets {@link GLInkObjectManager#mStrokeTracker} to null, and invalidates frame
     * if a stroke object was detached.
     * Note: that mIsDirty flag does not changed in this method.
     */
    public void cancelStroke() {
        this.mLock.writeLock().lock();
        try {
            if (this.mStrokeTracker == null) {
                return;
            }

            // The detached object is closed when the block ends, so a cancelled stroke is never
            // stored. The drawer reference kept for drawing is released later, in unsafeDrawTo.
            try (GLInkObject object = this.mStrokeTracker.detach()) {
                this.mStrokeTracker.close();
                this.mStrokeTracker = null;
                if (object != null) {
                    this.mInvalidator.invalidate();
                }
            }
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Complete current in progress stroke.
     * This method post stroke to {@link GLInkObjectManager#mUnstableMap} and {@link GLInkOperationHistory}.
     * After detach object, strokeTrackers's close() will be invoked.
     * Then this method change contents of {@link GLInkObjectManager#mStrokeTracker} to null.
     * If there is no {@link GLInkStrokeTracker}, this method does nothing.
     */
    public void endStroke() {
        this.mLock.writeLock().lock();
        try {
            if (this.mStrokeTracker == null) {
                return;
            }

            // The completed handle is closed after pushUnstableObject returns, because the
            // unstable map keeps its own share from attach.
            try (GLInkObject completed = this.mStrokeTracker.detach()) {
                this.mStrokeTracker.close();
                this.mStrokeTracker = null;
                if (completed != null) {
                    // 描画内容をしまうオブジェクト自体は破棄されるので共有不要
                    this.pushUnstableObject(completed);
                }
            }
        } finally {
            this.mLock.writeLock().unlock();
        }
    }

    /**
     * Draw contents of {@link GLInkObjectManager#mBaseMap}, {@link GLInkObjectManager#mStableMap},
     * {@link GLInkObjectManager#mUnstableMap}, and the pending stroke if it is cacheable.
     * @param target A target of {@link GLInkRenderTarget}.
     * @param translation A {@link ScaleTranslation} of canvas view.
     * @param point Current {@link SeekPoint} that contains current drawn stroke objects and its index.
     */
    private void unsafeDrawTo(
            GLInkRenderTarget target,
            ScaleTranslation translation,
            SeekPoint point
    ) {
        // SeekPoint.mIndex counts objects across base, stable and unstable in that order, so each
        // call draws only what comes after the last one. With 2 base, 3 stable and 4 unstable
        // objects and mIndex 0, all nine are drawn and mIndex becomes 9. With mIndex 5, only the
        // unstable map is drawn, starting at its first object.
        target.beginDraw();
        try {
            this.mLock.readLock().lock();
            try {
                // まず Base は絶対に動かないのでそのまま入れる
                int baseSize = this.mBaseMap.size();
                if (point.mIndex < baseSize) {
                    // ベースデータをまだ書き込んでいない場合はベースデータを先に書き込み
                    this.mBaseMap.drawTo(target, translation, point.mIndex);
                    point.mIndex = baseSize;
                    // After a map is drawn to its end, any partly drawn object is behind mIndex,
                    // so the track fields are cleared.
                    point.mTrackId = null;
                    point.mTrackIndex = 0;
                }

                // 次に Stable は動かないのでそのまま入れる（順序以外）
                int stableSize = this.mStableMap.size();
                if (point.mIndex >= baseSize && point.mIndex < baseSize + stableSize) {
                    // stableデータを未だ書き込んでいない場合は書き込み
                    this.mStableMap.drawTo(target, translation, point.mIndex - baseSize);
                    point.mIndex = baseSize + stableSize;
                    point.mTrackId = null;
                    point.mTrackIndex = 0;
                }

                // mTrackId and mTrackIndex, left over from the stroke in progress, let the
                // unstable map resume the object at mIndex when its id matches, instead of
                // redrawing it from the start.
                int unstableStartIndex = baseSize + stableSize;
                int unstableSize = this.mUnstableMap.size();
                if (point.mIndex >= unstableStartIndex && point.mIndex < unstableStartIndex + unstableSize) {
                    // unstable は動いている可能性があるのでどこから書けばよいかチェック
                    this.mUnstableMap.drawTo(
                            target,
                            translation,
                            point.mIndex - unstableStartIndex,
                            point.mTrackId,
                            point.mTrackIndex
                    );
                    point.mIndex = unstableStartIndex + unstableSize;

                    // 最後まで描画した場合はここで trackId は指定しない
                    point.mTrackId = null;
                    point.mTrackIndex = 0;
                }

                //
                // Stroke in progress 系の描画
                //
                if (this.mStrokeTracker == null) {
                    // The manager holds its own reference to the drawer, taken with addRef below,
                    // so the drawer survives the tracker being closed. It is released on the first
                    // draw after the tracker is gone.
                    if (this.mLastStrokeDrawer != null) {
                        // Tracker からの参照を解放し終えているのでメモリを解放
                        this.mLastStrokeDrawer.release();
                        this.mLastStrokeDrawer = null;
                    }
                } else {
                    // Tracker の Drawer が変わった場合は以前の参照を解放し、参照を増やす＆現在の Drawer を与える
                    GLInkStrokeDrawer drawer = this.mStrokeTracker.getDrawer();
                    // Each new drawer is counted once: the previous one is released and the new
                    // one gets addRef.
                    if (drawer != this.mLastStrokeDrawer) {
                        if (this.mLastStrokeDrawer != null) {
                            this.mLastStrokeDrawer.release();
                        }
                        this.mLastStrokeDrawer = drawer;
                        this.mLastStrokeDrawer.addRef();
                    }

                    // Uncacheable strokes are drawn by unsafeDrawUncacheableTo on its separate
                    // target, not here.
                    if (!this.mLastStrokeDrawer.isUncacheable()) {
                        // キャッシュするオブジェクトの場合はここで描画
                        if (!this.mLastStrokeDrawer.getId().equals(point.mTrackId)) {
                            point.mTrackIndex = 0;
                            point.mTrackId = this.mLastStrokeDrawer.getId();
                        }
                        // mTrackIndex stores the position drawTo returns, so the next frame
                        // continues from there. A different drawer id restarts at zero.
                        point.mTrackIndex = this.mLastStrokeDrawer.drawTo(
                                target,
                                translation,
                                point.mTrackIndex
                        );
                    }
                }
            } finally {
                this.mLock.readLock().unlock();
            }
        } finally {
            target.endDraw();
        }
    }

    /**
     * Draw contents of Pending strokes that marked as uncacheable.
     * @param target A target of {@link GLSingleInkRenderTarget}.
     * @param translation A {@link ScaleTranslation} of a canvas view.
     * @param point Current {@link UncacheableSeekPoint} that contains current drawn stroke objects and its index.
     */
    private void unsafeDrawUncacheableTo(
            GLSingleInkRenderTarget target,
            ScaleTranslation translation,
            UncacheableSeekPoint point
    ) {
        // This first check runs without the lock and is repeated under the read lock below.
        // Invalidating the target with a reset point clears a stroke that is no longer drawn
        // there.
        if (this.mLastStrokeDrawer == null
                || this.mLastStrokeDrawer.isClosed()
                || !this.mLastStrokeDrawer.isUncacheable()) {
            // 描画すべきものが無いのでここで終了
            point.reset();
            target.invalidate();
            return;
        }

        target.beginDraw();
        try {
            this.mLock.readLock().lock();
            try {
                if (this.mLastStrokeDrawer.isClosed() || !this.mLastStrokeDrawer.isUncacheable()) {
                    point.reset();
                    target.invalidate();
                    return;
                }

                // A new stroke id restarts at index zero on a freshly invalidated target.
                if (!this.mLastStrokeDrawer.getId().equals(point.mTrackId)) {
                    point.mTrackIndex = 0;
                    point.mTrackId = this.mLastStrokeDrawer.getId();
                    target.invalidate();
                }
                point.mTrackIndex = this.mLastStrokeDrawer.drawTo(
                        target,
                        translation,
                        point.mTrackIndex
                );
            } finally {
                this.mLock.readLock().unlock();
            }
        } finally {
            target.endDraw();
        }
    }

    /**
     * Draw contents of {@link GLInkObjectManager#mBaseMap}, {@link GLInkObjectManager#mStableMap},
     * {@link GLInkObjectManager#mUnstableMap}, and cacheable 'Stroke in progress'.
     * @param target A target of {@link GLInkRenderTarget}.
     * @param translation A {@link ScaleTranslation} of canvas view.
     * @param point Current {@link SeekPoint} that contains current drawn stroke objects and its index.
     */
    public void drawTo(
            GLInkRenderTarget target,
            ScaleTranslation translation,
            SeekPoint point
    ) {
        this.unsafeDrawTo(target, translation, point);
    }

    /**
     * Draw contents of {@link GLInkObjectManager#mBaseMap}, {@link GLInkObjectManager#mStableMap},
     * {@link GLInkObjectManager#mUnstableMap}, pending strokes, and uncacheable 'Stroke in progress'.
     * @param target A target of {@link GLInkRenderTarget}.
     * @param translation A {@link ScaleTranslation} of a canvas view.
     * @param point Current {@link SeekPoint} that contains current drawn stroke objects and its index.
     * @param uncacheableTarget A target for uncacheable drawing of {@link GLSingleInkRenderTarget}.
     * @param uncacheableTranslation A {@link ScaleTranslation} of uncacheable a canvas view.
     * @param uncacheablePoint Current {@link UncacheableSeekPoint} that contains current drawn stroke objects and its index.
     */
    public void drawTo(
            GLInkRenderTarget target,
            ScaleTranslation translation,
            SeekPoint point,
            GLSingleInkRenderTarget uncacheableTarget,
            ScaleTranslation uncacheableTranslation,
            UncacheableSeekPoint uncacheablePoint
    ) {
        this.unsafeDrawTo(target, translation, point);
        this.unsafeDrawUncacheableTo(uncacheableTarget, uncacheableTranslation, uncacheablePoint);
    }

    /**
     * Draw pending strokes.
     * This method does not assume redrawing.
     * @param sprite A target {@link GLSprite} to draw.
     * @param translation A {@link ScaleTranslation} of a canvas view.
     * @param point Current {@link SeekPoint} that contains current drawn stroke objects and its index.
     * @param uncacheablePoint Current {@link UncacheableSeekPoint} that contains current drawn stroke objects and its index.
     */
    public void drawPendings(
            GLSprite sprite,
            ScaleTranslation translation,
            SeekPoint point,
            UncacheableSeekPoint uncacheablePoint
    ) {
        if (this.mLastStrokeDrawer == null || this.mLastStrokeDrawer.isClosed()) {
            return;
        }

        this.mLock.readLock().lock();
        try {
            if (this.mLastStrokeDrawer != null && !this.mLastStrokeDrawer.isClosed()) {
                // Pending points are drawn only for the drawer the matching seek point last drew,
                // from the index it reached. Otherwise nothing is drawn.
                if (this.mLastStrokeDrawer.isUncacheable()) {
                    if (this.mLastStrokeDrawer.getId().equals(uncacheablePoint.mTrackId)) {
                        this.mLastStrokeDrawer.drawPendings(
                                sprite,
                                translation,
                                uncacheablePoint.mTrackIndex
                        );
                    }
                } else {
                    if (this.mLastStrokeDrawer.getId().equals(point.mTrackId)) {
                        this.mLastStrokeDrawer.drawPendings(
                                sprite,
                                translation,
                                point.mTrackIndex
                        );
                    }
                }
            }
        } finally {
            this.mLock.readLock().unlock();
        }
    }

    /**
     * Close this manager.
     */
    @Override
    public void close() {
        // No lock is taken here. The drawer reference taken in unsafeDrawTo is released with the
        // maps and history.
        this.mBaseMap.close();
        this.mStableMap.close();
        this.mUnstableMap.close();
        this.mHistory.close();
        if (this.mLastStrokeDrawer != null) {
            this.mLastStrokeDrawer.release();
            this.mLastStrokeDrawer = null;
        }
        if (this.mStrokeTracker != null) {
            this.mStrokeTracker.close();
        }
    }

    /**
     * Save points
     */
    public static final class SeekPoint {
        private int mIndex;
        private String mTrackId;
        private int mTrackIndex;

        public void reset() {
            this.mIndex = 0;
            this.mTrackId = null;
            this.mTrackIndex = 0;
        }

        /**
         * Empty means nothing has been drawn: mIndex is zero and no stroke progress is recorded,
         * either because the index is zero or because there is no id.
         */
        public boolean isEmpty() {
            return this.mIndex == 0 && (this.mTrackIndex == 0 || this.mTrackId == null);
        }
    }

    /**
     * Save points for uncacheable
     */
    public static final class UncacheableSeekPoint {
        private String mTrackId;
        private int mTrackIndex;

        public void reset() {
            this.mTrackId = null;
            this.mTrackIndex = 0;
        }

        /**
         * Empty when no stroke progress is recorded, either because the index is zero or because
         * there is no id.
         */
        public boolean isEmpty() {
            return this.mTrackIndex == 0 || this.mTrackId == null;
        }
    }
}
