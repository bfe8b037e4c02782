/*
 * Builds the layer stack for a web clip page as a single promise chain. AssetLayerBlock adds the
 * asset or background layers first. The drawn layer, a text layer for the clip's text gadget and
 * the annotation layer are then appended in that order. The chain resolves with the composer that
 * holds all these layers. Every stage shares one LayerComposer and one ProgressComposer, so each
 * stage calls next with its step before it reports progress.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.session.UserSession
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.gl.layers.GLTextLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.UILayerHolder
import tv.dratenix.utils.ProgressComposer

internal class LayerWhenBlock(val source: WebClipFlipPageSource, val reporter: ProgressReporter<Transfer<Progress>>) : (WhenParams) -> Deferred<UILayerHolder<GLSprite>> {
    val owner get() = source

    override fun invoke(it: WhenParams): Deferred<UILayerHolder<GLSprite>> {
        val composer: LayerComposer<GLSprite> = it.scope.push(LayerComposer<GLSprite>())
        // There are four steps: 1 asset download, 2 narration load, 3 drawn layer, 4 annotation
        // layer.
        val progressComposer: ProgressComposer = ProgressComposer(4)
        val userSession: UserSession? = getDrateNixApp(source.context).userSession
        if (userSession == null) {
            // Throwing here stops the build before any stage starts.
            throw SignedOutException()
        }
        return promiseWhen(AssetLayerBlock(this, progressComposer, composer, userSession))
                .succeeded({
                    progressComposer.next(3)
                    source.clip.promiseAppendDrawnLayer(source.context, source.drawController, composer, { p ->
                        val progress = progressComposer.compose(p.data)
                        if (progress != null) {
                            reporter.report(Transfer(p, progress))
                        }
                    }).get(it)
                })
                .succeeded({
                    defer({
                        // The text layer is appended synchronously inside defer and has no
                        // progress step.
                        composer.appendLayer(GLTextLayer(TextGadget.getCanvasSize(source.clip.content.size), source.clip.gadgets.text, TextGadget.TRANSLUCENT_BACKGROUND_COLOR))
                    })
                }).succeeded({
                    // This is the last progress step. Once this load succeeds, the composer is
                    // returned as the layer holder.
                    progressComposer.next(4)
                    source.clip.promiseAppendAnnotationLayer(source.context, source.annotationController, composer, { p ->
                        val progress = progressComposer.compose(p.data)
                        if (progress != null) {
                            reporter.report(Transfer(p, progress))
                        }
                    }).get(it)
                }).succeeded({ deferSuccess<UILayerHolder<GLSprite>>(composer) }).get(it)
    }

}
