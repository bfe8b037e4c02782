/*
 * Stage-one body for loading a layer snapshot. It mirrors the full-layer body, except that the key
 * and the download also include the attachment's snapshot id. It runs the download on the
 * scheduler stored under that key and passes its progress through the composer's first stage.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.utils.ProgressComposer

internal class SnapshotDataSetWhenBody(
        val outer: PromiseGetInkObjectFullDataSet,
        val progressComposer: ProgressComposer
) : (WhenParams) -> Deferred<InkObjectDataSet?> {
  override fun invoke(it: WhenParams): Deferred<InkObjectDataSet?> {
    // Starts stage one of the composer, so this download fills the first part of the composed
    // progress.
    this.progressComposer.next(1)

    // The key adds the snapshot id to the document id, page index and layer type. The !! operators
    // throw if the page tag or the snapshot id is null.
    val key = getDownloadDocumentAttachmentLayerSnapshotKey(outer.documentPageTag!!.documentId, outer.documentPageTag!!.pageIndex, outer.layerType, outer.documentPageTag!!.attachment.snapshotId!!)
    val scheduler = it.scope.push(outer.core.serialSchedulerMap.get(key))

    // The distributor is looked up under the same key. Progress for this key goes to the callback
    // given here after composition, and is reported only when compose returns non-null.
    val distributor = it.scope.push(outer.core.progressManager.get(key) { p: Progress ->
      val progress = progressComposer.compose(p)
      if (progress != null) {
        outer.onProgress(Transfer(it, progress))
      }
    })

    return outer.core.promiseGetDocumentAttachmentLayerSnapshot(
            key,
            outer.documentPageTag!!.documentId,
            outer.layerType,
            outer.documentPageTag!!.attachment.snapshotId!!,
            outer.documentPageTag!!.pageIndex,
            distributor
    ).getOn(scheduler.get(), it)
  }
}
