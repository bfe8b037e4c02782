/*
 * Singleton callback that fits any (Progress) -> Unit parameter; invoke has no body.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress

// Progress is ignored.
internal object ClipProgressListener : (Progress) -> Unit {
    override fun invoke(it: Progress) {
    }
}
