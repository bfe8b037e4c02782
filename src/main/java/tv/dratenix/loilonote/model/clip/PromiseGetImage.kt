/*
 * Loads a clip's image at a requested mipmap level in stages and reports each image through
 * onProgress. It first restores the nearest cached level and returns at once if that is the
 * requested one. Otherwise it waits on ImageLevelWhen, may resolve and cache a 640 preview, then
 * resolves, caches and reports the requested level. A shared AtomicBoolean records whether any
 * image has reached the caller, and that decides whether a later failure is swallowed.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

internal class PromiseGetImage(
    val clip: BaseClip<*>,
    private val currentLevel: MipmapLevel?,
    val requestLevel: MipmapLevel,
    val onProgress: (MipmapProgress) -> Unit,
    val context: Context
) : (WhenParams) -> Deferred<Unit> {

    override fun invoke(params: WhenParams): Deferred<Unit> {
        // Starts true when the caller already has a level, so a failed load keeps that image
        // instead of reporting an error.
        val hasImage = AtomicBoolean(currentLevel != null)

        // Whatever the cache returns is reported through onProgress right away, before any loading
        // starts.
        val restoreNearest = clip.imageCache.restoreNearest(requestLevel, currentLevel)

        if (restoreNearest != null) {
            onProgress(MipmapProgress(restoreNearest.level, restoreNearest.image, false, params))
            hasImage.set(true)

            // Identity comparison: when the cached level is the requested one, nothing needs
            // loading and the chain succeeds immediately.
            if (restoreNearest.level === requestLevel) {
                return deferSuccess(Unit)
            }
        }

        return tv.dratenix.promise.kotlin.promiseWhen(ImageLevelWhen(this, hasImage))
            .then<Unit> { whenParams ->
                // For large requests, deliver a 640 preview first unless the cache already has one
                if (requestLevel.getWidth() > MipmapLevel.LEVEL_640.getWidth()) {
                    // For example, a request wider than 640 whose nearest cached level is narrower
                    // still loads the 640 preview. A cached level 640 wide or wider skips straight
                    // to the requested level.
                    if (restoreNearest == null || restoreNearest.level.getWidth() < MipmapLevel.LEVEL_640.getWidth()) {
                        // The hash is read before the asynchronous resolve and handed to store
                        // together with the image.
                        val drawHash = clip.imageCache.current
                        return@then clip.promiseResolveImage(context, MipmapLevel.LEVEL_640)
                            .succeeded { resolved ->
                                tv.dratenix.promise.kotlin.defer {
                                    clip.imageCache.store(
                                        MipmapLevel.LEVEL_640,
                                        resolved.getValue() as BitmapAndOrientation,
                                        drawHash
                                    )

                                    onProgress.invoke(
                                        MipmapProgress(
                                            MipmapLevel.LEVEL_640,
                                            resolved.value as BitmapAndOrientation,
                                            false,
                                            resolved
                                        )
                                    )
                                    hasImage.set(true)
                                }
                            }.get(whenParams)
                    }
                }
                deferSuccess(Unit)
            }.then<Unit> {
                // Runs only after the preview step's deferred completes, so a loaded preview is
                // reported before the requested level.
                val drawHash = clip.imageCache.current
                return@then clip.promiseResolveImage(context, requestLevel)
                    .succeeded { resolved ->
                        tv.dratenix.promise.kotlin.defer {
                            clip.imageCache.store(
                                requestLevel,
                                resolved.getValue() as BitmapAndOrientation,
                                drawHash
                            )

                            onProgress.invoke(
                                MipmapProgress(
                                    requestLevel,
                                    resolved.value as BitmapAndOrientation,
                                    false,
                                    resolved
                                )
                            )
                            hasImage.set(true)
                        }
                    }.get(it)
            }.failed {
                // A failure is ignored once any image has been delivered
                return@failed if (hasImage.get()) deferSuccess(Unit) else it.asDeferred()
            }.get(params)
    }
}
