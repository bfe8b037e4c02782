package tv.dratenix.loilonote.core

import android.support.v4.app.FragmentManager

/**
 * Keeps the depth of the fragment back stack that nested page hosts share. Each transaction is
 * added to a back stack under the name nextBackStack gives, and popping pops that name in every
 * fragment manager that holds it.
 */
interface BackStackManager {
    /**
     * Gives the name for the next transaction's back stack entry, for whichever nested host adds
     * it.
     */
    fun nextBackStack(): String
    fun popLastBackStackOn(fragmentManager: FragmentManager)
    fun popBackStack(): Boolean
}
