/*
 * Adapts a WebClip to the FlipPageSource interface. The size, id and generation come straight from
 * the clip, and every zoom method forwards to the ClipZoomAdapter. Image requests go to the clip's
 * own image loader. UI layer requests start a LayerWhenBlock, which reads this source's context,
 * drawing controller and annotation controller to build the page's layers.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.layers.UILayerHolder
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

/**
 * [FlipPageSource] for WebClip.
 */
internal class WebClipFlipPageSource(
        clip: WebClip,
        zoomAdapter: ClipZoomAdapter,
        context: Context,
        playController: PlayController,
        drawController: DrawController,
        annotationController: DrawController
) : FlipPageSource<GLSprite> {
    override fun getId(): String?
            = clip.id

    /**
     * The width and height are the x and y of the clip's content size.
     */
    override fun getContentWidth(): Float
            = clip.content.size.x

    override fun getContentHeight(): Float
            = clip.content.size.y

    /** @see ClipZoomAdapter.requestedZoom
     */
    override fun getRequestedZoom(): CenterAndScale?
            = zoomAdapter.requestedZoom

    /**
     * @see ClipZoomAdapter.registerZoomRequestObserver
     */
    override fun registerZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) {
        zoomAdapter.registerZoomRequestObserver(observer)
    }

    /**
     * @see ClipZoomAdapter.unregisterZoomRequestObserver
     */
    override fun unregisterZoomRequestObserver(observer: FlipPageSource.ZoomRequestObserver) {
        zoomAdapter.unregisterZoomRequestObserver(observer)
    }

    /** @see ClipZoomAdapter.isSubscribed
     */
    override fun isZoomSubscribed(): Boolean
            = zoomAdapter.isSubscribed

    /**
     * @see ClipZoomAdapter.notifyZoom
     */
    override fun notifyZoom(value: CenterAndScale) {
        zoomAdapter.notifyZoom(value)
    }

    /**
     * The generation of the clip's content.
     */
    override fun getGeneration(): Int
            = clip.contentGeneration

    val clip: WebClip
    /**
     * An alias of clip, matching the owner property on the blocks that build this page's layers.
     */
    val owner get() = clip
    val zoomAdapter: ClipZoomAdapter
    val context: Context
    val playController: PlayController
    val drawController: DrawController
    val annotationController: DrawController

    /**
     * The constructor parameters are plain values rather than properties, so they are stored in
     * the properties here.
     */
    init {
        this.clip = clip
        this.zoomAdapter = zoomAdapter
        this.context = context
        this.playController = playController
        this.drawController = drawController
        this.annotationController = annotationController
    }

    override fun promiseGetImage(requestLevel: MipmapLevel, progress: ProgressReporter<MipmapProgress>): Promise<Void> {
        // Each mipmap progress report is forwarded unchanged. exchange(null) turns the clip's
        // result into the Void promise that this interface returns.
        return clip.promiseGetImage(context, requestLevel, null, { progress.report(it) }).exchange(null)
    }

    override fun promiseGetUILayer(reporter: ProgressReporter<Transfer<Progress>>): Promise<UILayerHolder<GLSprite>> {
        // Creating a new block on each call gives every request its own layer composer and
        // progress counter.
        return promiseWhen(LayerWhenBlock(this@WebClipFlipPageSource, reporter))
    }
}
