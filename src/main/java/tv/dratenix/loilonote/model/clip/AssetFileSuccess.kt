/*
 * Continues a layer build once the clip's asset file has downloaded. It decodes the file into a
 * bitmap with its orientation and checks from the file extension whether the image has no alpha.
 * It then loads the narration files at progress step 2 and passes both results to
 * ImageLayerCallback.
 */
package tv.dratenix.loilonote.model.clip

import java.io.File
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.Transfer
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.FilePathUtils

internal class AssetFileSuccess internal constructor(val owner: AssetLayerBlock) : (SuccessParams<File>) -> Deferred<Unit> {
    override fun invoke(it: SuccessParams<File>): Deferred<Unit> {
        val hasNoAlpha: Boolean = BitmapUtil.hasNoAlpha(FilePathUtils.getExtension(it.value.path))
        val orientation: BitmapAndOrientation = BitmapUtil.safeDecodeFileAndGetOrientation(owner.owner.source.context, it.value)
        // This is step 2 of the four set in LayerWhenBlock. When compose returns null, nothing is
        // reported.
        owner.progressComposer.next(2)
        return NarrationFileAdapter.promiseLoad(owner.owner.source.context, owner.owner.source.clip.gadgets, { p ->
            val progress = owner.progressComposer.compose(p.data)
            if (progress != null) {
                owner.owner.reporter.report(Transfer(p, progress))
            }
        })
                .succeeded(ImageLayerCallback(this, orientation, hasNoAlpha))
                .get(it)
    }

}
