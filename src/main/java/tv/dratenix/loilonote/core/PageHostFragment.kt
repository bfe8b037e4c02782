/*
 * Contract for hosting header and content pages: moving forward, going back, and restoring which
 * container is in front.
 */
package tv.dratenix.loilonote.core

import android.support.v4.app.Fragment

interface PageHostFragment {
    fun goBack()
    fun replaceHeader(pageHeaderFragment: Fragment)
    fun goToNextPage(pageHeaderFragment: Fragment, pageContentFragment: Fragment)
    fun adjustPageHeaderOrder()
    fun adjustPageContentOrder()
    val frontPageContentFragment: Fragment?
}
