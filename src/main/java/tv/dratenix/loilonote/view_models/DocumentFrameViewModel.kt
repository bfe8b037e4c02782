/*
 * Loads a document source's clips into a ParcelableClipStore through submit. assetTag is a
 * settable field that this code never reads.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.document.DocumentSource
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.clip.ParcelableClipStore
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.support.LoiLog

class DocumentFrameViewModel(application: Application): SingleTaskViewModel<ParcelableClipStore, Unit>(application) {
    var assetTag: AssetTag? = null

    fun loadClips(source: DocumentSource?) {
        submit {
            // A null source ends the block early with a failed promise. Otherwise the id is logged
            // at debug level and the source's own promise becomes the result.
            if (source == null) {
                return@submit promiseFail(IllegalArgumentException())
            }

            LoiLog.d("source page id=" + source.id)
            source.promiseGetClips(getApplication())
        }
    }
}
