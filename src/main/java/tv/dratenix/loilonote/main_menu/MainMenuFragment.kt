/*
 * Hosts the main menu pages inside a sliding layout: it starts on the course list header and
 * content pages, animates its own entry and exit, and keeps its host informed. Each report goes to
 * the parent fragment if it implements the matching listener, otherwise to the activity, and is
 * skipped if neither does. onStart and onStop report only while the fragment is visible, and
 * onHiddenChanged reports on show and hide, so the start/begin and stop/end calls follow both the
 * lifecycle and the visibility. Note-opened and back-stack events are forwarded as
 * OnMainMenuListener calls.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SideMenuInteractionListener

/**
 * MainMenuFragment.
 *
 * This fragment is main menu in Slide Menu Layout.
 *
 */
class MainMenuFragment: MainMenuHostFragment(),
    NoteListPageContentFragment.OnNoteListListener,
    MyNotesListContentFragment.OnNoteListListener {

  /**
   * Supplies the course list header and content pair as the first page shown.
   */
  override fun onRequestInitialPage(savedInstanceState: Bundle?) {
    setInitialPage(CourseListPageHeaderFragment(), CourseListPageContentFragment())
  }

  /**
   * Implemented by the hosting parent fragment or activity to learn when the menu begins or ends,
   * opens a note, or changes its page back stack.
   */
  interface OnMainMenuListener {
    fun onMainMenuBackStackChanged()
    fun onNoteOpened(isNewNote: Boolean, message: String)
    fun onBeginMainMenu()
    fun onEndMainMenu()
  }

  /**
   * Open and close transitions use the same pair: the entering fragment slides in from the left
   * and the leaving one slides out. An exit with no transition and no requested animation
   * (nextAnim 0) gets stable_short; every other case falls back to the base class.
   */
  override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
    when (transit) {
      FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
        return if (enter) {
          AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
        } else {
          AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)
        }
      }
      FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
        return if (enter) {
          AnimationUtils.loadAnimation(context, R.anim.slide_in_left_short)
        } else {
          AnimationUtils.loadAnimation(context, R.anim.slide_out_left_short)
        }
      }
      FragmentTransaction.TRANSIT_NONE -> {
        if (!enter && nextAnim == 0) {
          return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        }
      }
    }
    return super.onCreateAnimation(transit, enter, nextAnim)
  }

  override fun onStart() {
    super.onStart()

    // A fragment that starts while hidden reports nothing here; onHiddenChanged reports once it is
    // shown. The maximum content width is passed in pixels from the dimension resource.
    if (!isHidden) {
      when {
        parentFragment as? SideMenuInteractionListener != null ->
          (parentFragment as SideMenuInteractionListener).onSideMenuStarted(
              resources.getDimensionPixelSize(R.dimen.slide_left_content_max_width))

        activity as? SideMenuInteractionListener != null ->
          (activity as SideMenuInteractionListener).onSideMenuStarted(
              resources.getDimensionPixelSize(R.dimen.slide_left_content_max_width))
      }
      when {
        parentFragment as? OnMainMenuListener != null ->
          (parentFragment as OnMainMenuListener).onBeginMainMenu()

        activity as? OnMainMenuListener != null ->
          (activity as OnMainMenuListener).onBeginMainMenu()
      }
    }
  }

  override fun onStop() {
    super.onStop()

    // Mirrors onStart: only a visible fragment reports stopping, because a hidden one has either
    // reported already through onHiddenChanged or never reported starting.
    if (!isHidden) {
      when {
        parentFragment as? SideMenuInteractionListener != null ->
          (parentFragment as SideMenuInteractionListener).onSideMenuStopped()

        activity as? SideMenuInteractionListener != null ->
          (activity as SideMenuInteractionListener).onSideMenuStopped()
      }
      when {
        parentFragment as? OnMainMenuListener != null ->
          (parentFragment as OnMainMenuListener).onEndMainMenu()

        activity as? OnMainMenuListener != null ->
          (activity as OnMainMenuListener).onEndMainMenu()
      }
    }
  }

  /**
   * Showing makes the same start and begin calls as onStart; hiding makes the same stop and end
   * calls as onStop.
   */
  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)

    if (!hidden) {
      when {
        parentFragment as? SideMenuInteractionListener != null ->
          (parentFragment as SideMenuInteractionListener).onSideMenuStarted(
              resources.getDimensionPixelSize(R.dimen.slide_left_content_max_width))

        activity as? SideMenuInteractionListener != null ->
          (activity as SideMenuInteractionListener).onSideMenuStarted(
              resources.getDimensionPixelSize(R.dimen.slide_left_content_max_width))
      }
      when {
        parentFragment as? OnMainMenuListener != null ->
          (parentFragment as OnMainMenuListener).onBeginMainMenu()

        activity as? OnMainMenuListener != null ->
          (activity as OnMainMenuListener).onBeginMainMenu()
      }
    } else {
      when {
        parentFragment as? SideMenuInteractionListener != null ->
          (parentFragment as SideMenuInteractionListener).onSideMenuStopped()

        activity as? SideMenuInteractionListener != null ->
          (activity as SideMenuInteractionListener).onSideMenuStopped()
      }
      when {
        parentFragment as? OnMainMenuListener != null ->
          (parentFragment as OnMainMenuListener).onEndMainMenu()

        activity as? OnMainMenuListener != null ->
          (activity as OnMainMenuListener).onEndMainMenu()
      }
    }
  }

  /**
   * Lets the base class react through notifyNoteOpened before the host is told.
   */
  override fun onNoteOpened(isNewNote: Boolean, message: String) {
    notifyNoteOpened()
    when {
      parentFragment as? OnMainMenuListener != null ->
        (parentFragment as OnMainMenuListener).onNoteOpened(isNewNote, message)

      activity as? OnMainMenuListener != null ->
        (activity as OnMainMenuListener).onNoteOpened(isNewNote, message)
    }
  }

  /**
   * Self-study notes reach the host through the same onNoteOpened call, so the host receives no
   * marker that tells them apart.
   */
  override fun onSelfStudyNoteOpened(isNewNote: Boolean, message: String) {
    notifyNoteOpened()
    when {
      parentFragment as? OnMainMenuListener != null ->
        (parentFragment as OnMainMenuListener).onNoteOpened(isNewNote, message)

      activity as? OnMainMenuListener != null ->
        (activity as OnMainMenuListener).onNoteOpened(isNewNote, message)
    }
  }

  /**
   * Back stack changes inside the page host are passed up as onMainMenuBackStackChanged.
   */
  override fun onPageHostBackStackChanged() {
    when {
      parentFragment as? OnMainMenuListener != null ->
        (parentFragment as OnMainMenuListener).onMainMenuBackStackChanged()

      activity as? OnMainMenuListener != null ->
        (activity as OnMainMenuListener).onMainMenuBackStackChanged()
    }
  }
}
