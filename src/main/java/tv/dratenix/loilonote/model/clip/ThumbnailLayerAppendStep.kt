/*
 * Adds the fetched thumbnail bitmap to the composer as an InstantImageLayer and hands the same
 * composer on to the next step. A null thumbnail adds nothing, but the composer is still passed
 * on.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.Math2D

/**
 * サムネイル画像を InstantImageLayer として LayerComposer に登録するステップ．
 */
internal class ThumbnailLayerAppendStep(private val clip: BaseClip<*>, private val composer: LayerComposer<CanvasProxy>)
    : SuccessCallback<BitmapAndOrientation?, LayerComposer<CanvasProxy>>
{
    override fun run(params: SuccessParams<BitmapAndOrientation?>): Deferred<LayerComposer<CanvasProxy>>
    {
        return defer {
            if (params.value != null) {
                val documentSize = clip.content.size

                // Both content dimensions must be non-zero before they are used to fit the image.
                // If either is almost zero, the layer is added with a null rect instead.
                if (!Math2D.isAlmostZero(clip.content.size.x) &&
                    !Math2D.isAlmostZero(clip.content.size.y)) {
                    // uniformRect receives the content width and height first, then the bitmap's
                    // pixel width and height as floats.
                    val rect = Math2D.uniformRect(
                        documentSize.x, documentSize.y,
                        params.value!!.width.toFloat(), params.value!!.height.toFloat())

                    this.composer.appendLayer(InstantImageLayer(params.value!!, rect))
                } else {
                    // コンテンツサイズが得られない場合は表示矩形を指定しない．
                    this.composer.appendLayer(InstantImageLayer(params.value!!, null))
                }
            }

            // This is returned whether or not a layer was added, so the next step always receives
            // the composer.
            this.composer
        }
    }
}
