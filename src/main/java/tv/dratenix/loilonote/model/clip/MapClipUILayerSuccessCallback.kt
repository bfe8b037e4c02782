/*
 * Builds a placeholder for the map clip once an AudioFileAdapter is resolved. It appends a white
 * solid-color layer that fills the content size and then a path markup layer that draws the map
 * icon text in the default card icon color. Because the icon layer is appended second, it follows
 * the white fill in the composer.
 */
package tv.dratenix.loilonote.model.clip

import android.graphics.Color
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

internal class MapClipUILayerSuccessCallback(
        private val owner: MapClipUILayerInnerLambda
) : SuccessCallback<AudioFileAdapter, Unit> {
    override fun run(it: SuccessParams<AudioFileAdapter>): Deferred<Unit> {
        return defer {
            // The color and icon string are read from the context's resources each time the
            // callback runs.
            val textColor = ContextCompat.getColor(owner.owner.owner.context, R.color.desktop_card_default_icon)
            val iconText = owner.owner.owner.context.resources.getString(R.string.dratenix_ic_card_map)

            // The white layer takes its width and height from content.size.x and content.size.y
            // and shares the clip's durationObservable, the resolved adapter and the play
            // controller.
            owner.composer
                    .appendLayer(GLSolidColorLayer(
                            owner.owner.owner.id,
                            owner.owner.owner.owner.content.size.x,
                            owner.owner.owner.owner.content.size.y,
                            StaticColorLayerContent.WHITE,
                            owner.owner.owner.owner.durationObservable,
                            it.value,
                            owner.owner.owner.playController
                    ))
                    .appendLayer(GLPathMarkupLayer(
                            owner.owner.owner.owner.content.size,
                            iconText,
                            textColor,
                            Color.TRANSPARENT,
                            0.0f,
                            255.0f,
                            255.0f,
                            null,
                            100.0f
                    ))
        }
    }
}
