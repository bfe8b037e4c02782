/*
 * Builds a medium-size thumbnail bitmap for a clip when the enclosing when step runs. It asks the
 * clip for its thumbnail layer, with overwriteDrawnDataSet passed along when present. It then
 * hands the composer to DocumentPageThumbnailCallback, which reads clip back through this object.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.graphics.Bitmap


import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.WhenParams
import tv.dratenix.rendering.ink.InkObjectDataSet

internal class DocumentPageThumbnailWhen(
            val clip: BaseClip<*>,
            private val context: Context,
            private val overwriteDrawnDataSet: InkObjectDataSet?
    ) : Function1<WhenParams, Deferred<Bitmap>> {
        override fun invoke(whenParams: WhenParams): Deferred<Bitmap> {
            // The cast requires the when parameters to also be a TaggedCancelState, or it throws
            // ClassCastException.
            return this
                    .clip
                    .promiseGetThumbnailLayer(
                            this.context,
                            ThumbnailSize.MEDIUM,
                            this.overwriteDrawnDataSet,
                            false
                    )
                    .succeeded(DocumentPageThumbnailCallback(this))
                    .get(whenParams as TaggedCancelState)
        }
    }
