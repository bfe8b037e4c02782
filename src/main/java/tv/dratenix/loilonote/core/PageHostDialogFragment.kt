/*
 * Hosts a stack of pages inside a dialog, where each page is a header fragment and a content
 * fragment placed in child containers. Moving forward with goToNextPage or replaceHeader reserves
 * a numbered back stack name through nextBackStack, pushes a PageCounter through addPage, and
 * commits a transaction under that name. pageCounterStack holds cumulative header and content
 * counts, and their parity picks which of two alternating containers is in front. The back key
 * goes first to the newest registered SupportBackKey fragment, then to the numbered back stack,
 * then to onBackStackEmpty. Depth and counters survive through the instance state bundle.
 */
package tv.dratenix.loilonote.core

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatDialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.util.getViewSize
import tv.dratenix.support.LoiLog
import java.util.ArrayDeque

abstract class PageHostDialogFragment: AppCompatDialogFragment(), PageHostFragment, BackStackManager {
    /**
     * Count of back stack names handed out and not yet popped; the newest entry is named with this
     * number, so after two nextBackStack calls it is 2 and the top entry is "2".
     */
    private var backStackDepth = 0
    /**
     * Registered fragment paths; the entry added last gets the back key first.
     */
    private var backKeyOwnership = ArrayDeque<FragmentIndex>()
    /**
     * One PageCounter per page step pushed on the back stack; setInitialPage adds none, so an
     * empty list means the base page with counts of zero.
     */
    private var pageCounterStack = arrayListOf<PageCounter>()

    /**
     * Increments before naming, so the first name is "1" and a depth of 0 means nothing has been
     * pushed.
     */
    override fun nextBackStack(): String {
        ++backStackDepth
        return getBackStackName(backStackDepth)
    }

    /**
     * Reads the depth from the top entry name of the given manager, pops every entry with that
     * name in it and its nested managers, then sets the counter one below so the next name reuses
     * the freed number.
     */
    override fun popLastBackStackOn(fragmentManager: FragmentManager) {
        val entry = peekTopOfBackStackEntry(fragmentManager) ?: return
        val depth = getBackStackDepth(entry.name)
        popBackStackAt(fragmentManager, depth)
        backStackDepth = depth - 1
    }

    /**
     * Returns false at depth 0 so callers fall back to onBackStackEmpty; otherwise pops the
     * entries named for the current depth in all nested managers.
     */
    override fun popBackStack(): Boolean {
        if(backStackDepth <= 0) {
            return false
        }

        popBackStackAt(childFragmentManager, backStackDepth)
        --backStackDepth
        return true
    }

    /**
     * Walks the stored path down through each child manager; returns null if any fragment on the
     * path is gone or the leaf is not a SupportBackKey.
     */
    private fun peekBackKeyOwnershipFragment(): SupportBackKey? {
        val index = backKeyOwnership.peekLast() ?: return null
        var fragment = childFragmentManager.findFragmentById(index.id) ?: return null

        var current = index.child
        while (null != current) {
            fragment = fragment!!.childFragmentManager.findFragmentById(current.id) ?: return null
            current = current.child
        }

        return fragment as? SupportBackKey
    }

    /**
     * The returned index is the handle for releaseOwnershipForBackKey; registering the same
     * fragment twice adds two entries.
     */
    fun <TFragment>takeOwnershipForBackKey(fragment: TFragment): FragmentIndex
            where TFragment: Fragment, TFragment: SupportBackKey {
        // The fragment's activity is compared with this dialog fragment's activity, so a fragment
        // from another activity is rejected.
        if(fragment.activity != activity) {
            throw UnsupportedOperationException()
        }

        // The path is built from the leaf up to this dialog's child, with each parent wrapping the
        // previous index.
        var index = FragmentIndex(fragment.id)
        var parent: Fragment? = fragment.parentFragment
        // Stops at this dialog or at a top-level fragment, so the outermost index is looked up in
        // this dialog's child manager.
        while(null != parent && this != parent) {
            val newIndex = FragmentIndex(parent.id)
            newIndex.child = index
            index = newIndex

            parent = parent.parentFragment
        }

        backKeyOwnership.addLast(index)
        return index
    }

    /**
     * A null index is ignored; only the newest matching entry is removed, so earlier registrations
     * keep their place.
     */
    fun releaseOwnershipForBackKey(index: FragmentIndex?) {
        if(null == index) {
            return
        }

        backKeyOwnership.removeLastOccurrence(index)
    }

    // Pages alternate between two containers so the next page can be added while the current one is removed.
    private fun getPageHeaderId(backStackEntryCount: Int): Int {
        // For example, a count of 0 or 2 selects the first container and 1 or 3 the second.
        return if(0 == backStackEntryCount % 2) {
            R.id.page_host_page_header_first
        } else {
            R.id.page_host_page_header_second
        }
    }

    /**
     * Uses the newest counter's headerCount, or 0 with no counters, which gives the first
     * container.
     */
    private fun getFrontPageHeaderId(): Int {
        val counter = pageCounterStack.lastOrNull()
        return getPageHeaderId(counter?.headerCount ?: 0)
    }

    /**
     * Takes the opposite parity: with headerCount 3 the front is the second container and the back
     * is the first.
     */
    private fun getBackPageHeaderId(): Int {
        val counter = pageCounterStack.lastOrNull()
        return getPageHeaderId((counter?.headerCount ?: 0) + 1)
    }

    fun getFrontPageHeaderFragment(): Fragment? {
        return childFragmentManager.findFragmentById(getFrontPageHeaderId())
    }

    fun getBackPageHeaderFragment(): Fragment? {
        return childFragmentManager.findFragmentById(getBackPageHeaderId())
    }

    /**
     * Content has its own count, so a header-only step leaves the content container where it is.
     */
    private fun getPageContentId(backStackEntryCount: Int): Int {
        return if(0 == backStackEntryCount % 2) {
            R.id.page_host_page_content_first
        } else {
            R.id.page_host_page_content_second
        }
    }

    private fun getFrontPageContentId(): Int {
        val counter = pageCounterStack.lastOrNull()
        return getPageContentId(counter?.contentCount ?: 0)
    }

    private fun getBackPageContentId(): Int {
        val counter = pageCounterStack.lastOrNull()
        return getPageContentId((counter?.contentCount ?: 0) + 1)
    }

    override val frontPageContentFragment: Fragment?
        get() = childFragmentManager.findFragmentById(getFrontPageContentId())

    fun getBackPageContentFragment(): Fragment? {
        return childFragmentManager.findFragmentById(getBackPageContentId())
    }

    /**
     * The first step starts from zero; later steps copy the previous counts and raise only the
     * parts being replaced, so (2,1) with header only becomes (3,1), flipping just the header
     * container.
     */
    fun addPage(
            header: Boolean,
            content: Boolean) {
        if(0 >= pageCounterStack.size) {
            pageCounterStack.add(PageCounter(if(header) 1 else 0, if(content) 1 else 0))
            return
        }

        val previousCounter = pageCounterStack.last()
        val headerCount =
                if(header) previousCounter.headerCount + 1
                else previousCounter.headerCount
        val contentCount =
                if(content) previousCounter.contentCount + 1
                else previousCounter.contentCount

        pageCounterStack.add(PageCounter(headerCount, contentCount))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, R.style.Theme_DrateNixNote_Dialog)

        // The restored depth keeps new names continuing after the entries the restored child
        // manager already holds.
        backStackDepth =
                if(savedInstanceState != null) savedInstanceState.getInt(BACK_STACK_DEPTH_TAG)
                else 0

        // Replaces the list only when one was saved; otherwise the empty list stays.
        savedInstanceState?.getParcelableArrayList<PageCounter>(PAGE_COUNTER_STACK_TAG)?.run {
            pageCounterStack = this
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(BACK_STACK_DEPTH_TAG, backStackDepth)
        outState.putParcelableArrayList(PAGE_COUNTER_STACK_TAG, pageCounterStack)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_page_host, container, false)
    }

    /**
     * Called from onActivityCreated only when there are no child fragments yet; setInitialPage is
     * the helper that fills the front containers.
     */
    abstract fun onRequestInitialPage(savedInstanceState: Bundle?)
    /**
     * Returning true consumes the back action; the default false lets back cancel the dialog and
     * lets goBack dismiss it.
     */
    open fun onBackStackEmpty(): Boolean { return false }
    protected open fun onPageHostBackStackChanged() {}

    /**
     * An owning fragment may consume the key itself; if it does not, or nothing owns it, the back
     * stack is popped, and onBackStackEmpty decides once the stack is empty.
     */
    private fun onBackPressed(): Boolean {
        LoiLog.d("enter")

        // Returning false lets the dialog run its default back handling. That happens when
        // nothing consumes the key.
        val signalFragment = peekBackKeyOwnershipFragment()
        if(null != signalFragment) {
            if(signalFragment.onBackPressed()) {
                return true
            }

            if(!popBackStack()) {
                return onBackStackEmpty()
            }
        } else if(!popBackStack()) {
            return onBackStackEmpty()
        }

        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Outside taps are ignored, but the dialog stays cancelable, so an unconsumed back key
        // closes it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)

        // Caps the width at dialog_max_width and fills the height.
        context?.run {
            getViewSize()?.let {
                val dialogMaxWidth = resources.getDimensionPixelSize(R.dimen.dialog_max_width)
                val width = Math.min(it.x, dialogMaxWidth)
                dialog.window?.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT)
            }
        }

        dialog.setOnKeyListener(object: DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // Acts only on ACTION_UP of the back key, so a press triggers one step; all other
                // events return false to keep default handling.
                return if(KeyEvent.ACTION_UP == event?.action
                        && KeyEvent.KEYCODE_BACK == keyCode) {
                    onBackPressed()
                } else {
                    false
                }
            }
        })

        if(hasNoChildFragments()) {
            onRequestInitialPage(savedInstanceState)
        }

        // After recreation, raises the current front containers above the back ones so the live
        // page is visible.
        view?.findViewById<View>(getFrontPageHeaderId())?.bringToFront()
        view?.findViewById<View>(getFrontPageContentId())?.bringToFront()
    }

    private val backStackChangedListener = object: FragmentManager.OnBackStackChangedListener {
        override fun onBackStackChanged() {
            // Entries popped by the manager leave extra counters; each one above the entry count
            // is dropped so the front containers match the shown page, for example 3 counters with
            // 2 entries loses the last.
            val counterCount = pageCounterStack.size
            val stackCount = childFragmentManager.backStackEntryCount

            LoiLog.d("Enter pageCounterStack.size=$counterCount, " +
                    "childFragmentManager.backStackEntryCount=$stackCount")

            while(0 < pageCounterStack.size &&
                    childFragmentManager.backStackEntryCount < pageCounterStack.size) {
                LoiLog.d("Removing")
                pageCounterStack.removeAt(pageCounterStack.size - 1)
            }

            onPageHostBackStackChanged()
        }
    }

    override fun onStart() {
        super.onStart()

        // The listener is attached only while started and detached in onStop.
        childFragmentManager.addOnBackStackChangedListener(backStackChangedListener)
    }

    override fun onStop() {
        super.onStop()

        childFragmentManager.removeOnBackStackChangedListener(backStackChangedListener)
    }

    /**
     * Does nothing unless resumed; front fragments get onGoBack before the pop and prepareDismiss
     * only when the dialog is about to be dismissed.
     */
    override fun goBack() {
        if(!isResumed) {
            return
        }

        (getFrontPageHeaderFragment() as? OnGoBackListener)?.onGoBack()
        (frontPageContentFragment as? OnGoBackListener)?.onGoBack()

        if(popBackStack()) {
            return
        }

        if(onBackStackEmpty()) {
            return
        }

        (getFrontPageHeaderFragment() as? OnGoBackListener)?.prepareDismiss()
        (frontPageContentFragment as? OnGoBackListener)?.prepareDismiss()

        dismissAllowingStateLoss()
    }

    override fun replaceHeader(pageHeaderFragment: Fragment) {
        if(!isResumed) {
            return
        }

        // Both ids are computed before addPage, so the front header is the one leaving and the
        // back container receives the new one, which becomes front once the counter grows.
        val frontHeader = childFragmentManager.findFragmentById(getFrontPageHeaderId())
        val back = getBackPageHeaderId()

        // Raising the back container first draws the incoming header above the outgoing one during
        // the open transition.
        view?.findViewById<View>(back)?.bringToFront()

        val nextBack = nextBackStack()
        addPage(true, false)

        childFragmentManager.beginTransaction().run {
            frontHeader?.let { remove(it) }
            add(back, pageHeaderFragment)

            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            addToBackStack(nextBack)

            commit()
        }
    }

    override fun goToNextPage(pageHeaderFragment: Fragment, pageContentFragment: Fragment) {
        if(!isResumed) {
            return
        }

        val frontHeader = childFragmentManager.findFragmentById(getFrontPageHeaderId())
        val frontContent = childFragmentManager.findFragmentById(getFrontPageContentId())

        // Same flip as replaceHeader, applied to header and content together so both counters
        // advance.
        val back = getBackPageHeaderId()
        val backContent = getBackPageContentId()

        view?.findViewById<View>(back)?.bringToFront()
        view?.findViewById<View>(backContent)?.bringToFront()

        val nextBack = nextBackStack()
        addPage(true, true)

        childFragmentManager.beginTransaction().run {
            frontHeader?.let { remove(it) }
            frontContent?.let { remove(it) }

            add(back, pageHeaderFragment)
            add(backContent, pageContentFragment)

            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            addToBackStack(nextBack)

            commit()
        }
    }

    /**
     * Not on the back stack and no counter is pushed, so this page sits at count zero in the first
     * containers and is what remains when every step is popped.
     */
    protected fun setInitialPage(pageHeaderFragment: Fragment, pageContentFragment: Fragment, footerFragment: Fragment? = null) {
        childFragmentManager.beginTransaction().run {
            add(getFrontPageHeaderId(), pageHeaderFragment)
            add(getFrontPageContentId(), pageContentFragment)
            if(null != footerFragment) {
                add(getFooterId(), footerFragment)
            }
            commit()
        }
    }

    /**
     * Re-raises the front container when its position has to be restored.
     */
    override fun adjustPageHeaderOrder() {
        view?.findViewById<View>(getFrontPageHeaderId())?.bringToFront()
    }

    override fun adjustPageContentOrder() {
        view?.findViewById<View>(getFrontPageContentId())?.bringToFront()
    }

    private fun getHeaderId() = R.id.page_host_header

    private fun getFooterId() = R.id.page_host_footer

    companion object {
        private val PAGE_COUNTER_STACK_TAG = createTag("page_counter_stack")
        private val BACK_STACK_DEPTH_TAG = createTag("back_stack_depth")

        private fun peekTopOfBackStackEntry(fragmentManager: FragmentManager): FragmentManager.BackStackEntry? {
            return if(fragmentManager.backStackEntryCount <= 0) {
                null
            } else {
                fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)
            }
        }

        /**
         * Pops this manager's top entry only when it carries this depth, then recurses into every
         * child fragment's manager so nested hosts using the same numbering pop in step; depths of
         * 0 or less do nothing.
         */
        private fun popBackStackAt(
                fragmentManager: FragmentManager,
                depth: Int) {

            if(0 < depth) {
                peekTopOfBackStackEntry(fragmentManager)?.takeIf {
                    equalsBackStackDepth(it, depth)
                }?.apply {
                    fragmentManager.popBackStackImmediate()
                }

                fragmentManager.fragments.forEach {
                    val pageHostFragment = it ?: return@forEach
                    popBackStackAt(pageHostFragment.childFragmentManager, depth)
                }
            }
        }

        private fun equalsBackStackDepth(entry: FragmentManager.BackStackEntry, depth: Int): Boolean {
            return depth == getBackStackDepth(entry.name)
        }

        private fun getBackStackName(depth: Int): String {
            return "$depth"
        }

        /**
         * A null name gives -1, which never equals a positive depth.
         */
        private fun getBackStackDepth(name: String?): Int {
            return name?.toInt() ?: -1
        }
    }
}
