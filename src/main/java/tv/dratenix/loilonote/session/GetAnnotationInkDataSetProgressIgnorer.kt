/*
 * Progress reporter for annotation ink data loading that discards every progress report.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter

internal object GetAnnotationInkDataSetProgressIgnorer : ProgressReporter<Progress> {
    override fun report(progress: Progress) {}
}
