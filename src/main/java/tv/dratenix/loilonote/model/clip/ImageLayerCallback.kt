/*
 * Once the audio adapter resolves, appends one GL image layer for an already decoded bitmap to the
 * owning block's composer. The layer shares the clip's id, duration observable and play
 * controller.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.audio.AudioFileAdapter
import tv.dratenix.rendering.gl.layers.GLImageLayer
import tv.dratenix.utils.BitmapAndOrientation

internal class ImageLayerCallback(private val owner: AssetFileSuccess, private val bitmap: BitmapAndOrientation, private val hasNoAlpha: Boolean) : SuccessCallback<AudioFileAdapter, Unit> {
    override fun run(params: SuccessParams<AudioFileAdapter>): Deferred<Unit> {
        return defer {
            // The alpha argument is the negation of hasNoAlpha, so it is true when the image may
            // carry alpha.
            owner.owner.composer
                    .appendLayer(GLImageLayer(owner.owner.owner.owner.id, bitmap, !hasNoAlpha, owner.owner.owner.owner.owner.durationObservable, params.value, owner.owner.owner.owner.playController))
        }
    }
}
