/*
 * Holds one page of submission headlines with paging flags and server clock.
 */
package tv.dratenix.loilonote.model

import tv.dratenix.loilonote.session.ServerClock

class SubmissionList(
    val latest: Boolean,
    val oldest: Boolean,
    val serverClock: ServerClock,
    val headlines: List<SubmissionHeadline>,
    val lastSubmissionNumber: Long?
)
