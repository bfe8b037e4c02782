/*
 * Runs the first stage of the layer build, branching on whether the clip has an asset. Without an
 * asset, it loads the narration files and continues with ColorAndPathLayerCallback. With an asset,
 * it fetches the asset file through the user session and continues with AssetFileSuccess, which
 * then does the narration load itself. Both callbacks receive this block so they can reach its
 * progress composer and owner.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.session.UserSession
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.ProgressComposer

internal class AssetLayerBlock internal constructor(val owner: LayerWhenBlock, val progressComposer: ProgressComposer, val composer: LayerComposer<GLSprite>, val userSession: UserSession) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(it: WhenParams): Deferred<Unit> {
        val asset: AssetTag? = owner.source.clip.content.asset
        if (asset == null) {
            // No download happens here, so progress step 1 is skipped and counting starts at step
            // 2.
            progressComposer.next(2)
            return NarrationFileAdapter.promiseLoad(owner.source.context, owner.source.clip.gadgets, { p ->
                val progress = progressComposer.compose(p.data)
                if (progress != null) {
                    owner.reporter.report(Transfer(p, progress))
                }
            })
                    .succeeded(ColorAndPathLayerCallback(this))
                    .get(it)
        } else {
            progressComposer.next(1)
            return userSession.promiseGetAssetFile(asset, { p ->
                val progress = progressComposer.compose(p.data)
                if (progress != null) {
                    owner.reporter.report(Transfer(p, progress))
                }
            })
                    .succeeded(AssetFileSuccess(this))
                    .get(it)
        }
    }

}
