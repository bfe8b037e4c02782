/*
 * Hosts a stack of pages inside one panel, where each page is a header fragment plus a content
 * fragment. The layout has two header slots and two content slots, and a per-page counter picks by
 * parity which slot of each pair is in front. Pushing a page raises the back slot, records a new
 * counter and adds the new fragments there in a back-stack transaction. Popping trims the counter
 * stack from a back-stack listener, so the parity flips back. Subclasses supply the first page
 * from onRequestInitialPage and can use setInitialPage for it.
 */
package tv.dratenix.loilonote.core

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.ArrayList
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.backStackManager
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.support.LoiLog

/**
 * 同じ画面内でFragmentを変化させる用のタブパネルFragmentの実装ヘルパー
 */
abstract class PageHostPanelFragment : Fragment(), PageHostFragment {

    /**
     * Called from onActivityCreated only when there are no child fragments yet, so a recreated
     * instance keeps its restored pages instead of getting a new first page.
     */
    abstract fun onRequestInitialPage(savedInstanceState: Bundle?)

    /**
     * ページ変化完了時のコールバック
     */
    protected open fun onPageHostBackStackChanged() {
    }

    /**
     * Maps a header count to one of the two header slots by parity: 0 or 2 gives the first slot,
     * and 1 or 3 gives the second.
     */
    private fun getPageHeaderId(backStackEntryCount: Int): Int {
        return if (backStackEntryCount % 2 == 0)
            R.id.page_host_page_header_first
        else
            R.id.page_host_page_header_second
    }

    /**
     * Slot that holds the current page's header; with no counters recorded the count is taken as
     * 0, which is the first slot.
     */
    private val frontPageHeaderId: Int
        get() {
            val counter = pageCounterStack.lastOrNull()
            return getPageHeaderId(counter?.headerCount ?: 0)
        }

    /**
     * The other header slot, where the next page's header is placed; it is always the opposite of
     * frontPageHeaderId.
     */
    private val backPageHeaderId: Int
        get() {
            val counter = pageCounterStack.lastOrNull()
            return getPageHeaderId((counter?.headerCount ?: 0) + 1)
        }

    val frontPageHeaderFragment: Fragment?
        get() = childFragmentManager.findFragmentById(frontPageHeaderId)

    val backPageHeaderFragment: Fragment?
        get() = childFragmentManager.findFragmentById(backPageHeaderId)

    private val headerId: Int
        get() = R.id.page_host_header

    private fun getPageContentId(backStackEntryCount: Int): Int {
        return if (backStackEntryCount % 2 == 0)
            R.id.page_host_page_content_first
        else
            R.id.page_host_page_content_second
    }

    /**
     * Content slots follow the same parity rule as headers but use their own count, so a
     * header-only page leaves the front content slot unchanged.
     */
    private val frontPageContentId: Int
        get() {
            val counter = pageCounterStack.lastOrNull()
            return getPageContentId(counter?.contentCount ?: 0)
        }

    private val backPageContentId: Int
        get() {
            val counter = pageCounterStack.lastOrNull()
            return getPageContentId((counter?.contentCount ?: 0) + 1)
        }

    override val frontPageContentFragment: Fragment?
        get() = childFragmentManager.findFragmentById(frontPageContentId)

    val backPageContentFragment: Fragment?
        get() = childFragmentManager.findFragmentById(backPageContentId)

    /**
     * Holds one PageCounter per pushed page, in push order. backStackChangedListener keeps its
     * size no larger than the child back stack depth, and it is saved and restored through the
     * instance state bundle.
     */
    private var pageCounterStack = ArrayList<PageCounter>()

    /**
     * Copies the last counters and increments the ones that change. Example: with last (1,1),
     * addPage(true, false) pushes (2,1), so the header slot flips and content stays. An empty
     * stack counts as (0,0), so the first push gives 1 or 0 for each count.
     */
    fun addPage(header: Boolean, content: Boolean) {
        if (pageCounterStack.size <= 0) {
            val newHeaderCount = if (header) 1 else 0
            val newContentCount = if (content) 1 else 0
            pageCounterStack.add(PageCounter(newHeaderCount, newContentCount))
        } else {
            val last = pageCounterStack.last()
            val newHeaderCount = if (header) last.headerCount + 1 else last.headerCount
            val newContentCount = if (content) last.contentCount + 1 else last.contentCount
            pageCounterStack.add(PageCounter(newHeaderCount, newContentCount))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Counters are restored only on recreation; otherwise the empty list means the initial
        // page sits in the first slots.
        if (savedInstanceState != null) {
            val temp = savedInstanceState.getParcelableArrayList<PageCounter>(PAGE_COUNTER_STACK_TAG)
            if (temp != null) pageCounterStack = temp
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(PAGE_COUNTER_STACK_TAG, pageCounterStack)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_page_host, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ChildFragmentにFragmentが設定されていなければ、初期ページのリクエストを送る
        if (this.hasNoChildFragments()) {
            onRequestInitialPage(savedInstanceState)
        }

        // 最前のビューの順序を調整
        view?.findViewById<View>(frontPageHeaderId)?.bringToFront()
        view?.findViewById<View>(frontPageContentId)?.bringToFront()
    }

    override fun onStart() {
        super.onStart()
        // Pops made while stopped are not seen until the next back stack change, when the loop in
        // the listener trims all surplus counters at once.
        childFragmentManager.addOnBackStackChangedListener(backStackChangedListener)
    }

    private val backStackChangedListener = FragmentManager.OnBackStackChangedListener {
        LoiLog.d("Enter pageCounterStack.size=${pageCounterStack.size}, childFragmentManager.backStackEntryCount=${childFragmentManager.backStackEntryCount}")
        // Drops counters from the top until there are no more than backStackEntryCount. Example: 3
        // counters and 1 entry after two pops leaves 1 counter, and the parity then selects that
        // page's slots as front.
        while (pageCounterStack.size > 0 && childFragmentManager.backStackEntryCount < pageCounterStack.size) {
            LoiLog.d("Removing")
            pageCounterStack.removeAt(pageCounterStack.size - 1)
        }
        onPageHostBackStackChanged()
    }


    override fun onStop() {
        super.onStop()
        childFragmentManager.removeOnBackStackChangedListener(backStackChangedListener)
    }

    override fun goBack() {
        // Does nothing unless resumed; the front header and content are told through
        // OnGoBackListener before the pop is requested.
        if (!this.isResumed) return
        (frontPageHeaderFragment as? OnGoBackListener)?.onGoBack()
        (frontPageContentFragment as? OnGoBackListener)?.onGoBack()
        backStackManager?.popBackStack()
    }

    override fun replaceHeader(pageHeaderFragment: Fragment) {
        // The guard avoids committing a transaction after state has been saved, which
        // FragmentManager rejects.
        if (!this.isResumed) return

        val oldHeaderFragment = childFragmentManager.findFragmentById(frontPageHeaderId)

        val backHeaderFragmentId = backPageHeaderId
        // The back slot is raised before the transaction so the incoming header draws above the
        // outgoing one.
        view?.findViewById<View>(backHeaderFragmentId)?.bringToFront()

        // Returns without recording a counter when no tag is available, so counters are only
        // pushed together with a back-stack transaction.
        val tag = backStackManager?.nextBackStack() ?: return
        // Must run after backHeaderFragmentId is read, because it flips which slot counts as
        // front; the new header then becomes frontPageHeaderFragment.
        addPage(true, false)

        val t = childFragmentManager.beginTransaction()

        // 前面のFragmentは削除
        if (oldHeaderFragment != null) t.remove(oldHeaderFragment)

        // 背面のFragmentを追加
        t.add(backHeaderFragmentId, pageHeaderFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(tag)
                .commit()
    }

    override fun goToNextPage(pageHeaderFragment: Fragment, pageContentFragment: Fragment) {
        if (!this.isResumed) return

        val oldHeaderFragment = childFragmentManager.findFragmentById(frontPageHeaderId)
        val oldContentFragment = childFragmentManager.findFragmentById(frontPageContentId)

        val backHeaderFragmentId = backPageHeaderId
        view?.findViewById<View>(backHeaderFragmentId)?.bringToFront()

        val backContentFragmentId = backPageContentId
        view?.findViewById<View>(backContentFragmentId)?.bringToFront()

        val tag = backStackManager?.nextBackStack() ?: return
        addPage(true, true)

        val t = childFragmentManager.beginTransaction()

        // 前面のFragmentは削除
        if (oldHeaderFragment != null) t.remove(oldHeaderFragment)
        // The old fragments are removed in the same back-stack transaction, so popping it puts
        // them back into their slots.
        if (oldContentFragment != null) t.remove(oldContentFragment)

        // 背面のFragmentを追加
        t.add(backHeaderFragmentId, pageHeaderFragment)
                .add(backContentFragmentId, pageContentFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(tag)
                .commit()
    }

    /**
     * Adds to the front slots with no back stack entry and no counter, so this page cannot be
     * popped and the counter stack stays empty.
     */
    protected fun setInitialPage(pageHeaderFragment: Fragment, pageContentFragment: Fragment) {
        childFragmentManager.beginTransaction()
                .add(frontPageHeaderId, pageHeaderFragment)
                .add(frontPageContentId, pageContentFragment)
                .commit()
    }

    /**
     * Raises the front header slot again, for example after a pop has left the previous back slot
     * drawn on top.
     */
    override fun adjustPageHeaderOrder() {
        view?.findViewById<View>(frontPageHeaderId)?.bringToFront()
    }

    override fun adjustPageContentOrder() {
        view?.findViewById<View>(frontPageContentId)?.bringToFront()
    }

    companion object {
        private val PAGE_COUNTER_STACK_TAG = createTag(PageHostPanelFragment.Companion, "page_counter_stack")
    }
}
