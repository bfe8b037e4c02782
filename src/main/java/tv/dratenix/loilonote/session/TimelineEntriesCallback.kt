/*
 * Turns a timeline JSON response into a TimelineOnApi12 by walking its entries one at a time
 * through a promise chain that shares one accumulator list. Each entry's type picks a core lookup.
 * On success, its callback adds a TimelineOnApi12Entry to that list; on failure, it yields a
 * ForEachOp so the walk can go on. Unknown types simply continue. When the walk ends, the list
 * becomes the result's entries and read_position becomes readId.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.TimelineOnApi12
import tv.dratenix.loilonote.model.TimelineOnApi12Entry
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedDateTimeISO8601
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

/**
 * before is used only to set latest, which is true when before is null.
 */
internal class TimelineEntriesCallback(
    private val core: UserSessionCore,
    private val before: Long?
) : SuccessCallback<ResponseJsonObject, TimelineOnApi12> {

    override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<TimelineOnApi12> {
        val resultValue = params.value
        val data = resultValue.body

        // Read once before the loop and passed through unchanged as readId.
        val readPosition = data.getNamedLong("read_position")
        // The array is reversed and then the share branch inserts at index 0, which restores
        // response order: [A, B, C] becomes C, B, A, and inserting each at 0 yields A, B, C.
        // Non-object elements are dropped, and a missing array gives an empty list.
        val entries = data.getNamedArray("entries")
            ?.reversed()
            ?.mapNotNull { it.safeAsJsonObject() }
            ?: listOf()

        // This ArrayList is the operand every step receives as it.operand, and the loop's success
        // value is used below as the entries.
        return entries.promiseForEach(arrayListOf<TimelineOnApi12Entry>()) {
            val operand = it.operand
            val entryData = it.value

            val entryId = entryData.getNamedLong("id")
            val entryTimestamp = entryData.getNamedDateTimeISO8601("timestamp")
            val entryType = entryData.getNamedString("type")

            // Each branch ends with .get(it), which runs its chain with the current step's params
            // and returns the step's Deferred ForEachOp.
            when (entryType) {
                "submission" -> core.promiseGetSubmissionEntry(entryData)
                    .succeeded(SubmissionEntryCallback(operand, entryTimestamp, entryId, entryType))
                    .failed(SubmissionFailCallback)
                    .get(it)
                "reply" -> core.promiseGetReplyEntry(entryData)
                    .succeeded(ReplyEntryCallback(operand, entryTimestamp, entryId, entryType))
                    .failed(ReplyFailCallback)
                    .get(it)
                "share" -> core.promiseGetSharedEntry(entryData)
                    .succeeded {
                        defer {
                            // Inserting at index 0 undoes the earlier reversal; the shared entry's
                            // author becomes from, and hasOffset is always false here.
                            operand.add(
                                0,
                                TimelineOnApi12Entry(
                                    timestamp = entryTimestamp,
                                    entryId = entryId,
                                    type = entryType,
                                    from = it.value.author,
                                    replyEntry = null, submissionEntry = null, assignmentEntry = null,
                                    shareEntry = it.value,
                                    hasOffset = false
                                )
                            )

                            // The share branch always continues and never stops the walk early.
                            ForEachOp.CONTINUE
                        }
                    }
                    .failed(ShareEntryFailCallback)
                    .get(it)
                "assignment" -> core.promiseGetAssignmentEntry(entryData)
                    .succeeded(AssignmentEntryCallback(operand, entryTimestamp, entryId, entryType))
                    .failed(AssignmentFailCallback)
                    .get(it)
                else -> {
                    // Entry types other than the four handled add nothing, so they are missing
                    // from the timeline.
                    defer(ContinueByDefault)
                }
            }
        }.succeeded {
            // Built only after every entry has been visited; latest is true exactly when no before
            // value was given.
            defer {
                // oldest reflects entries that survived conversion, not the raw array length.
                TimelineOnApi12(
                    latest = before == null,
                    oldest = it.value.size == 0,
                    entries = it.value,
                    readId = readPosition
                )
            }
        }.get(params)
    }

}
