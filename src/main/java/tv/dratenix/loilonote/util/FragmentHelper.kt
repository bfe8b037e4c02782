/*
 * Finds a fragment by id and casts it to the reified type T, or returns null if none exists.
 */
package tv.dratenix.loilonote.util

import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

private inline fun <reified T: Fragment> FragmentManager.findFragmentByIdAs(@IdRes byId: Int): T? {
  return findFragmentById(byId) as T?
}
