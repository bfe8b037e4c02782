/*
 * Resolves a page's full ink data set as a promise step, choosing the source from the tag's
 * attachment store. With no tag or a NOTHING store, ink comes straight from the gadget's asset
 * sized to the content. LATEST flushes the attachment layer first and passes the result on to
 * InkObjectFullDataSetStep1. Any other store loads a snapshot layer and, unless that layer ignores
 * its base, merges it into the unzipped asset ink. Progress from the snapshot and download stages
 * flows through one shared ProgressComposer into onProgress.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.loilonote.model.DocumentAttachmentStore
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.DrawSerializer
import tv.dratenix.loilonote.model.clip.DrawnGadget
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.ink.MutableInkObjectDataSet
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.SimpleProgress

/**
 * ページの完全なネイティブインク情報を取得する
 * タグが指定されている場合は次の情報を利用する
 *  1. ドキュメントUUID
 *  2. ページインデックス
 *  3. 添付レイヤー種別
 * タグが指定されていない場合は次の情報を利用する
 *  1. コンテンツ幅
 *  2. コンテンツ高さ
 */
internal class PromiseGetInkObjectFullDataSet(val core: UserSessionCore,
                                             val documentPageTag: DocumentPageTag?,
                                             val contentWidth: Float,
                                             val contentHeight: Float,
                                             val gadget: DrawnGadget?,
                                             val onProgress: (Transfer<Progress>) -> Unit,
                                             val layerType: DocumentAttachmentLayerType): (WhenParams) -> Deferred<InkObjectDataSet?> {
    override fun invoke(it: WhenParams): Deferred<InkObjectDataSet?> {
        // Both conditions must hold for attachment loading, so a null tag and a NOTHING store both
        // fall through to the plain asset path.
        return if (null != documentPageTag && DocumentAttachmentStore.NOTHING != documentPageTag.attachment.attachmentStore) {
            // promiseFlushDocumentAttachmentLayer runs for this page and layer type before
            // InkObjectFullDataSetStep1 gets its result.
            if (DocumentAttachmentStore.LATEST == documentPageTag.attachment.attachmentStore) {
                core.promiseFlushDocumentAttachmentLayer(documentPageTag.documentId, documentPageTag.pageIndex, layerType)
                        .succeeded(InkObjectFullDataSetStep1(this))
                        .get(it) as Deferred<InkObjectDataSet?>
            } else {
                // The composer, created with 2, is shared with SnapshotDataSetWhenBody and with
                // the asset download below.
                val composer = ProgressComposer(2)
                promiseWhen(SnapshotDataSetWhenBody(this, composer))
                        .succeeded(SuccessCallback {
                            // Moves the composer on with 2 once the snapshot step has succeeded,
                            // before any download progress.
                            composer.next(2)
                            val layerDataSet: InkObjectDataSet? = it.value as InkObjectDataSet?
                            when {
                                // With no snapshot layer, the asset ink sized by contentWidth and
                                // contentHeight is used, with progress going through
                                // AssetInkObjectCallback.
                                null == layerDataSet -> core.promiseGetAssetInkObjectDataSet(
                                        contentWidth,
                                        contentHeight,
                                        gadget,
                                        AssetInkObjectCallback(this)).get(it)
                                // A layer marked isIgnoreBase is complete on its own, so FINISH is
                                // reported and the layer is returned without loading a base.
                                layerDataSet.isIgnoreBase -> {
                                    composer.compose(SimpleProgress.FINISH)?.let { progress -> onProgress(Transfer(it, progress)) }
                                    deferSuccess(layerDataSet)
                                }
                                // compose may return null, and then no progress is sent; without a
                                // gadget there is no base to load.
                                null == gadget -> {
                                    composer.compose(SimpleProgress.FINISH)?.let { progress -> onProgress(Transfer(it, progress)) }
                                    deferSuccess(layerDataSet)
                                }
                                else -> {
                                    val asset = gadget.asset
                                    // A gadget without an asset is treated like a missing gadget.
                                    if (null == asset) {
                                        composer.compose(SimpleProgress.FINISH)?.let { progress -> onProgress(Transfer(it, progress)) }
                                        deferSuccess(layerDataSet)
                                    } else {
                                        // The downloaded asset file's progress data passes through
                                        // the composer, and the file is then unzipped to give the
                                        // base ink.
                                        core.promiseGetAssetFile(asset) {
                                            composer.compose(it.data)?.let { progress -> onProgress(Transfer(it, progress)) }
                                        }
                                                .succeeded(SuccessCallback { defer { DrawSerializer.unzip(it.value as File) } })
                                                .succeeded(SuccessCallback {
                                                    defer {
                                                        // The same steps as MergeIfAttachmentExists: the
                                                        // asset ink's size and trimmed contents form the
                                                        // base, and the snapshot layer is merged after that.
                                                        MutableInkObjectDataSet().apply {
                                                            attachBase(
                                                                (it.value as InkObjectDataSet).width,
                                                                (it.value as InkObjectDataSet).height,
                                                                (it.value as InkObjectDataSet).trimContents())
                                                            merge(layerDataSet)
                                                        }
                                                    }
                                                })
                                                .get(it)
                                    }
                                }
                            }
                        })
                        .get(it)
            }
        } else {
            // Without usable attachment data, the asset ink is loaded directly and reports through
            // the caller's onProgress.
            core.promiseGetAssetInkObjectDataSet(contentWidth, contentHeight, gadget, onProgress).get(it)
        }
    }
}
