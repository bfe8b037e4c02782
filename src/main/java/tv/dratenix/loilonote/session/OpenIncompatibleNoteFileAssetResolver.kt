/*
 * Resolves assets that have no remoteId against connection, using the server id from outer.params,
 * and passes the result to the asset's apply. Assets that already have a remoteId are left
 * untouched.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.resolveAsset
import tv.dratenix.loilonote.model.AssetTag

internal class OpenIncompatibleNoteFileAssetResolver(
		private val connection: Connection,
		private val outer: OpenIncompatibleNoteFileStep,
		private val noteFile: NoteFile<*, *>,
		private val clips: ArrayList<*>)
: (AssetTag) -> Unit {

	override fun invoke(asset: AssetTag) {
		if (asset.remoteId == null)
			asset.apply(connection.resolveAsset(outer.params.value.server.id, asset))
	}

}
