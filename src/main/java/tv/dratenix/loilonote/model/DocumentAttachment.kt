/*
 * Names which stored version of a document an attachment uses: none, the latest or one snapshot.
 * It carries that choice through a Parcel as the store's ordinal followed by the snapshot id.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

class DocumentAttachment(
	val attachmentStore: DocumentAttachmentStore,
	val snapshotId: Long
): Parcelable {

	override fun describeContents(): Int = 0

	override fun writeToParcel(dest: Parcel?, flags: Int) {
		// The store is written as its ordinal, so snapshotAt(42) parcels as 2 then 42, and
		// reordering DocumentAttachmentStore changes how parcels decode.
		dest?.writeInt(attachmentStore.ordinal)
		dest?.writeLong(snapshotId)
	}

	companion object {

		val NOTHING = DocumentAttachment(DocumentAttachmentStore.NOTHING, -1L)

		val LATEST = DocumentAttachment(DocumentAttachmentStore.LATEST, -1L)

		fun snapshotAt(snapshotId: Long) = DocumentAttachment(
			DocumentAttachmentStore.SNAPSHOT,
			snapshotId
		)

		@JvmField val CREATOR = object: Parcelable.Creator<DocumentAttachment> {
			override fun createFromParcel(source: Parcel?): DocumentAttachment? {
				if (source == null) {
					return null
				}

				val attachmentStore = DocumentAttachmentStore.values()[source.readInt()]
				val snapshotId = source.readLong()

				// The id is always read, even when it is not used, so the reads stay in step with
				// writeToParcel.
				return when (attachmentStore) {
					DocumentAttachmentStore.LATEST -> LATEST
					DocumentAttachmentStore.SNAPSHOT -> snapshotAt(snapshotId)
					else -> NOTHING
				}
			}
			override fun newArray(size: Int): Array<DocumentAttachment?> = arrayOfNulls(size)
		}
	}
}
