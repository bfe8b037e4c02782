package tv.dratenix.loilonote.model.clip

import kotlin.jvm.functions.Function0

import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

/**
 * Stores the resolved LEVEL_100 image, reports progress, then marks that an image exists so later
 * steps skip this fallback.
 */
internal class ImageLevelAction(
            private val callback: ImageLevelCallback,
            private val params: SuccessParams<Any?>
    ) : Function0<Unit> {
        override fun invoke() {
            this
                    .callback
                    .parent
                    .parent
                    .clip
                    .imageCache
                    .store(
                            MipmapLevel.LEVEL_100,
                            this.params.value as BitmapAndOrientation,
                            this.callback.snapshot
                    )

            this
                    .callback
                    .parent
                    .parent
                    .onProgress(
                            MipmapProgress(
                                    MipmapLevel.LEVEL_100,
                                    this.params.value as BitmapAndOrientation,
                                    false,
                                    this.params as TaggedCancelState
                            )
                    )

            // Set last so the flag is only true after the image is cached and reported.
            this
                    .callback
                    .parent
                    .hasImage
                    .set(true)
        }
    }
