/*
 * BaseClip is the shared base for clips. It holds a clip's position, its links to neighbouring
 * clips, its transition and fold flags, its content and its gadgets. Setters for persisted fields
 * call setDirty on the attached DirtyState, which is also forwarded to the gadgets. Thumbnail and
 * layer loading are built as promise chains: the drawn (extension) layer runs on drawnAccessor and
 * the annotation layer on annotationAccessor, so work on one layer is queued behind earlier work
 * on that same layer. Series copying walks the linked clips and rebuilds their connections,
 * keeping each group boundary.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.graphics.Bitmap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.DirtyState
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.LazyLoadingImageSource
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.series.Node
import tv.dratenix.series.NodeUtils
import tv.dratenix.series.Plug
import tv.dratenix.series.Socket
import tv.dratenix.series.iterators.GroupIterator
import tv.dratenix.series.iterators.ReverseGroupIterator
import tv.dratenix.series.iterators.ReverseSeriesIterator
import tv.dratenix.series.iterators.SeriesIterator
import tv.dratenix.support.Iterables
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.ConcurrentObservable
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

abstract class BaseClip<TContent : Content>
constructor(
        id: String,
        /** Left position of this content */
        private var _clipLeft: Float,
        /** Top position of this content */
        private var _clipTop: Float,
        author: UserTag?,
        content: TContent,
        gadgets: Gadgets
) : Clip {
    init {
        // The gadgets start with drawnStoring cleared; storeDrawn sets it again while a store of
        // drawn ink is queued.
        gadgets.drawnStoring = false
    }

    override val id: String = id


    /**
     * Get left position of this content.
     */
    override var clipLeft: Float
        get() = _clipLeft
        set(clipLeft) {
            _clipLeft = clipLeft
            dirtyState?.setDirty()
        }

    /**
     * Get top position of this content.
     */
    override var clipTop: Float
        get() = _clipTop
        set(clipTop) {
            _clipTop = clipTop
            dirtyState?.setDirty()
        }

    /**
     * Moves both coordinates and then marks dirty once, where the two property setters would call
     * setDirty twice.
     */
    override fun setClipLeftTop(left: Float, top: Float) {
        _clipLeft = left
        _clipTop = top
        dirtyState?.setDirty()
    }

    private var _next: Socket<Clip>? = null
    override fun getNext() = _next
    /**
     * Link changes count as content changes, so re-wiring the series also marks the clip dirty.
     */
    override fun setNext(next: Socket<Clip>?) {
            _next = next
            dirtyState?.setDirty()
        }

    private var _prev: Plug<Clip>? = null
    override fun getPrev() = _prev
    override fun setPrev(prev: Plug<Clip>?) {
            _prev = prev
            dirtyState?.setDirty()
        }

    /**
     * Defaults to entering on the left port; unlike position, changing the port does not call
     * setDirty.
     */
    override var inClipPort: ClipPort = ClipPort.LEFT // 指定 clip 的 in port

    override var outClipPort: ClipPort = ClipPort.RIGHT // 指定 clip 的 out port

    /**
     * A null value means there is no transition; hasClipTransition and clearClipTransition read
     * and clear this field directly.
     */
    override var clipTransition: Clip.Transition? = null

    /**
     * Goes from 0 when beginClipTransition starts to 1 when endClipTransition finishes; 1 is the
     * resting value outside a transition.
     */
    override var clipTransitionFraction: Float = 1f

    override var dirtyState: DirtyState? = null
        set(dirtyState) {
            field = dirtyState
            gadgets.dirtyState = dirtyState
        }

    override var documentPageTag: DocumentPageTag? = null

    /** mark this clip has an entrance transition  */
    private var entranceTransition: Clip.EntranceTransition? = null

    /** current Clip is folded or not  */
    private var _isFolded: Boolean = false
    override fun isFolded() = _isFolded
    override fun setFolded(folded: Boolean) {
            _isFolded = folded
            dirtyState?.setDirty()
        }

    override var inClipTransition: Boolean = false

    override var inSendAnimation: Boolean = false

    /** Actual content of this clip  */
    var content: TContent = content
        set(content) {
            field = content
            dirtyState?.setDirty()
        }

    override val contentWidth
        get() = content.size.x

    override val contentHeight
        get() = content.size.y

    override var author: UserTag? = author
        set(author) {
            field = author
            dirtyState?.setDirty()
        }

    final override val gadgets: Gadgets = gadgets

    // content's refresh observers.
    private val observable = Observable()
    /**
     * drawnAccessor serialises the drawn-layer chains: thumbnail fetches, GL layer appends and
     * storeDrawn all run on it in submission order.
     */
    internal val drawnAccessor = Scheduler(1)
    override val annotationAccessor = Scheduler(1)
    /**
     * Exposed through isAnnotationLayerBusy; nothing in this class sets it, so its value depends
     * on the code that uses the annotation pipeline.
     */
    internal var annotationLayerBusy = AtomicBoolean()
    internal val imageCache = MipmapCache()

    /**
     * Starts out holding null and is atomic, so it can be read and swapped from promise callbacks
     * on other threads.
     */
    override val temporaryDocumentPageTag: AtomicReference<DocumentPageTag> = AtomicReference()


    /**
     * Read from the image cache's current value, so it follows whatever that cache counts as its
     * current generation, including after refresh clears it.
     */
    override val contentGeneration: Int
        get() = imageCache.current

    /**
     * @return Expected thumbnail, returned in a promise.
     */
    internal abstract fun promiseGetThumbnailLayer(
            context: Context,
            size: ThumbnailSize,
            overwriteDrawnDataSet: InkObjectDataSet?,
            withAnnotation: Boolean
    ): Promise<LayerComposer<CanvasProxy>>


    /**
     * The base class always reports an image; subclasses may override this.
     */
    override val hasImage: Boolean
        get() = true

    override fun registerObserver(observer: LazyLoadingImageSource.Observer) {
        observable.registerObserver(observer)
    }

    override fun unregisterObserver(observer: LazyLoadingImageSource.Observer) {
        observable.unregisterObserver(observer)
    }

    override val hasEntranceTransition: Boolean
        get() = entranceTransition != null

    override fun setEntranceTransition(transition: Clip.EntranceTransition) {
        entranceTransition = transition
    }

    /** remove entrance transition effect and return it  */
    override fun clearEntranceTransition(): Clip.EntranceTransition? {
        // Take-and-clear: the caller receives the pending entrance transition, or null if there
        // was none, and later calls return null until a new one is set.
        val result = entranceTransition
        entranceTransition = null
        return result
    }

    override val hasClipTransition: Boolean
        get() = clipTransition != null

    override fun clearClipTransition(): Clip.Transition? {
        val result = clipTransition
        clipTransition = null
        return result
    }

    /**
     * The cache is cleared before observers are told, so an observer that reloads on
     * onContentUpdated cannot pick up a stale mipmap.
     */
    override fun refresh() {
        imageCache.clear()
        observable.notifyContentUpdated()
    }

    override fun beginClipTransition() {
        // A second begin during a running transition is ignored, so the fraction is not reset to 0
        // partway through; endClipTransition has no such guard and always resets to 1 and false.
        if (inClipTransition) {
            return
        }

        clipTransitionFraction = 0f
        inClipTransition = true
    }

    override fun endClipTransition() {
        clipTransitionFraction = 1f
        inClipTransition = false
    }

    override fun beginSendAnimation() {
        inSendAnimation = true
    }

    override fun endSendAnimation() {
        inSendAnimation = false
    }

    override fun enumerateUntilEndOfGroup(): Iterable<Clip> {
        return untilEndOfGroup
    }

    override fun enumerateUntilTopOfGroup(): Iterable<Clip> {
        return untilTopOfGroup
    }

    override fun enumerateUntilEnd(): Iterable<Clip> {
        return untilEnd
    }

    override fun enumerateUntilTop(): Iterable<Clip> {
        return untilTop
    }

    override val isAnnotationLayerBusy: Boolean
        get() = annotationLayerBusy.get()

    protected fun promiseAppendDrawnThumbnailLayer(
            context: Context,
            size: ThumbnailSize,
            overwriteDrawnDataSet: InkObjectDataSet?,
            composer: LayerComposer<CanvasProxy>
    ): Promise<LayerComposer<CanvasProxy>> {
        // With an override ink set, the live strokes are drawn straight into the composer and the
        // stored drawn thumbnail is never fetched.
        if (overwriteDrawnDataSet != null) {
            return promiseWhen(
                    InstantInkLayerWhen(
                            this,
                            composer,
                            overwriteDrawnDataSet))
        } else {
            // Otherwise the chain looks up the drawn gadget and page tag, fetches the stored
            // EXTENSION_LAYER thumbnail at the content's size from the user session and appends it
            // to the composer; with no session the chain fails with SignedOutException.
            return promiseWhen(DrawnGadgetTagWhen(this))
                    .succeeded({ value ->
                        val drateNixApp = context.getDrateNixApp()
                        val userSession = drateNixApp.userSession
                        if (userSession == null) {
                            deferFail<BitmapAndOrientation>(SignedOutException())
                        } else {
                            userSession.promiseGetDrawnThumbnail(
                                    value.value.gadget,
                                    size,
                                    value.value.pageTag,
                                    DocumentAttachmentLayerType.EXTENSION_LAYER,
                                    content.size).get(value)
                        }
                    })
                    .succeeded(
                            InstantImageAppendCallback(
                                    this,
                                    composer))
                    .promiseOn(drawnAccessor)
        }
    }

    protected fun promiseAppendAnnotationThumbnailLayer(
            context: Context,
            size: ThumbnailSize,
            composer: LayerComposer<CanvasProxy>
    ): Promise<LayerComposer<CanvasProxy>> {
        // Mirrors the stored-drawn branch above but requests ANNOTATION_LAYER and runs on
        // annotationAccessor, so annotation thumbnails do not wait behind drawn-layer work.
        return promiseWhen(ThumbnailLayerSourceStep(this))
                .succeeded(
                        { value ->
                            val drateNixApp = context.getDrateNixApp()
                            val userSession = drateNixApp.userSession
                            if (userSession == null) {
                                deferFail<BitmapAndOrientation>(SignedOutException())
                            } else {
                                userSession.promiseGetDrawnThumbnail(
                                        value.value.gadget,
                                        size,
                                        value.value.pageTag,
                                        DocumentAttachmentLayerType.ANNOTATION_LAYER,
                                        content.size).get(value)
                            }
                        })
                .succeeded(ThumbnailLayerAppendStep(this, composer))
                .promiseOn(annotationAccessor)
    }

    internal fun storeDrawn(
            context: Context,
            dataSet: InkObjectDataSet
    ) {
        // drawnStoring is raised before the store is queued, so the flag is already set while the
        // store waits on drawnAccessor. The chain is submitted without returning a promise;
        // success, failure and the final callback are handled by the step objects.
        gadgets.drawnStoring = true
        promiseWhen(StoreDrawn(this, context, dataSet))
                .succeeded(StoreDrawnSuccess(this))
                .failed(StoreDrawnWhenFailed(this))
                .finish(BaseClipStoreDrawnCallback<Unit>(this))
                .submitOn(drawnAccessor)
    }

    internal fun promiseAppendDrawnLayer(
            context: Context,
            controller: DrawController,
            composer: LayerComposer<GLSprite>,
            onProgress: ((Transfer<Progress>) -> Unit)? = null
    ): Promise<Unit> {
        // Three steps: resolve the drawn-layer source, open it while reporting transfer progress
        // to onProgress if one is given, then append it as a GL layer through the controller and
        // composer.
        return promiseWhen(DrawnLayerSourceStep(this))
                .succeeded(
                        DrawnLayerOpenStep(context, onProgress)
                )
                .succeeded(
                        DrawnLayerAppendCallback(
                                this, context, controller, composer
                        )
                )
                .promiseOn(drawnAccessor)
    }

    internal fun promiseAppendAnnotationLayer(
            context: Context,
            controller: DrawController,
            composer: LayerComposer<GLSprite>,
            onProgress: ((Transfer<Progress>) -> Unit)? = null
    ): Promise<Unit> {
        // The same three-step shape as promiseAppendDrawnLayer, applied to the annotation layer
        // and queued on annotationAccessor.
        return promiseWhen(AnnotationLayerSourceStep(this))
                .succeeded(AnnotationLayerOpenStep(context, onProgress))
                .succeeded(
                        AnnotationLayerAppendStep(
                                this, context, controller, composer
                        )
                )
                .promiseOn(annotationAccessor)
    }

    override fun promiseCreateDocumentPageThumbnail(
            context: Context,
            overwriteDrawnDataSet: InkObjectDataSet?
    ): Promise<Bitmap> {
        // The whole page-thumbnail build is delegated to DocumentPageThumbnailWhen; a non-null
        // overwriteDrawnDataSet is passed on to it.
        return promiseWhen(
                DocumentPageThumbnailWhen(this, context, overwriteDrawnDataSet)
        )
    }

    internal fun promiseResolveImage(
            context: Context,
            processingLevel: MipmapLevel
    ): Promise<BitmapAndOrientation> {
        return promiseWhen(
                PromiseResolveImage(this, processingLevel, context))
    }

    override fun promiseGetImage(
            context: Context,
            requestLevel: MipmapLevel,
            currentLevel: MipmapLevel?,
            onProgress: (MipmapProgress) -> Unit
    ): Promise<Unit> {
        // currentLevel may be null; both it and requestLevel go to PromiseGetImage, which reports
        // each MipmapProgress through onProgress.
        return promiseWhen(
                PromiseGetImage(this, currentLevel, requestLevel, onProgress, context)
        )
    }

    override fun compareTo(other: Clip): Int {
        // Ordering is by id string only, not by position in the series; for example ids "a1" and
        // "b0" sort a1 first whatever their places.
        return id.compareTo(other.id)
    }

    // ------------------------- management methods
    override fun countAssets(): Int {
        // The count adds the content's assets and the gadgets' assets; listAssets reports them in
        // the same order, content first.
        return content.countAssets() + gadgets.countAssets()
    }

    override fun listAssets(addToList: (AssetTag) -> Unit) {
        content.listAssets(addToList)
        gadgets.listAssets(addToList)
    }

    /**
     * Copies this clip and every clip after it in the series, wiring the copies in the same order.
     * The first copy keeps the link state returned by copy(), and its fold state is copied over
     * explicitly.
     */
    override fun copyUntilEnd(): ArrayList<Clip> {
        val list = ArrayList<Clip>()

        // copy self
        var previous: Clip = copy()
        previous.isFolded = this.isFolded
        list.add(previous)

        // copy all current clip's decocent
        for (clip in Iterables.skip(enumerateUntilEnd(), 1)) {
            val clipCopy = clip.copy()
            clipCopy.isFolded = clip.isFolded
            list.add(clipCopy)

            // A group boundary is kept: if the series is A-B, then C starting a new group, B'-C'
            // is connected as DIFFERENT_GROUP and A'-B' as SAME_GROUP.
            val type = if (clip.prev != null && clip.prev!!.asDifferentGroup())
                NodeUtils.As.DIFFERENT_GROUP
            else
                NodeUtils.As.SAME_GROUP

            // Each copy is connected to the copy made just before it, never to the originals, so
            // the returned list forms a separate chain.
            NodeUtils.connect(previous, false, clipCopy, type)

            previous = clipCopy
        }

        return list
    }

    /**
     * The same walk and connection rules as copyUntilEnd, but each clip is duplicated through reId
     * instead of copy.
     */
    override fun reIdUntilEnd(): ArrayList<Clip> {
        val list = ArrayList<Clip>()

        // copy self
        var previous: Clip = reId()
        previous.isFolded = this.isFolded
        list.add(previous)

        // copy all current clip's decocent
        for (clip in Iterables.skip(enumerateUntilEnd(), 1)) {
            val clipCopy = clip.reId()
            clipCopy.isFolded = clip.isFolded
            list.add(clipCopy)

            val type = if (clip.prev != null && clip.prev!!.asDifferentGroup())
                NodeUtils.As.DIFFERENT_GROUP
            else
                NodeUtils.As.SAME_GROUP

            NodeUtils.connect(previous, false, clipCopy, type)

            previous = clipCopy
        }

        return list
    }

    override fun notifyGroupConnectionChanged() {
        // nothing to do by default
    }

    /**
     * Each read builds a new Iterable, so every enumeration starts a fresh iterator from this
     * clip.
     */
    private val untilEndOfGroup: Iterable<Clip>
        get() = UntilEndOfGroup(this)

    private val untilTopOfGroup: Iterable<Clip>
        get() = UntilTopOfGroup(this)

    private val untilEnd: Iterable<Clip>
        get() = UntilEnd(this)

    private val untilTop: Iterable<Clip>
        get() = UntilTop(this)

    private class UntilEndOfGroup(
            private val mClip: Clip
    ) : Iterable<Clip> {
        override fun iterator(): Iterator<Clip> {
            // The cast is unchecked; it assumes the iterator yields only Clip nodes.
            return GroupIterator(mClip) as Iterator<Clip>
        }
    }

    private class UntilTopOfGroup(
            private val mClip: Clip
    ) : Iterable<Clip> {
        override fun iterator(): Iterator<Clip> {
            return ReverseGroupIterator(mClip) as Iterator<Clip>
        }
    }

    private class UntilEnd(
            private val mClip: Clip
    ) : Iterable<Clip> {
        override fun iterator(): Iterator<Clip> {
            return SeriesIterator(mClip) as Iterator<Clip>
        }
    }

    private class UntilTop(
            private val mClip: Clip
    ) : Iterable<Clip> {
        override fun iterator(): Iterator<Clip> {
            return ReverseSeriesIterator(mClip) as Iterator<Clip>
        }
    }

    /**
     * Notifies each registered observer in turn through the mObservers collection inherited from
     * ConcurrentObservable.
     */
    private class Observable : ConcurrentObservable<LazyLoadingImageSource.Observer>() {

        fun notifyContentUpdated() {
            for (observer in mObservers) {
                observer.onContentUpdated()
            }
        }
    }

    /**
     * Holds a drawn gadget and a page tag together; either one may be null.
     */
    internal class DrawnGadgetAndDocumentPageTag(
            val gadget: DrawnGadget?,
            val pageTag: DocumentPageTag?
    )

    /**
     * A new clip gets a random UUID as its id and is placed at position 0, 0.
     */
    constructor(
            author: UserTag?,
            content: TContent,
            gadgets: Gadgets
    ) : this(
            UUID.randomUUID().toString(),
            0f,
            0f,
            author,
            content,
            gadgets
    )
}
