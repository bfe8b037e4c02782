/*
 * Stage-one body of the full ink load. It builds a download key for the page's attachment layer,
 * picks up the scheduler and progress distributor stored under that key, and runs the full layer
 * download on that scheduler. Progress passes through stage one of the shared composer.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.utils.ProgressComposer

internal class InkObjectFullDataSetWhenBody(
        val outer: InkObjectFullDataSetStep1,
        val progressComposer: ProgressComposer
) : (WhenParams) -> Deferred<InkObjectDataSet?> {
  override fun invoke(it: WhenParams): Deferred<InkObjectDataSet?> {
    // Marks stage one as active, so the first half of the composed progress comes from this
    // download.
    this.progressComposer.next(1)

    // The key is built from the document id, page index and layer type. The !! operators throw if
    // the page tag or the page index is null.
    val key = getDownloadDocumentAttachmentLayerKey(outer.outer.documentPageTag!!.documentId, outer.outer.documentPageTag!!.pageIndex!!, outer.outer.layerType)
    val scheduler = it.scope.push(outer.outer.core.serialSchedulerMap.get(key))

    // Downloads sharing the same key report their progress through one distributor
    val distributor = it.scope.push(outer.outer.core.progressManager.get(key) { p: Progress ->
      val progress = progressComposer.compose(p)
      if (progress != null) {
        outer.outer.onProgress(Transfer(it, progress))
      }
    })

    // The download runs on the keyed scheduler and not on the caller's, so requests with the same
    // key go through the same scheduler.
    return outer.outer.core.promiseFullGetDocumentAttachmentLayer(
            key,
            outer.outer.documentPageTag!!.documentId,
            outer.outer.documentPageTag!!.pageIndex!!,
            outer.outer.layerType,
            distributor as ProgressReporter<Progress>
    ).getOn(scheduler.get(), it)
  }
}
