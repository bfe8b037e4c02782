/*
 * Describes one submitted document by id, page count, author, name suppression and an optional
 * attachment, and loads its clips through the app's signed-in user session. promiseGetClips asks
 * that session for the clips of this document id. When an attachment is present, it tags each clip
 * with a page tag built from this id, the clip's list index, the author and the attachment, then
 * wraps the clips in DocumentClips. Without a session the promise fails with SignedOutException.
 * writeToParcel and CREATOR handle the five fields in one shared order, so they must change
 * together.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseFail

class SubmissionDocumentSource(
        val id: Long,
        @get:JvmName("getPageCount")
        val pageCount: Int,
        val author: UserTag,
        val suppressName: Boolean,
        val attachment: DocumentAttachment? = null
) : Parcelable {

    fun promiseGetClips(
            context: Context,
            onProgress: (Transfer<Progress>) -> Unit
    ): Promise<DocumentClips> {

        val userSession = context.getDrateNixApp().userSession

        return if (userSession != null) {

            userSession.promiseGetDocumentClips(id, onProgress)
                    .succeeded {
                        defer {
                            // With no attachment the clips keep whatever page tag they already
                            // had; the mapIndexed result itself is unused because apply changes
                            // each clip in place.
                            attachment?.let { documentLink ->
                                it.value.mapIndexed { index, clip ->
                                    clip.apply {
                                        // The page index is the clip's position in the returned
                                        // list, so the third clip gets index 2.
                                        documentPageTag = (
                                                DocumentPageTag(
                                                        this@SubmissionDocumentSource.id,
                                                        index,
                                                        author,
                                                        documentLink
                                                )
                                        )
                                    }
                                }
                            }

                            // The cast requires the session to hand back an ArrayList; any other
                            // list type throws ClassCastException here.
                            DocumentClips(id, it.value as ArrayList<Clip>)
                        }
                    }
        } else {
            promiseFail(SignedOutException())
        }
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeInt(pageCount)
        dest?.writeParcelable(author, 0)
        dest?.writeBoolean(suppressName)
        dest?.writeParcelable(attachment, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubmissionDocumentSource> {
            override fun createFromParcel(source: Parcel?): SubmissionDocumentSource? {

                // A null parcel yields null; every following read must match the order used in
                // writeToParcel.
                val id = source?.readLong() ?: return null
                val pageCount = source.readInt()
                // The author is required: if the parcel holds null here, the !! assertion throws.
                val author = source.readParcelable<UserTag>(UserTag::class.java.classLoader)!!
                val suppressName = source.readBoolean()
                val documentLink = source.readParcelable<DocumentAttachment>(DocumentAttachment::class.java.classLoader)
                return SubmissionDocumentSource(id, pageCount, author, suppressName, documentLink)
            }

            override fun newArray(size: Int) = arrayOfNulls<SubmissionDocumentSource>(size)
        }
    }
}
