/*
 * Base class for a page header that inflates a shared layout and keeps its back, close and tool
 * buttons and its title and subtitle views in fields, then calls onBindView so subclasses can fill
 * them. Animations follow the same rules as the footer: open transactions slide in from the right
 * and out to the left, close transactions do the reverse, and an unanimated exit plays a short
 * stable animation. When it exits during a close, it calls adjustPageHeaderOrder on the parent
 * PageHostFragment before animating out.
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
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.ui.AutoScrollTextView

abstract class PageHeaderFragment : Fragment() {

    var subTitleView: TextView? = null
    var titleView: AutoScrollTextView? = null
    var backButton: Button? = null
    var closeButton: Button? = null
    var toolButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView: View = inflater.inflate(R.layout.fragment_page_header, container, false)

        backButton = fragmentView.findViewById<View>(R.id.page_header_back_button) as? Button
        closeButton = fragmentView.findViewById<View>(R.id.page_header_close_button) as? Button
        toolButton = fragmentView.findViewById<View>(R.id.page_header_tool_button) as? Button

        subTitleView = fragmentView.findViewById<View>(R.id.page_header_sub_title) as? TextView
        // Each lookup uses an as? cast, so a missing view, or one of another type, leaves that
        // field null instead of throwing.
        titleView = fragmentView.findViewById<View>(R.id.page_header_title) as? AutoScrollTextView

        // Runs after every field is assigned, so overrides can read them.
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
            // An exit under TRANSIT_NONE with nextAnim 0, such as a plain removal, gets
            // stable_short instead of the default from super.
            return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    protected open fun onBindView() {
    }

    /**
     * Null when the parent is absent or is not a PageHostFragment, and in that case the reorder
     * call on close is skipped.
     */
    val pageHostFragment: PageHostFragment?
        get() = parentFragment as? PageHostFragment

}
