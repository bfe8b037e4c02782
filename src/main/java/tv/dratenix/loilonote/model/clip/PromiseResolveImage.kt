/*
 * Produces a bitmap for one mipmap level. It first asks the clip for a thumbnail layer at the
 * matching ThumbnailSize, then renders that layer into a bitmap whose size MipmapSpec derives from
 * the level and the clip's content dimensions. The render runs in a deferred step chained on the
 * layer's success. A failed layer lookup therefore fails the whole result without rendering.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.rendering.imaging.BitmapRenderer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapSpec

internal class PromiseResolveImage(
    private val clip: BaseClip<*>,
    private val processingLevel: MipmapLevel,
    private val context: Context
) : (WhenParams) -> Deferred<BitmapAndOrientation> {

    override fun invoke(whenParams: WhenParams): Deferred<BitmapAndOrientation> {
        val thumbnailSize = ThumbnailSize.fromMipmapLevel(processingLevel)
        return clip.promiseGetThumbnailLayer(context, thumbnailSize, null, true)
            .succeeded { then ->
                tv.dratenix.promise.kotlin.defer {
                    val size = MipmapSpec.getSize(
                        processingLevel,
                        clip.content.size.x,
                        clip.content.size.y
                    )
                    BitmapAndOrientation(
                        BitmapRenderer.render(
                            size.x,
                            size.y,
                            then.getValue().unsafeGetLayer()
                        )
                    )
                }
            }
            .get(whenParams)
    }
}
