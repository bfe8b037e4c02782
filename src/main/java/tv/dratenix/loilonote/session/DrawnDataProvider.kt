/*
 * Keeps one page attachment layer's ink objects in step between the drawing surface and the
 * server. promiseOpen builds the provider, registers its bus subscriber, loads the full data set
 * and sizes three in-memory sets from it. Local edits land in unstableDataSet and are moved into
 * sendingDataSet, which a patch loop sends until nothing is left. Remote update events trigger a
 * generation-based diff fetch that is merged into stableDataSet, which the renderer reads through
 * popData. Mutable state is mostly read and written inside runOnUi or callOnUi blocks, while
 * isClosed and isAnySent are atomics.
 */
package tv.dratenix.loilonote.session

import android.content.Context
import com.squareup.otto.Subscribe
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.DocumentAnnotationLayerUpdatedEvent
import tv.dratenix.loilonote.model.DocumentAttachment
import tv.dratenix.loilonote.model.DocumentAttachmentLayerUpdatedEvent
import tv.dratenix.loilonote.model.DocumentExtensionLayerUpdatedEvent
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.loilonote.model.ExceptionEvent
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.clip.DrawnGadget
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.ink.DoubleBufferedInkObjectDataSet
import tv.dratenix.rendering.ink.InkObjectData
import tv.dratenix.rendering.ink.InkObjectDataProvider
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.ink.MutableInkObjectDataSet
import tv.dratenix.support.LoiLog

/**
 * The constructor is private, so instances come only from promiseOpen. attachmentTag is the same
 * AtomicReference held by Source, and every method re-reads it with get(), so a swap of the tag by
 * its holder affects later calls.
 */
class DrawnDataProvider private constructor(
        internal val context: Context,
        val attachmentTag: AtomicReference<DocumentPageTag>,
        val layerType: DocumentAttachmentLayerType) : InkObjectDataProvider {
    companion object {
        /**
         * Resolves with a ready provider only after subscription, the full load and the resizing
         * of the local sets all succeed. The chain runs on receiverScheduler, the same scheduler
         * that remote-change handling is submitted to.
         */
        fun promiseOpen(
                context: Context,
                source: Source,
                onProgress: ((Transfer<Progress>) -> Unit)? = null)
                : Promise<DrawnDataProvider> =
                promiseWhen<DrawnDataProvider> {
                    val provider = DrawnDataProvider(
                            context,
                            source.attachmentTag,
                            source.layerType)

                    // isSubscribed is a plain var, so registration is done on the UI thread.
                    // Registering before the full load starts means update events that arrive
                    // during the load already reach onRemoteDataChanged.
                    promiseWhen { callOnUi { provider.subscribe() } }
                            .succeeded {
                                // A missing user session throws, which fails the promise, and the
                                // watch step below then closes the provider.
                                val userSession = context.getDrateNixApp().userSession
                                        ?: throw SignedOutException()
                                userSession.promiseGetInkObjectFullDataSet(
                                        contentWidth = source.contentWidth,
                                        contentHeight = source.contentHeight,
                                        gadget = source.gadget,
                                        documentPageTag = source.attachmentTag.get(),
                                        layerType = source.layerType,
                                        onProgress = onProgress ?: {}
                                ).get(it)
                            }
                            .succeeded {
                                callOnUi {
                                    // Seeds the stable set with the loaded data. The two local
                                    // sets are then recycled to the same width and height, so
                                    // edits and patches use the loaded dimensions. A null load
                                    // result throws at the !! and takes the same failure path.
                                    provider.stableDataSet.clear(it.value)
                                    provider.unstableDataSet.recycle(
                                            it.value!!.width, it.value!!.height)
                                    provider.sendingDataSet.recycle(
                                            it.value!!.width, it.value!!.height)

                                    provider
                                }
                            }
                            .watch {
                                // watch sees every outcome. Only cancellation or an exception
                                // closes the provider, so a failed open does not leave a bus
                                // subscriber registered.
                                val result = it.asResult()
                                if (result.cancelToken.isCanceled || result.exception != null) {
                                    runOnUi { provider.close() }
                                }
                            }
                            .getOn(provider.receiverScheduler, it)
                }
    }


    /**
     * Input to promiseOpen. contentWidth, contentHeight and gadget are used only for the initial
     * full load, while the tag and layer type stay with the provider.
     */
    class Source(
            val contentWidth: Float,
            val contentHeight: Float,
            val gadget: DrawnGadget?,
            val attachmentTag: AtomicReference<DocumentPageTag>,
            val layerType: DocumentAttachmentLayerType
    )

    /**
     * Server-side state: filled by the full load and by merged remote diffs, and read through
     * flip() in popData and by width and height.
     */
    private val stableDataSet = DoubleBufferedInkObjectDataSet()
    /**
     * Local edits not yet picked up by the patch loop. Edits made while a patch is in flight wait
     * here.
     */
    private val unstableDataSet = MutableInkObjectDataSet()
    /**
     * The batch being patched to the server. It is recycled after each successful patch and
     * refilled from unstableDataSet.
     */
    private val sendingDataSet = MutableInkObjectDataSet()

    /**
     * Runs the open chain and every remote-change chain.
     */
    private val receiverScheduler = Scheduler(1)
    /**
     * This is null when the tag is null at construction or the layer is neither annotation nor
     * extension. In that case subscribe and unsubscribe do nothing and no remote updates arrive.
     * It is fixed at construction even if the tag changes later.
     */
    private val subscriber = attachmentTag.get()?.let {
        when (layerType) {
            DocumentAttachmentLayerType.ANNOTATION_LAYER -> AnnotationSubscriber()
            DocumentAttachmentLayerType.EXTENSION_LAYER -> ExtensionSubscriber()
            else -> null
        }
    }

    /**
     * Guards against registering or unregistering twice. It is also checked in the UI step of
     * onRemoteDataChanged, so events handled after close are dropped.
     */
    private var isSubscribed: Boolean = false

    /**
     * Set once by close. Every entry point checks it before touching the data sets.
     */
    private val isClosed = AtomicBoolean()

    internal fun subscribe() {
        if (!isSubscribed && subscriber != null) {
            isSubscribed = true
            context.getDrateNixApp().busRegister(subscriber)
        }
    }

    private fun unsubscribe() {
        if (isSubscribed && subscriber != null) {
            isSubscribed = false
            context.getDrateNixApp().busUnregister(subscriber)
        }
    }


    /**
     * Otto dispatches by parameter type. So this subscriber only receives annotation-layer events,
     * and ExtensionSubscriber only extension-layer events, and both feed the same handler.
     */
    inner class AnnotationSubscriber {
        @Subscribe fun onUpdated(e: DocumentAnnotationLayerUpdatedEvent) {
            LoiLog.d("annotationSubscriber ${e}")
            onRemoteDataChanged(e)
        }
    }

    inner class ExtensionSubscriber {
        @Subscribe fun onUpdated(e: DocumentExtensionLayerUpdatedEvent) {
            LoiLog.d("extensionSubscriber ${e}")
            onRemoteDataChanged(e)
        }
    }


    /**
     * Width and height reflect the loaded data only after promiseOpen has called clear on the
     * stable set.
     */
    val width: Float
        get() = stableDataSet.width

    val height: Float
        get() = stableDataSet.height


    /**
     * Yields false when the tag or its attachment is null. Only the latest attachment is edited
     * and synced.
     */
    private fun isAttachLatest() =
            attachmentTag.get()?.attachment?.equals(DocumentAttachment.LATEST) ?: false


    /**
     * Events are filtered by closed state, latest attachment, and a matching document id and page
     * index, so other pages' updates are ignored.
     */
    private fun onRemoteDataChanged(e: DocumentAttachmentLayerUpdatedEvent) {
        if (isClosed.get() || !isAttachLatest()) {
            return
        }

        val tag = attachmentTag.get() ?: return
        if (tag.documentId != e.documentId || tag.pageIndex != e.pageIndex) {
            return
        }

        // State is checked again on the UI thread because close may have run between the bus
        // callback and this block.
        runOnUi {
            if (isClosed.get() || !isSubscribed) {
                return@runOnUi
            }

            promiseWhen {
                defer {
                    DrawSerializer.deserializePartialDataSet(e.data)
                }
            }
                    .succeeded {
                        callOnUi {
                            // 差分取得が必要な場合のみ、基準となる現在の世代を返す
                            val receivedStableGeneration = it.value?.generation
                            val currentStableGeneration = stableDataSet.generation
                            if (receivedStableGeneration == null ||
                                    (currentStableGeneration >= 0 &&
                                            receivedStableGeneration >= 0 &&
                                            currentStableGeneration >= receivedStableGeneration)) {
                                null
                            } else {
                                // This value is passed as generation, so the server returns
                                // only the changes after this generation.
                                currentStableGeneration
                            }
                        }
                    }
                    .succeeded {
                        // A null value means the local copy is already current, so the chain
                        // completes without a request.
                        val lastStableGeneration = it.value
                        if (lastStableGeneration == null) {
                            deferSuccess(Unit)
                        } else {
                            val userSession = context.getDrateNixApp().userSession
                                    ?: throw SignedOutException()
                            userSession
                                    .promiseGetInkObjectLayerDataSet(
                                            documentId = tag.documentId,
                                            pageIndex = tag.pageIndex,
                                            layerType = layerType,
                                            generation = lastStableGeneration,
                                            onProgress = {})
                                    .succeeded {
                                        // The merge and the listener call run on the UI thread.
                                        // The listener may be null after close, in which case
                                        // nothing is notified.
                                        callOnUi {
                                            if (it.value != null) {
                                                stableDataSet.merge(it.value)
                                                listener?.onInkObjectDataProviderDataNotified()
                                            }
                                        }
                                    }
                                    .get(it)
                        }
                    }
                    .finish {
                        // Cancellation is silent. Failures are only logged, with no retry.
                        val result = it.asResult()
                        if (!result.cancelToken.isCanceled && result.exception != null) {
                            LoiLog.w("Error occurred.", result.exception)
                        }
                    }
                    .submitOn(receiverScheduler)
        }
    }

    /**
     * Hands the renderer the buffer from the double-buffered stable set via flip().
     */
    override fun popData(): InkObjectDataSet? =
            stableDataSet.flip()


    /**
     * Cleared by close so the provider stops notifying a detached view.
     */
    private var listener: InkObjectDataProvider.OnDataNotifiedListener? = null

    override fun setOnDataNotifiedListener(listener: InkObjectDataProvider.OnDataNotifiedListener?) {
        this.listener = listener
    }



    /**
     * Succeeds at once without a tag or when the attachment is not latest. Otherwise it first
     * kicks onLocalDataChanged so pending edits get a send loop, then asks the session to flush
     * this layer's patches.
     */
    private fun promiseFlush(): Promise<Unit> {
        val tag = attachmentTag.get() ?: return promiseSuccess(Unit)
        if (!tag.attachment.equals(DocumentAttachment.LATEST)) {
            return promiseSuccess(Unit)
        }
        return promiseWhen<Unit> {
            callOnUi { onLocalDataChanged() }
        }.succeeded {
            val userSession = context.getDrateNixApp().userSession ?: throw SignedOutException()
            userSession.promiseFlushDocumentAttachmentLayer(
                    tag.documentId, tag.pageIndex, layerType).get(it)
        }
    }

    // サーバー側のレイヤーのサムネイル更新をするメソッド
    fun promiseUpdateThumbnail(): Promise<Boolean> {
        // Resolves false when the attachment is not latest or nothing was patched since the last
        // call. getAndSet(false) consumes the flag, so back-to-back calls update the thumbnail
        // only once. Resolves true after the server update.
        val tag = attachmentTag.get() ?: return promiseSuccess(false)
        if (!tag.attachment.equals(DocumentAttachment.LATEST)) {
            return promiseSuccess(false)
        }
        return promiseFlush().succeeded {
            if (!isAnySent.getAndSet(false)) {
                deferSuccess(false)
            } else {
                val userSession = context.getDrateNixApp().userSession ?: throw SignedOutException()
                userSession
                        .promiseUpdateDocumentAttachmentLayerThumbnail(
                                tag.documentId, tag.pageIndex, layerType)
                        .succeeded { deferSuccess(true) }
                        .get(it)
            }
        }
    }

    /**
     * Non-null while a send loop runs. onLocalDataChanged returns early then, because the running
     * loop pulls new unstable edits after each patch.
     */
    private var senderHandle: Canceller? = null

    /**
     * Set after each successful patch and cleared by promiseUpdateThumbnail.
     */
    private val isAnySent = AtomicBoolean()

    /**
     * Starts at most one send loop for the latest attachment. Edits made while a loop is running
     * are left for that loop.
     */
    internal fun onLocalDataChanged() {
        runOnUi {
            if (senderHandle != null) {
                return@runOnUi
            }

            val tag = attachmentTag.get() ?: return@runOnUi
            if (!tag.attachment.equals(DocumentAttachment.LATEST)) {
                return@runOnUi
            }

            senderHandle = promiseWhen<Unit> {
                val userSession = context.getDrateNixApp().userSession
                        ?: throw SignedOutException()

                // The inner chain below is run with getOn on the scheduler the session returns for
                // this document, page and layer.
                val sending = it.scope.push(
                        userSession.getDocumentAttachmentLayerPatchScheduler(
                                tag.documentId, tag.pageIndex, layerType)
                )
                // Moves pending edits into the sending set. true means nothing is left to send,
                // and the handle is cleared on the UI thread so a later edit can start a new loop.
                promiseWhen { callOnUi {
                    if (unstableDataSet.isDirty) {
                        sendingDataSet.merge(unstableDataSet)
                        unstableDataSet.recycle()
                    }
                    if (sendingDataSet.isDirty) {
                        false
                    } else {
                        senderHandle = null
                        true
                    }
                } }
                        .succeeded {
                            if (it.value) {
                                deferSuccess(Unit)
                            } else {
                                // Patches the whole sending set repeatedly until the until step
                                // returns true.
                                promiseRepeat {
                                    userSession
                                            .promisePatchDocumentAttachmentLayer(
                                                    tag.documentId,
                                                    tag.pageIndex,
                                                    layerType,
                                                    sendingDataSet
                                            )
                                            .get(it)
                                }
                                        .until {
                                            // On success, the sent batch is dropped and any edits
                                            // made meanwhile become the next batch. For example,
                                            // stroke A is sent while stroke B is added; the loop
                                            // then sends B and ends with the handle cleared. A
                                            // failure posts an ExceptionEvent and stops the loop,
                                            // and cancellation maps to null, which ?: true also
                                            // turns into stop.
                                            val result = it.asResult()
                                            callOnUi {
                                                (when {
                                                    result.cancelToken.isCanceled -> {
                                                        null
                                                    }
                                                    result.exception != null -> {
                                                        LoiLog.w("Failed to patch document attachment layer.", result.exception)
                                                        context.getDrateNixApp().busPost(
                                                                ExceptionEvent(result.exception))
                                                        true
                                                    }
                                                    else -> {
                                                        isAnySent.set(true)
                                                        sendingDataSet.recycle()
                                                        if (unstableDataSet.isDirty) {
                                                            sendingDataSet.merge(unstableDataSet)
                                                            unstableDataSet.recycle()
                                                        }
                                                        if (sendingDataSet.isDirty) {
                                                            false
                                                        } else {
                                                            senderHandle = null
                                                            true
                                                        }
                                                    }
                                                } ?: true)
                                            }
                                        }
                                        .exchange(Unit)
                                        .get(it)
                            }
                        }
                        .getOn(sending.get(), it)
            }
                    .finish {
                        // As in the receiver chain, cancellation is not logged.
                        val result = it.asResult()
                        if (!result.cancelToken.isCanceled && result.exception != null) {
                            LoiLog.w("Failed to patch document attachment layer.", result.exception)
                        }
                    }.submit()
        }
    }


    /**
     * Mirrors the guard every edit method applies.
     */
    override fun canPublish(): Boolean =
            !isClosed.get() && isAttachLatest()

    /**
     * Each edit is applied on the UI thread, dropped when closed or not latest, and then a send is
     * requested. The other three edit methods follow the same pattern.
     */
    override fun addObject(value: InkObjectData?) {
        runOnUi {
            if (isClosed.get() || !isAttachLatest()) {
                return@runOnUi
            }

            unstableDataSet.addObject(value)
            onLocalDataChanged()
        }
    }

    override fun removeObject(id: String?) {
        runOnUi {
            if (isClosed.get() || !isAttachLatest()) {
                return@runOnUi
            }

            unstableDataSet.removeObject(id)
            onLocalDataChanged()
        }
    }

    override fun addObjects(values: MutableIterable<InkObjectData>?) {
        runOnUi {
            if (isClosed.get() || !isAttachLatest()) {
                return@runOnUi
            }

            unstableDataSet.addObjects(values)
            onLocalDataChanged()
        }
    }

    override fun removeObjects(ids: MutableIterable<String>?, removeBase: Boolean) {
        runOnUi {
            if (isClosed.get() || !isAttachLatest()) {
                return@runOnUi
            }

            unstableDataSet.removeObjects(ids)
            // When removeBase is set, the unstable set is also marked with makeIgnoreBase before
            // the send is requested.
            if (removeBase) {
                unstableDataSet.makeIgnoreBase()
            }
            onLocalDataChanged()
        }
    }

    /**
     * Only the first call unsubscribes and drops the listener. Every call still flushes pending
     * edits, and the flush result is ignored.
     */
    override fun close() {
        if (!isClosed.getAndSet(true)) {
            unsubscribe()
            listener = null
        }

        promiseFlush().finish{}.submit()
    }
}
