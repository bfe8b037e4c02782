package tv.dratenix.loilonote.model.clip

import kotlin.jvm.functions.Function0

import tv.dratenix.promise.SuccessParams
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.Math2D

/**
 * Adds the resolved image as a layer; a null success value adds nothing and still returns the
 * composer.
 */
internal class InstantImageAppendAction(
        private val callback: InstantImageAppendCallback,
        private val params: SuccessParams<Any?>
) : Function0<LayerComposer<CanvasProxy>> {
    override fun invoke(): LayerComposer<CanvasProxy> {
        val target = this.params
                .value as BitmapAndOrientation?

        if (target != null) {
            // Example: content 800x600 with a 400x400 image gives a uniform rect fitted to 800x600
            // keeping the square aspect.
            val contentSize = this.callback.clip.content.size
            // Fit the image into the content area unless the content has no size
            val targetRect = if (Math2D.isAlmostZero(this.callback.clip.content.size.x) || Math2D.isAlmostZero(this.callback.clip.content.size.y))
                // Null rect avoids fitting into a zero-sized area, which would divide by zero.
                null
            else
                Math2D.uniformRect(contentSize.x, contentSize.y, target.width.toFloat(), target.height.toFloat())

            this.callback.composer.appendLayer(InstantImageLayer(target, targetRect))
        }

        return this.callback.composer
    }
}
