/*
 * Builds the TimelineReplyEntry once both users are known, reading every other field through the
 * two-level outer chain back to the ReplyUserCallback that started the sequence.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineReplyEntry
import tv.dratenix.loilonote.model.TimelineSubmissionDocument
import tv.dratenix.loilonote.model.UserTag

internal class ReplyEntryBuilder(val outer: ReplyAuthorCallback, val repliedAuthor: UserTag) :
        () -> TimelineReplyEntry {

    override fun invoke(): TimelineReplyEntry {
        // author comes from the first promise and repliedAuthor from the lookup of
        // repliedAuthorId; commentSnapshotId is passed twice, once as the entry's own argument and
        // once inside the submission document.
        return TimelineReplyEntry(outer.author,
                outer.outer.commentSnapshotId,
                TimelineReplyEntry.RepliedDocument(
                        TimelineSubmissionDocument(
                                outer.outer.documentId,
                                outer.outer.extension,
                                outer.outer.pageCount,
                                outer.outer.commentSnapshotId),
                        repliedAuthor),
                outer.outer.submissionNumber,
                outer.outer.submissionMessage,
                outer.outer.hideAuthor)
    }

}
