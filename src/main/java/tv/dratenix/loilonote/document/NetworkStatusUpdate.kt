/*
 * Reacts to a connectivity event: only when the fragment is resumed and the event is offline does
 * it check the top tool host for a DrawToolFragment.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.editor.DrawToolFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.network.NetworkConnectEvent

class NetworkStatusUpdate(
        val fragment: SubmissionDocumentFrameFragment,
        val event: NetworkConnectEvent
) : () -> Unit {
    override fun invoke() {
        // Online events, or a fragment that is not resumed, end here with no effect.
        if (!fragment.isResumed || event.status.isOnline) return

        val topToolFragment = fragment.childFragmentManager.findFragmentById(R.id.submission_document_frame_top_tool_host)

        // Any other fragment in the top tool host, or none, leaves the screen unchanged.
        if (topToolFragment is DrawToolFragment) {
            fragment.handleException(AbortedDialogAction(this))
        }
    }
}
