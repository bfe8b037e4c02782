/*
 * Wraps a ProgressReporter as a function that forwards each mipmap progress update unchanged to
 * it.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.ProgressReporter
import tv.dratenix.utils.MipmapProgress

internal class MapClipImageProgressLambda(
        private val progress: ProgressReporter<MipmapProgress>
) : (MipmapProgress) -> Unit {
    override fun invoke(it: MipmapProgress) {
        progress.report(it)
    }
}
