/*
 * Progress callback that discards each update passed to invoke.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress

private object EnsureNoteFileProgress : (Progress) -> Unit {
    override fun invoke(it: Progress) {
        // nop
    }
}
