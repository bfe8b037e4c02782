package tv.dratenix.loilonote.model.clip

import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.util.AssetUtils
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.imaging.BitmapRenderer
import tv.dratenix.rendering.layers.LayerComposer

/**
 * Renders the composed thumbnail layer to a bitmap sized for MEDIUM thumbnails of the clip's
 * content.
 */
internal class DocumentPageThumbnailCallback(
                private val parent: DocumentPageThumbnailWhen
    ) : SuccessCallback<Any?, Any?> {
            override fun run(params: SuccessParams<Any?>): Deferred<*> {
                return defer {
                    val target = AssetUtils.getThumbnailBitmapSize(
                            this.parent.clip.content.size.x,
                            this.parent.clip.content.size.y,
                            ThumbnailSize.MEDIUM
                    )

                    // The success value must be a LayerComposer; its layer is rendered at the
                    // computed thumbnail width and height.
                    BitmapRenderer.render(
                            target.x,
                            target.y,
                            (params.value as LayerComposer<*>).unsafeGetLayer()
                    )
                }
            }
        }
