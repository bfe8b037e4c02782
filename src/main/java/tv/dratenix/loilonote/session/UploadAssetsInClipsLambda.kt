/*
 * Uploads clip assets by running ClipUploadStep on every clip through promiseForEach, with one
 * ProgressComposer shared by all steps.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.utils.ProgressComposer

internal class UploadAssetsInClipsLambda(
    private val core: UserSessionCore,
    private val clips: Collection<Clip>,
    private val onProgress: (Progress) -> Unit) : (WhenParams) -> Deferred<Unit> {
    override fun invoke(it: WhenParams): Deferred<Unit> {
        // Sized as one unit per clip, so five clips give a total of five.
        val progressComposer = ProgressComposer(clips.size * 1)

        val deferred = clips.promiseForEach(ClipUploadStep(core, onProgress, progressComposer, 1))

        return deferred.get(it)
    }
}
