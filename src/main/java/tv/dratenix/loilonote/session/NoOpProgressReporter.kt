/*
 * ProgressReporter whose report drops every Progress value, so callers can pass it where nothing
 * is reported.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter

internal object NoOpProgressReporter : ProgressReporter<Progress> {
    override fun report(progress: Progress) {
    }
}
