package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

/**
 * Carries the cache snapshot from before the resolve into the success step.
 */
internal class ImageLevelCallback(
            val parent: ImageLevelWhen,
            val snapshot: Int
    ) : SuccessCallback<Any?, Any?> {
        override fun run(params: SuccessParams<Any?>): Deferred<*> {
            return defer(ImageLevelAction(this, params))
        }
    }
