/*
 * Adapts a ProgressReporter into a plain function, so mipmap progress values reach the reporter
 * unchanged.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.ProgressReporter
import tv.dratenix.utils.MipmapProgress

internal class ImageProgressCallback(private val progress: ProgressReporter<MipmapProgress>) : (MipmapProgress) -> Unit {
    override fun invoke(it: MipmapProgress) {
        progress.report(it)
    }
}
