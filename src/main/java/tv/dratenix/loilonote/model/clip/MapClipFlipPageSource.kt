/*
 * Adapts a MapClip to FlipPageSource. Size, id and generation are read from the clip, zoom calls
 * go to the ClipZoomAdapter, and image loading is forwarded to the clip. promiseGetUILayer builds
 * one LayerComposer through a chain of promise steps: an optional asset download and decode with a
 * narration load, then the drawn layer, a text layer and the annotation layer. Every step appends
 * to that same composer, so the chain order fixes the layer order. A four-step ProgressComposer
 * folds each sub-transfer's progress into one overall value sent to the caller's reporter.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.gl.layers.GLTextLayer
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.layers.UILayerHolder
import tv.dratenix.rendering.views.FlipPageSource
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.CenterAndScale
import tv.dratenix.utils.FilePathUtils
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress
import tv.dratenix.utils.ProgressComposer

/**
 * Keeps no state beyond its constructor references, and each getter reads the clip or adapter at
 * call time, so later changes to them show on the next call.
 */
class MapClipFlipPageSource(
        private val clip: MapClip,
        private val zoomAdapter: ClipZoomAdapter,
        val context: Context,
        val playController: PlayController,
        private val drawController: DrawController,
        private val annotationController: DrawController) : FlipPageSource<GLSprite> {
    val owner get() = clip

    override fun getId(): String? {
        return clip.id
    }

    override fun getContentWidth(): Float {
        return clip.content.size.x
    }

    override fun getContentHeight(): Float {
        return clip.content.size.y
    }

    override fun getRequestedZoom(): CenterAndScale? {
        return zoomAdapter.requestedZoom
    }

    override fun registerZoomRequestObserver(
            observer: FlipPageSource.ZoomRequestObserver) {
        zoomAdapter.registerZoomRequestObserver(observer)
    }

    override fun unregisterZoomRequestObserver(
            observer: FlipPageSource.ZoomRequestObserver) {
        zoomAdapter.unregisterZoomRequestObserver(observer)
    }

    override fun isZoomSubscribed(): Boolean {
        return zoomAdapter.isSubscribed
    }

    override fun getGeneration(): Int {
        return clip.contentGeneration
    }

    override fun notifyZoom(value: CenterAndScale) {
        zoomAdapter.notifyZoom(value)
    }

    override fun promiseGetImage(requestLevel: MipmapLevel,
            progress: ProgressReporter<MipmapProgress>): Promise<Void> {
        // exchange(null) drops the clip's result value, so the caller learns only of success or
        // failure, with mipmap progress passed through the callback.
        return clip.promiseGetImage(context, requestLevel, null) { progress.report(it) }.exchange(null)
    }

    override fun promiseGetUILayer(reporter: ProgressReporter<Transfer<Progress>>): Promise<UILayerHolder<GLSprite>> {
        // The composer is pushed onto the outer scope before any step runs, so the nested steps
        // and the final success share this one instance.
        return promiseWhen { whenScope ->
            val layerComposer = whenScope.scope.push(LayerComposer<GLSprite>())
            // Progress is split over four steps: asset file, narration, drawn layer, annotation layer.
            val progressComposer = ProgressComposer(4)
            // Bundles this source, the reporter, the composer and the progress composer, so the
            // narration callbacks below can add the image or placeholder layers to the shared
            // composer.
            val inner = MapClipUILayerInnerLambda(MapClipUILayerLambda(this@MapClipFlipPageSource, reporter), layerComposer, progressComposer)
            promiseWhen { stepScope ->
                val asset = clip.content.asset
                // Without an asset, step 1 is skipped and progress moves straight to step 2. The
                // narration load then uses the placeholder layers instead of the image layer.
                if (asset != null) {
                    // Step 1 is made current before the download starts, so compose maps the asset
                    // transfer's progress into the first step.
                    progressComposer.next(1)
                    val userSession = getDrateNixApp(context).userSession
                    if (userSession == null) {
                        // Failing here skips every later succeeded block, so a signed-out user
                        // gets a failed UI-layer promise and no layers.
                        deferFail<Unit>(SignedOutException())
                    } else {
                        userSession.promiseGetAssetFile(asset) { progress: Transfer<Progress> ->
                            val composedProgress: Progress? = progressComposer.compose(progress.getData())
                            // compose can return null, and then that update is not reported at
                            // all; the same check guards every progress callback below.
                            if (composedProgress != null) {
                                reporter.report(Transfer(progress, composedProgress))
                            }
                        }.succeeded { renderTextureResult ->
                            val hasNoAlpha: Boolean = BitmapUtil.hasNoAlpha(
                                    FilePathUtils.getExtension(renderTextureResult.value.path))
                            // The decoded image goes to the image layer step as it is.
                            val orientation: BitmapAndOrientation = BitmapUtil.safeDecodeFileAndGetOrientation(
                                    context, renderTextureResult.value)
                            // The switch to step 2 happens only after the decode, so narration
                            // progress never mixes with the asset transfer.
                            progressComposer.next(2)
                            // Narration loads only after the asset file is decoded, so the asset
                            // result and the narration result reach the image layer step together.
                            NarrationFileAdapter.promiseLoad(context, clip.gadgets) { progress: Transfer<Progress> ->
                                val composedProgress: Progress? = progressComposer.compose(progress.getData())
                                if (composedProgress != null) {
                                    reporter.report(Transfer(progress, composedProgress))
                                }
                            }.succeeded(MapClipUILayerBitmapSuccessCallback(MapClipUILayerBranch(inner), orientation, hasNoAlpha))
                                    .get(renderTextureResult)
                        }.get(stepScope)
                    }
                } else {
                    // With no asset, the count jumps straight from none to step 2, and the
                    // narration result goes to the callback that needs no bitmap.
                    progressComposer.next(2)
                    NarrationFileAdapter.promiseLoad(context, clip.gadgets) { progress: Transfer<Progress> ->
                        val composedProgress: Progress? = progressComposer.compose(progress.getData())
                        if (composedProgress != null) {
                            reporter.report(Transfer(progress, composedProgress))
                        }
                    }
                            .succeeded(MapClipUILayerSuccessCallback(inner))
                            .get(stepScope)
                }
            }.succeeded {
                // Runs only after the asset and narration branch succeeds, so the drawn layer is
                // appended above the image or placeholder layers.
                progressComposer.next(3)
                clip.promiseAppendDrawnLayer(context, drawController, layerComposer)
                { progress: Transfer<Progress> ->
                    val composedProgress: Progress? = progressComposer.compose(progress.getData())
                    if (composedProgress != null) {
                        reporter.report(Transfer(progress, composedProgress))
                    }
                }.get(it)
            }
                    .succeeded {
                        // Appended after the drawn layer and before the annotation layer, so the
                        // text sits between them. Its canvas size is derived from the clip's
                        // content size.
                        defer {
                            layerComposer.appendLayer(GLTextLayer(TextGadget.getCanvasSize(clip.content.size),
                                    clip.gadgets.text, TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
                        }
                    }
                    .succeeded {
                        // The annotation layer is the last one appended. The final step after it
                        // resolves with the composer itself as the UILayerHolder.
                        progressComposer.next(4)
                        clip.promiseAppendAnnotationLayer(context, annotationController, layerComposer)
                        { progress: Transfer<Progress> ->
                            val composedProgress: Progress? = progressComposer.compose(progress.getData())
                            if (composedProgress != null) {
                                reporter.report(Transfer(progress, composedProgress))
                            }
                        }.get(it)
                    }
                    .succeeded { deferSuccess<UILayerHolder<GLSprite>>(layerComposer) }
                    .get(whenScope)
        }
    }
}
