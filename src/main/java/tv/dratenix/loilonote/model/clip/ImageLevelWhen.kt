/*
 * Decides, as a when step of PromiseGetImage, whether a LEVEL_100 image must be resolved first.
 * The shared hasImage flag and the width of the requested level choose the branch. The resolve
 * path chains ImageLevelCallback, which caches and reports the image and sets the flag.
 */
package tv.dratenix.loilonote.model.clip

import java.util.concurrent.atomic.AtomicBoolean


import tv.dratenix.promise.Deferred
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.MipmapLevel

internal class ImageLevelWhen(
        val parent: PromiseGetImage,
        val hasImage: AtomicBoolean
) : Function1<WhenParams, Deferred<Unit>> {
    override fun invoke(whenParams: WhenParams): Deferred<Unit> {
        // Resolve the LEVEL_100 image first when nothing is shown yet and a larger level is requested
        return if (!this.hasImage.get() && this.parent.requestLevel.width > MipmapLevel.LEVEL_100.width) {
            // Read before the resolve starts, so the later store receives the cache value from the
            // time of the request.
            val snapshot = this.parent.clip.imageCache.current
            this
                    .parent
                    .clip
                    .promiseResolveImage(
                            this.parent.context,
                            MipmapLevel.LEVEL_100
                    )
                    .succeeded(
                            ImageLevelCallback(
                                    this,
                                    snapshot
                            )
                    )
                    .get(whenParams as TaggedCancelState)
        } else {
            // Reached when hasImage is already true or the requested level is no wider than
            // LEVEL_100; a LEVEL_100 request itself has equal width and fails the strict
            // greater-than.
            deferSuccess(Unit)
        }
    }
}
