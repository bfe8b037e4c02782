/*
 * Base class for a page footer that inflates a shared layout with one button and then hands off to
 * subclasses through onBindView. Its animation depends on the transaction kind: opening shifts
 * pages toward the left, closing shifts them back to the right, and an unanimated exit plays a
 * short stable animation. When it exits during a close, it first asks the parent PageHostFragment,
 * if there is one, to reorder page headers.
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
import android.widget.Button
import tv.dratenix.loilonote.R

abstract class PageFooterFragment : Fragment() {

    var button: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView: View = inflater.inflate(R.layout.fragment_page_footer, container, false)

        // If the view is missing or is not a Button, button stays null.
        button = fragmentView.findViewById<View>(R.id.page_footer_button) as? Button

        // Called after button is set, so subclass overrides can use it.
        onBindView()

        return fragmentView
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_right)
            } else {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
            } else {
                pageHostFragment?.adjustPageHeaderOrder()
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_right)
            }
        } else if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
            return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    protected open fun onBindView() {
    }

    protected val pageHostFragment: PageHostFragment?
        get() = parentFragment as? PageHostFragment

}
