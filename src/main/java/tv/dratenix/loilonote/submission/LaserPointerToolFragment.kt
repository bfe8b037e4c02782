/*
 * Inflates the laser pointer tool panel and reports its lifecycle and done button to an
 * InteractionListener. The listener is looked up on the parent fragment first, then on the
 * activity. onStart and onStop send the started and stopped events, so the host gets one pair for
 * each visible period. Done button clicks are ignored unless the fragment is resumed.
 */
package tv.dratenix.loilonote.submission

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R

class LaserPointerToolFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_laser_pointer_tool, container, false)

        rootView?.findViewById<View>(R.id.laser_pointer_tool_done_button)?.setOnClickListener {
            if (isResumed) {
                val listener = parentFragment as? InteractionListener ?: activity as? InteractionListener
                listener?.onLaserPointerToolDoneButtonClicked()
            }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        @Suppress("DEPRECATION")
        val listener = parentFragment as? InteractionListener
                ?: activity as? InteractionListener
        listener?.onLaserPointerToolStarted()
    }

    override fun onStop() {
        super.onStop()

        @Suppress("DEPRECATION")
        val listener = parentFragment as? InteractionListener
                ?: activity as? InteractionListener
        listener?.onLaserPointerToolStopped()
    }

    /**
     * Implemented by the host fragment or activity; if neither implements it, every event is
     * silently dropped.
     */
    interface InteractionListener {
        fun onLaserPointerToolStarted()
        fun onLaserPointerToolStopped()
        fun onLaserPointerToolDoneButtonClicked()
    }
}
