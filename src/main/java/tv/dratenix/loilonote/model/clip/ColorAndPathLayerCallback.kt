/*
 * Once the audio adapter resolves, builds a placeholder card for the owning block by appending two
 * layers to its composer. The first is a white solid-color layer sized to the content and driven
 * by the duration observable and play controller. The second is a vector path taken from a string
 * resource, tinted with a resource color.
 */
package tv.dratenix.loilonote.model.clip

import android.support.v4.content.ContextCompat
import tv.dratenix.loilonote.R
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.audio.AudioFileAdapter
import tv.dratenix.rendering.gl.layers.GLPathMarkupLayer
import tv.dratenix.rendering.gl.layers.GLSolidColorLayer
import tv.dratenix.rendering.layers.StaticColorLayerContent

internal class ColorAndPathLayerCallback(private val owner: AssetLayerBlock) : SuccessCallback<AudioFileAdapter, Unit> {
    override fun run(params: SuccessParams<AudioFileAdapter>): Deferred<Unit> {
        return defer {
            // The color and path string are both read from the context reached through the owner
            // chain on every run.
            val color = ContextCompat.getColor(owner.owner.owner.context, R.color.desktop_tool_bar_button_text)
            val path = owner.owner.owner.context.resources.getString(R.string.dratenix_ic_card_web)
            // The solid background is appended first and the path layer second; the resolved
            // adapter from the promise is passed only to the solid layer.
            owner.composer
                    .appendLayer(GLSolidColorLayer(owner.owner.owner.id, owner.owner.owner.owner.content.size.x, owner.owner.owner.owner.content.size.y, StaticColorLayerContent.WHITE, owner.owner.owner.owner.durationObservable, params.value, owner.owner.owner.playController))
                    .appendLayer(GLPathMarkupLayer(owner.owner.owner.owner.content.size, path, color, 0, 0f, 255f, 255f, null, 100f))
        }
    }
}
