/*
 * Hosts the material box as a side panel whose first page is a folder header paired with a folder
 * content page. It picks short slide animations for its own fragment transitions. File clicks from
 * the content page are passed up to the parent fragment or the activity. Its start and stop are
 * reported to a SideMenuInteractionListener, so the holder knows when the side menu is shown and
 * how wide it may be.
 */
package tv.dratenix.loilonote.material_box

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHostPanelFragment
import tv.dratenix.loilonote.core.SideMenuInteractionListener
import tv.dratenix.loilonote.model.MaterialBoxFile

class MaterialBoxFragment: PageHostPanelFragment(), MaterialBoxFolderContentFragment.OnFileClickedListener {

    /**
     * Called by the page host base class to set the first page. The header and content fragments
     * are created fresh each time, and savedInstanceState is not read.
     */
    override fun onRequestInitialPage(savedInstanceState: Bundle?) {
        val headerFragment = MaterialBoxFolderHeaderFragment()
        val contentFragment = MaterialBoxFolderContentFragment()
        setInitialPage(headerFragment, contentFragment)
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        when (transit) {
            // Opening and closing use the same pair of animations: entering slides in from the
            // left and leaving slides out to the left.
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> return when {
                enter -> AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
                else -> AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)
            }

            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> return when {
                enter -> AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
                else -> AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)
            }

            // With no transition, an exiting fragment with no requested animation (nextAnim == 0)
            // holds still using stable_short. For example, transit NONE, enter false and nextAnim
            // 0 gives stable_short. With enter true, or any nonzero nextAnim, it falls through to
            // super.
            FragmentTransaction.TRANSIT_NONE -> if (!enter && nextAnim == 0) {
                return AnimationUtils.loadAnimation(context, R.anim.stable_short)
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onMaterialBoxFileClicked(file: MaterialBoxFile) {
        // The parent fragment is preferred. The activity is used only when the parent does not
        // implement the listener. If neither does, the click is dropped.
        val listener = parentFragment as? OnFileClickedListener ?: activity as?OnFileClickedListener
        listener?.onMaterialBoxFileClicked(file)
    }

    override fun onStart() {
        super.onStart()
        val listener = parentFragment as? SideMenuInteractionListener ?: activity as? SideMenuInteractionListener
        // Reports the panel's maximum width in pixels, taken from the slide_left_content_max_width
        // dimension. The holder is chosen the same way, parent fragment first, then the activity.
        listener?.onSideMenuStarted(resources.getDimensionPixelSize(R.dimen.slide_left_content_max_width))
    }

    override fun onStop() {
        val listener = parentFragment as? SideMenuInteractionListener ?: activity as? SideMenuInteractionListener
        // The holder is told the menu stopped before super.onStop runs. This mirrors onStart,
        // which reports only after super.onStart.
        listener?.onSideMenuStopped()
        super.onStop()
    }

    /**
     * Must be implemented by the parent fragment or the activity for file clicks to leave this
     * panel.
     */
    interface OnFileClickedListener {
        fun onMaterialBoxFileClicked(file: MaterialBoxFile)
    }
}
