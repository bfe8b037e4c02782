/*
 * Once an AudioFileAdapter is resolved, appends a GLImageLayer that shows the given bitmap to the
 * composer reached through the owner chain. The layer uses the clip's id, its shared
 * durationObservable, the resolved adapter and the play controller, so it follows the same timing
 * as the other layers of the clip.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.audio.AudioFileAdapter
import tv.dratenix.rendering.gl.layers.GLImageLayer
import tv.dratenix.utils.BitmapAndOrientation

internal class MapClipUILayerBitmapSuccessCallback(
        private val owner: MapClipUILayerBranch,
        private val bitmap: BitmapAndOrientation,
        private val hasNoAlpha: Boolean
) : SuccessCallback<AudioFileAdapter, Unit> {
    override fun run(it: SuccessParams<AudioFileAdapter>): Deferred<Unit> {
        return defer {
            // The alpha argument is !hasNoAlpha, so a bitmap marked as having no alpha is given
            // false.
            owner.owner.composer
                    .appendLayer(GLImageLayer(
                            owner.owner.owner.owner.id,
                            bitmap,
                            !hasNoAlpha,
                            owner.owner.owner.owner.owner.durationObservable,
                            it.value,
                            owner.owner.owner.owner.playController
                    ))
        }
    }
}
