/*
 * Runs a back-and-forth stack of main-menu pages, each page being a header fragment plus a content
 * fragment, inside a parent DesktopFrameFragment that owns the shared MainMenuStackCabinet. Each
 * side has two containers, and the stack counts pick which one is the front page and which is the
 * back page. goToNextPage and replaceHeader save the front fragments as MainMenuCommand entries on
 * the cabinet and fill the back containers, and goBack pops an entry and rebuilds its fragments.
 * When the activity is created, an open note makes the host restore the stack and rebuild its top
 * entry; otherwise subclasses supply the first page. The back key is claimed in onStart and
 * released in onStop.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.FragmentIndex
import tv.dratenix.loilonote.core.OnGoBackListener
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SupportBackKey
import tv.dratenix.loilonote.desktop.DesktopFrameFragment
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.drateNixActivity
import tv.dratenix.loilonote.hasNoChildFragments
import tv.dratenix.loilonote.handleException

/**
 * Subclasses provide the first page through onRequestInitialPage and react to stack changes
 * through onPageHostBackStackChanged.
 */
abstract class MainMenuHostFragment: Fragment(), PageHostFragment, SupportBackKey {

  val frontPageHeaderFragment: Fragment?
    get() = childFragmentManager.findFragmentById(this.frontPageHeaderId)

  override val frontPageContentFragment: Fragment?
    get() = childFragmentManager.findFragmentById(this.frontPageContentId)

  val backPageHeaderFragment: Fragment?
    get() = childFragmentManager.findFragmentById(this.backPageHeaderId)

  val backPageContentFragment: Fragment?
    get() = childFragmentManager.findFragmentById(this.backPageContentId)

  private val headerStackCount: Int
    get() = this.stackCabinet.headerStackCount

  /**
   * The front header sits in the container for the current count, and the back header in the one
   * for count + 1, so the two are always different containers; with count 2 the front is the first
   * container and the back is the second.
   */
  private val frontPageHeaderId: Int
    get() = getPageHeaderId(this.headerStackCount)

  private val backPageHeaderId: Int
    get() = getPageHeaderId(this.headerStackCount + 1)

  private val contentStackCount: Int
    get() = this.stackCabinet.contentStackCount

  private val frontPageContentId: Int
    get() = getPageContentId(this.contentStackCount)

  private val backPageContentId: Int
    get() = getPageContentId(this.contentStackCount + 1)

  /**
   * Read from the parent on every access, so every container id depends on it; a parent of another
   * type throws ClassCastException, and a missing cabinet throws NullPointerException.
   */
  private val stackCabinet: MainMenuStackCabinet
    get() {
      val mainMenu = parentFragment as DesktopFrameFragment
      val stackCabinet = mainMenu.mainMenuStackCabinet
      if (stackCabinet == null) {
        throw NullPointerException()
      } else {
        return stackCabinet
      }
    }

  /**
   * Token returned by the activity when this fragment claims the back key; non-null means the
   * claim is held and must be handed back on stop.
   */
  private var backKeyOwnerShip: FragmentIndex? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    this.stackCabinet.onBackStackChangedListener = {
      this.onPageHostBackStackChanged()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_page_host, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Pages are rebuilt only when hasNoChildFragments holds; otherwise the existing children stay
    // and only their drawing order is fixed below.
    if (this.hasNoChildFragments()) {
      if (this.isNoteOpened()) {
        try {
          // The restored top entry is popped rather than read, so it becomes the front page and
          // leaves the stack.
          this.stackCabinet.restoreStack()

          val set = this.stackCabinet.popStack()
          if (set == null) {
            throw NullPointerException()
          } else {
            val header = this.recreateFragmentFrom(set.headerCommand)
            val content = this.recreateFragmentFrom(set.contentCommand)
            if (header == null) {
              throw NullPointerException()
            } else if (content == null) {
              throw NullPointerException()
            } else {
              this.setInitialPage(header, content)
            }
          }
        } catch (e: Exception) {
          // Any failure here, such as a missing entry, a null command or a class that cannot be
          // instantiated, wipes the stack and falls back to the subclass's first page.
          this.stackCabinet.clearStack()
          this.onRequestInitialPage(savedInstanceState)
        }
      } else {
        this.stackCabinet.clearStack()
        this.onRequestInitialPage(savedInstanceState)
      }
    }

    // The front containers are raised so the front page is drawn over the back containers.
    val view = view
    if (view != null) {
      val frontPageHeader = view.findViewById<View>(this.frontPageHeaderId)
      if (frontPageHeader != null) {
        frontPageHeader.bringToFront()
      }
    }

    if (view != null) {
      val frontPageContent = view.findViewById<View>(this.frontPageContentId)
      if (frontPageContent != null) {
        frontPageContent.bringToFront()
      }
    }
  }

  override fun onStart() {
    super.onStart()

    // Claimed only when no token is held; onStop clears the token, so a later onStart claims the
    // key again.
    if (this.backKeyOwnerShip == null) {
      val activity = this.drateNixActivity
      this.backKeyOwnerShip = activity?.takeOwnershipForBackKey(this)
    }
  }

  override fun onStop() {
    super.onStop()

    if (this.backKeyOwnerShip != null) {
      val activity = this.drateNixActivity
      activity?.releaseOwnershipForBackKey(this.backKeyOwnerShip!!)
      this.backKeyOwnerShip = null
    }
  }

  override fun onBackPressed(): Boolean {
    // Returns true when a page was popped, and false to let the activity handle the key itself.
    if (!this.stackCabinet.isEmpty) {
      this.goBack()
      return true
    } else {
      return false
    }
  }

  /**
   * A null command gives null, which lets goBack skip that side; otherwise the fragment is rebuilt
   * by class name with its saved state and arguments.
   */
  private fun recreateFragmentFrom(command: MainMenuCommand?): Fragment? {
    return if (command == null) {
      null
    } else {
      val fragment = Fragment.instantiate(this.context, command.fragmentName)
      fragment.setInitialSavedState(command.savedState)
      fragment.arguments = if (command.args != null) {
        // The arguments get the context's class loader so Parcelable values in the bundle can be
        // unmarshalled.
        command.args!!.classLoader = this.context?.classLoader
        command.args
      } else null
      fragment
    }
  }

  override fun goBack() {
    // Ignored unless resumed, since committing a fragment transaction after state is saved throws
    // IllegalStateException.
    if (!this.isResumed) return

    this.handleException {
      // The ids are read before popStack changes the counts; with count 3 the front is the second
      // container and the back is the first.
      val backPageHeaderId = this.backPageHeaderId
      val view = view
      if (view != null) {
        val backPageHeader = view.findViewById<View>(backPageHeaderId)
        if (backPageHeader != null) {
          backPageHeader.bringToFront()
        }
      }

      val backPageContentId = this.backPageContentId
      if (view != null) {
        val backPageContent = view.findViewById<View>(backPageContentId)
        if (backPageContent != null) {
          backPageContent.bringToFront()
        }
      }

      val currentPageHeader = childFragmentManager.findFragmentById(this.frontPageHeaderId)
      val currentPageContent = childFragmentManager.findFragmentById(this.frontPageContentId)

      if (!this.stackCabinet.isEmpty) {
        val set = this.stackCabinet.popStack()
        if (set == null) {
          throw NullPointerException()
        } else {
          val header = this.recreateFragmentFrom(set.headerCommand)
          val content = this.recreateFragmentFrom(set.contentCommand)
          val transaction = childFragmentManager.beginTransaction()
          // Only the sides that have a command are swapped; an entry pushed by replaceHeader has
          // no content, so going back from it changes only the header.
          if (header != null) {
            (currentPageHeader as? OnGoBackListener)?.onGoBack()
            if (currentPageHeader != null) {
              transaction.remove(currentPageHeader)
            }
            transaction.add(backPageHeaderId, header)
          }

          if (content != null) {
            (currentPageContent as? OnGoBackListener)?.onGoBack()
            if (currentPageContent != null) {
              transaction.remove(currentPageContent)
            }
            transaction.add(backPageContentId, content)
          }

          // Removals and additions share one transaction so both sides animate together as a
          // close.
          transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
          transaction.commit()
        }
      } else {
        // With nothing to pop, a synthetic back key release is sent to the view so the key reaches
        // handlers outside this stack.
        if (view != null) {
          val event = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
          view.dispatchKeyEvent(event)
        }
      }
    }
  }

  override fun goToNextPage(pageHeaderFragment: Fragment, pageContentFragment: Fragment) {
    if (!this.isResumed) return

    val currentPageHeader = childFragmentManager.findFragmentById(this.frontPageHeaderId)
    // State is saved while the fragment is still attached, because it is removed in the
    // transaction below.
    val currentPageHeaderState = childFragmentManager.saveFragmentInstanceState(currentPageHeader)

    val currentPageContent = childFragmentManager.findFragmentById(this.frontPageContentId)
    val currentPageContentState = childFragmentManager.saveFragmentInstanceState(currentPageContent)

    val backPageHeaderId = this.backPageHeaderId
    val view = view
    if (view != null) {
      val backPageHeader = view.findViewById<View>(backPageHeaderId)
      if (backPageHeader != null) {
        backPageHeader.bringToFront()
      }
    }

    val backPageContentId = this.backPageContentId
    if (view != null) {
      val backPageContent = view.findViewById<View>(backPageContentId)
      if (backPageContent != null) {
        backPageContent.bringToFront()
      }
    }

    // The new page goes into the back containers, and the back ids were read before pushStack
    // below changes the counts.
    childFragmentManager.beginTransaction()
        .let {
          if (currentPageHeader != null) {
            it.remove(currentPageHeader)
          }

          if (currentPageContent != null) {
            it.remove(currentPageContent)
          }

          it.add(backPageHeaderId, pageHeaderFragment)
        }
        .add(backPageContentId, pageContentFragment)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .commit()

    // A front side with no fragment passes null class name, state and arguments to make.
    val currentHeader = MainMenuCommand.make(
      currentPageHeader?.javaClass?.name,
      currentPageHeaderState,
      currentPageHeader?.arguments
    )

    val currentContent = MainMenuCommand.make(
      currentPageContent?.javaClass?.name,
      currentPageContentState,
      currentPageContent?.arguments
    )

    // The page being left is pushed, so goBack can rebuild it later.
    this.stackCabinet.pushStack(
      currentHeader,
      currentContent
    )
  }

  override fun replaceHeader(pageHeaderFragment: Fragment) {
    // Swaps only the header and pushes an entry with no content, so the content fragment stays in
    // place.
    if (!this.isResumed) return

    val currentPageHeader = childFragmentManager.findFragmentById(this.frontPageHeaderId)
    val currentPageHeaderState = childFragmentManager.saveFragmentInstanceState(currentPageHeader)

    val backPageHeaderId = this.backPageHeaderId
    val view = view
    if (view != null) {
      val backPageHeader = view.findViewById<View>(backPageHeaderId)
      if (backPageHeader != null) {
        backPageHeader.bringToFront()
      }
    }

    childFragmentManager.beginTransaction()
        .let {
          if (currentPageHeader != null) {
            it.remove(currentPageHeader)
          }

          it.add(backPageHeaderId, pageHeaderFragment)
        }
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .commit()

    val currentHeader = MainMenuCommand.make(
      currentPageHeader?.javaClass?.name,
      currentPageHeaderState,
      currentPageHeader?.arguments
    )

    this.stackCabinet.pushStack(
      currentHeader,
      null
    )
  }

  /**
   * Fills the front containers directly without touching the stack or setting a transition.
   */
  protected fun setInitialPage(pageHeaderFragment: Fragment, pageContentFragment: Fragment) {
    childFragmentManager.beginTransaction()
        .add(this.frontPageHeaderId, pageHeaderFragment)
        .add(this.frontPageContentId, pageContentFragment)
        .commit()
  }

  /**
   * Raises the front header container so it is drawn above the back header container.
   */
  override fun adjustPageHeaderOrder() {
    val view = view
    if (view != null) {
      val frontPageHeader = view.findViewById<View>(this.frontPageHeaderId)
      if (frontPageHeader != null) {
        frontPageHeader.bringToFront()
      }
    }
  }

  /**
   * Raises the front content container so it is drawn above the back content container.
   */
  override fun adjustPageContentOrder() {
    val view = view
    if (view != null) {
      val frontPageContent = view.findViewById<View>(this.frontPageContentId)
      if (frontPageContent != null) {
        frontPageContent.bringToFront()
      }
    }
  }

  protected fun notifyNoteOpened() {
    // Records the current page on the stack without changing any fragments, then tells the cabinet
    // a note was opened; onActivityCreated rebuilds from this entry while the note stays open.
    val currentPageHeader = childFragmentManager.findFragmentById(this.frontPageHeaderId)
    val currentPageHeaderState = childFragmentManager.saveFragmentInstanceState(currentPageHeader)

    val currentPageContent = childFragmentManager.findFragmentById(this.frontPageContentId)
    val currentPageContentState = childFragmentManager.saveFragmentInstanceState(currentPageContent)

    val currentHeader = MainMenuCommand.make(
      currentPageHeader?.javaClass?.name,
      currentPageHeaderState,
      currentPageHeader?.arguments
    )

    val currentContent = MainMenuCommand.make(
      currentPageContent?.javaClass?.name,
      currentPageContentState,
      currentPageContent?.arguments
    )

    this.stackCabinet.pushStack(
      currentHeader,
      currentContent
    )

    this.stackCabinet.onNoteOpened()
  }

  abstract fun onPageHostBackStackChanged()

  abstract fun onRequestInitialPage(savedInstanceState: Bundle?)

  // Pages alternate between two containers depending on the stack depth.
  private fun getPageHeaderId(count: Int): Int {
    // A count of 0 gives the first container and 1 gives the second.
    return if (count % 2 == 0)
      R.id.page_host_page_header_first
    else
      R.id.page_host_page_header_second
  }

  private fun getPageContentId(count: Int): Int {
    return if (count % 2 == 0)
      R.id.page_host_page_content_first
    else
      R.id.page_host_page_content_second
  }

  private fun isNoteOpened(): Boolean {
    // Gives false when the app, session or note is missing.
    return this.drateNixApp?.userSession?.note?.isOpened ?: false
  }
}
