/*
 * Uploads every asset of a clip that has no remote id yet, one clip per call of a for-each loop
 * over clips. Each clip gets its own slice of the overall progress range. Inside that slice, each
 * pending asset gets an equal sub-range. Upload progress is folded through both composers before
 * it reaches onProgress, and it is only reported when a composer returns a value.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.utils.ProgressComposer

internal class ClipUploadStep(private val core: UserSessionCore, private val onProgress: (Progress) -> Unit, private val clipsProgressComposer: ProgressComposer, private val ticksPerClip: Int): (ForEachParams<Clip, Unit>) -> Deferred<ForEachOp> {
    override fun invoke(clip: ForEachParams<Clip, Unit>): Deferred<ForEachOp> {
        // The shared counter numbers the clips in call order, so with ticksPerClip = 10 the third
        // clip (index 2) owns ticks 20 to 30.
        val clipIndex = clip.index.getAndIncrement()
        clipsProgressComposer.next(clipIndex * ticksPerClip, clipIndex * ticksPerClip + ticksPerClip)

        // Only assets still lacking a remote id are queued; if none are, the inner loop has
        // nothing to run.
        val list = mutableListOf<AssetTag>().apply {
            clip.value.listAssets { asset ->
                if (asset.remoteId == null) add(asset)
            }
        }
        val assetsProgressComposer = ProgressComposer(list.size * 1)

        return promiseForEach(list) { asset ->
            fun reportProgress(progress: Progress) {
                val assetProgress = assetsProgressComposer.compose(progress)

                if (assetProgress != null) {
                    val clipProgress = clipsProgressComposer.compose(assetProgress)

                    if (clipProgress != null) {
                        onProgress(clipProgress)
                    }
                }
            }

            val assetIndex = asset.index.getAndIncrement()
            assetsProgressComposer.next(assetIndex * 1, assetIndex * 1 + 1)
            // The remote id is checked again because an earlier upload may have set it after the
            // list was built; such an asset finishes its slice at once.
            if (asset.value.remoteId != null) {
                val clipProgress = clipsProgressComposer.compose(assetsProgressComposer.finish())

                if (clipProgress != null) {
                    onProgress(clipProgress)
                }

                deferSuccess(ForEachOp.CONTINUE)
            } else {
                core.promiseUploadAsset(asset.value, ::reportProgress).succeeded {
                    deferSuccess(ForEachOp.CONTINUE)
                }.get(asset)
            }
        }.succeeded {
            // All assets of this clip are done, so the outer loop moves on to the next clip.
            deferSuccess(ForEachOp.CONTINUE)
        }.get(clip)
    }

}
