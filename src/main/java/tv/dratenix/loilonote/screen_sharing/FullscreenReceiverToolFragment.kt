/*
 * Hosts the receiver's fullscreen tool overlay: it inflates a layout with a label, a sync counter
 * and a draw button, and lets the owner show or hide each of them. Lifecycle start and draw-button
 * clicks are reported to an InteractionListener. The listener is looked up first on the parent
 * fragment and then on the activity, and the event is dropped if neither implements it.
 */
package tv.dratenix.loilonote.screen_sharing

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.ui.SyncCountView
import tv.dratenix.loilonote.util.ClickBacklash

class FullscreenReceiverToolFragment : Fragment() {
    /**
     * These references are filled in onCreateView. Until then, or if the layout has no view of the
     * expected type, they stay null and the show and hide calls do nothing.
     */
    private var label: TextView? = null
    private var syncCount: SyncCountView? = null
    private var drawButton: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_fullscreen_receiver_tool, container, false)?.apply {
            label = findViewById<View>(R.id.fullscreen_receiver_tool_label) as? TextView
            syncCount = findViewById<View>(R.id.fullscreen_receiver_tool_sync_count) as? SyncCountView
            drawButton = findViewById<View>(R.id.fullscreen_receiver_tool_draw_button)

            drawButton?.setOnClickListener {
                // A click is forwarded only while the fragment is resumed and
                // ClickBacklash.accept() returns true.
                if (isResumed && ClickBacklash.accept()) {
                    (parentFragment as? InteractionListener ?: (activity as? InteractionListener))
                        ?.onFullscreenReceiverToolDrawButtonClicked()
                }
            }

        }

    fun showCount(readied: Int, receivers: Int) {
        syncCount?.setCount(readied, receivers)
        syncCount?.visibility = View.VISIBLE
    }

    fun hideCount() {
        syncCount?.visibility = View.GONE
        // After hiding, the counter is reset to 0 of 0, so no stale numbers stay in the view.
        syncCount?.setCount(0, 0)
    }

    fun showText(text: String) {
        label?.text = text
        label?.visibility = View.VISIBLE
    }

    fun hideText() {
        label?.visibility = View.GONE
        label?.text = ""
    }

    fun showEditTools() {
        drawButton?.visibility = View.VISIBLE
    }

    fun hideEditTools() {
        drawButton?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        ((parentFragment as? InteractionListener) ?: (activity as? InteractionListener))
            ?.onFullscreenReceiverToolStarted()
    }

    interface InteractionListener {
        fun onFullscreenReceiverToolStarted()
        fun onFullscreenReceiverToolDrawButtonClicked()
    }
}
