/*
 * Supplies a ViewPager with fragments from a FragmentManager, batching adds, attaches and removals
 * into one transaction that instantiateItem and destroyItem open lazily and finishUpdate commits
 * at once. Each fragment is tagged with a name built from the container id, the subclass's item id
 * and the position, so a later lookup can reuse a fragment the manager still holds.
 * getItemPosition parses that tag back and reports POSITION_NONE when the position is out of range
 * or the item id there has changed, which makes the pager rebuild that page. setPrimaryItem moves
 * menu visibility and the user-visible hint to the current page.
 */
package tv.dratenix.loilonote.ui

import android.annotation.SuppressLint
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.PagerAdapter
import android.util.Log
import android.view.View
import android.view.ViewGroup

import tv.dratenix.support.Numbers

/**
 * [FragmentPagerAdapter]の大雑把な代替
 * [getItemId]や[getItemPosition]は、それぞれのコンテンツ更新・追加・削除に応じて値を返すようにするとページごとにUI表示を更新できる
 * [FragmentTransaction]の内容をログ出力したい場合、[DEBUG]をtrue相当で設定する
 */
abstract class SlimFragmentPagerAdapter(fm: FragmentManager) : PagerAdapter() {
    /* properties */
    private var DEBUG = false
    /**
     * Pending transaction shared by instantiateItem and destroyItem; it is null between
     * finishUpdate and the next of those calls.
     */
    private var curTransaction: FragmentTransaction? = null
    /**
     * Page whose menu and user-visible hint are on; instantiateItem leaves it visible and
     * setPrimaryItem swaps it.
     */
    private var currentPrimaryItem: Fragment? = null
    private val TAG = "SlimFragmentPagerAdapter"
    private var fragmentManager = fm

    /* overridables */
    abstract fun getItem(position: Int): Fragment?
    open fun getItemId(position: Int): Long { return position.toLong() }

    /* implements: PagerAdapter */
    override fun startUpdate(container: ViewGroup) {
        // Fragments are added into the container by its id, and that id is part of each tag, so a
        // container without one cannot host pages.
        if (container.id == View.NO_ID) {
            throw IllegalStateException("ViewPager with adapter $this requires a view id")
        }
    }

    @SuppressLint("LongLogTag", "CommitTransaction")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction()
        }

        val itemId = getItemId(position)
        val fragmentName = makeFragmentName(container.id, itemId, position)
        var fragment = fragmentManager.findFragmentByTag(fragmentName)
        if (fragment != null) {
            if (DEBUG) Log.v(TAG, "Attaching item #${itemId}: f=${fragment}")
            curTransaction?.attach(fragment)
        } else {
            fragment = getItem(position)!!
            if (DEBUG) Log.v(TAG, "Adding item #${itemId}: f=${fragment}")
            curTransaction?.add(container.id, fragment, makeFragmentName(container.id, itemId, position))
        }
        // A returned page stays hidden unless it is already the primary one; setPrimaryItem later
        // turns the chosen page on.
        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false)
            fragment.userVisibleHint = false
        }

        return fragment
    }

    @SuppressLint("LongLogTag", "CommitTransaction")
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction()
        }
        if (DEBUG) Log.v(TAG, "Detaching item #${getItemId(position)}: f=${obj} v=${(obj as Fragment).view}")
        curTransaction!!.remove(obj as Fragment)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as? Fragment
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem?.setMenuVisibility(false)
                currentPrimaryItem?.userVisibleHint = false
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true)
                fragment.userVisibleHint = true
            }
            currentPrimaryItem = fragment
        }
    }

    override fun saveState(): Parcelable? { return null }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
    }

    override fun finishUpdate(container: ViewGroup) {
        // Commits synchronously even after state has been saved, then clears the field so the next
        // update begins a new transaction.
        curTransaction?.commitNowAllowingStateLoss()
        curTransaction = null
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (obj as Fragment).view == view
    }

    /* overrides: PagerAdapter */
    override fun getItemPosition(`object`: Any): Int {
        // Example: tag "dratenix:switcher:7:42:3" with count 5 and getItemId(3) still 42 gives
        // POSITION_UNCHANGED; if count drops to 3 or getItemId(3) becomes 43, it gives
        // POSITION_NONE.
        val fragment = `object` as? Fragment ?: return PagerAdapter.POSITION_NONE
        val fragmentName = fragment.tag ?: return PagerAdapter.POSITION_NONE
        val position = getPositionByFragmentName(fragmentName)
        if (position < 0 || position >= count) {
            return PagerAdapter.POSITION_NONE
        }
        if (getItemId(position) != getItemIdByFragmentName(fragmentName)) {
            return PagerAdapter.POSITION_NONE
        }
        return PagerAdapter.POSITION_UNCHANGED
    }

    /* utils */
    private fun makeFragmentName(viewId: Int, itemId: Long, position: Int): String {
        // Position must stay the last field and item id the one before it, because
        // getPositionByFragmentName and getItemIdByFragmentName parse them back from the ends.
        // Example: view id 7, item id 42, position 3 gives "dratenix:switcher:7:42:3".
        return "dratenix:" + "switcher" + ":" + viewId + ":" + itemId + ":" + position
    }
    
    private fun getPositionByFragmentName(name: String): Int {
        val lastIndex = name.lastIndexOf(":")
        if (lastIndex < 0) { return -1 }
        return Numbers.tryParseInt(name.substring(lastIndex + 1)) ?: -1
    }
    
    private fun getItemIdByFragmentName(name: String): Long {
        val lastIndex = name.lastIndexOf(":")
        if (lastIndex < 0) { return -1L }
        // For "dratenix:switcher:7:42:3" the last colon precedes "3" and the one before it
        // precedes "42", so the result is 42; it is -1 when either colon is missing or the parser
        // returns null.
        val previousIndex = name.lastIndexOf(":", lastIndex - 1)
        if (previousIndex < 0) { return -1L }
        return Numbers.tryParseLong(name.substring(previousIndex + 1, lastIndex)) ?: -1L
    }
}
