/*
 * Per-asset visitor that fills in assets without a remote id from the local index, using the
 * server id of the note file held in the success value.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.resolveAsset
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.SuccessParams

class ResolveAssetFunction(
        private val connection: Connection,
        private val noteFile: NoteFile<*, *>,
        private val clips: ArrayList<Clip>,
        private val result: SuccessParams<*>
) : (AssetTag) -> Unit {

    override fun invoke(asset: AssetTag) {
        if (asset.remoteId == null) {
            asset.apply(connection.resolveAsset((result.value as NoteFile<*, *>).server.id, asset))
        }
    }

}
