package tv.dratenix.loilonote.quicklogin

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * The wizard's last page: an empty, see-through page the pager moves to once a user is chosen, so
 * that nothing covers the confirmation that follows.
 */
class QuickLoginTransparentPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A bare View has no background by default, so the page stays see-through.
        return View(inflater.context)
    }
}
