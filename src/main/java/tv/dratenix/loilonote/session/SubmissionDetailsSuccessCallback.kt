/*
 * Success callback for a for-each over submissions. Once the author's UserTag resolves, it builds
 * a SubmittedDocumentTag from the captured submission fields plus that user. It then appends the
 * tag to the list carried as the loop operand and continues. All fields except the user are fixed
 * when the callback is constructed, so each instance adds exactly one entry.
 */
package tv.dratenix.loilonote.session

import java.util.ArrayList
import java.util.Date
import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.SubmissionReplyState
import tv.dratenix.loilonote.model.SubmittedDocumentTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

/*****************************************************************************************
 * SubmissionDetailsSuccessCallback
 *****************************************************************************************/

internal class SubmissionDetailsSuccessCallback(
        private val elem: ForEachParams<*, ArrayList<SubmittedDocumentTag>>,
        private val id: Long,
        private val pageCount: Int,
        private val timestamp: Date,
        private val documentUrl: String,
        private val documentThumbnailUrls: DocumentThumbnailUrls,
        private val annotationThumbnailUrls: DocumentThumbnailUrls,
        private val replyState: SubmissionReplyState) : SuccessCallback<UserTag, ForEachOp> {

    override fun run(user: SuccessParams<UserTag>): Deferred<ForEachOp> =
            defer {
                // Entries are appended in the order these callbacks run, so the list's order
                // follows completion order rather than the order the submissions were given. The
                // fifth argument is false for every entry.
                elem.operand.add(SubmittedDocumentTag(
                        id,
                        pageCount,
                        user.value,
                        timestamp,
                        false,
                        documentUrl,
                        documentThumbnailUrls,
                        annotationThumbnailUrls,
                        replyState))
                // CONTINUE is returned only after the add, so the next step sees the list with
                // this entry included.
                ForEachOp.CONTINUE
            }

}
