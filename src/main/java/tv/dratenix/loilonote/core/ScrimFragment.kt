/*
 * Shows a full-area overlay that fades in and out and reports taps to its parent fragment, or else
 * to its activity, if that implements OnScrimClickListener. The listener receives the fragment's
 * container id, so one host can tell several scrims apart.
 */
package tv.dratenix.loilonote.core

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import tv.dratenix.loilonote.R

class ScrimFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_scrim, container, false)
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!this@ScrimFragment.isResumed) {
                    return // インスタンスの状態を保存中などはタップを無効とする
                }

                // The parent fragment takes precedence over the activity; if neither implements
                // the interface, the tap is ignored.
                val listener = if (parentFragment is OnScrimClickListener)
                    parentFragment as OnScrimClickListener
                else if (activity is OnScrimClickListener)
                    activity as OnScrimClickListener
                else
                    null

                listener?.onScrimClicked(this@ScrimFragment.id)
            }
        })

        return view
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Both open and close transitions fade in the entering fragment and fade out the leaving
        // one; other transits use the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.fade_in)
            } else {
                AnimationUtils.loadAnimation(context, R.anim.fade_out)
            }
        }

        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.fade_in)
            } else {
                AnimationUtils.loadAnimation(context, R.anim.fade_out)
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    interface OnScrimClickListener {
        fun onScrimClicked(id: Int)
    }
}
