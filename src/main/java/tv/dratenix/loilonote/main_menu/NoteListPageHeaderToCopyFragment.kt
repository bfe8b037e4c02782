/*
 * Header for the note list's copy mode. The back button, close button and subtitle are hidden, the
 * title asks for a note to copy, and a done button goes back. When the header starts and stops, it
 * tells the page host's front content fragment that copy mode has started or stopped, provided
 * that fragment implements OnInteractionListener.
 */
package tv.dratenix.loilonote.main_menu

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class NoteListPageHeaderToCopyFragment : PageHeaderFragment() {
  /**
   * The front page content fragment implements this to learn when copy mode begins and ends.
   */
  public interface OnInteractionListener {
    public fun onNoteListPageHeaderToCopyStarted()
    public fun onNOteListPageHeaderToCopyStopped()
  }

  override fun onBindView() {
    super.onBindView()
    backButton?.visibility = View.GONE
    closeButton?.visibility = View.GONE
    toolButton?.also {
      it.visibility = View.VISIBLE
      it.text = getString(R.string.done)
      it.setOnClickListener { v ->
        when {
          isResumed &&
          ClickBacklash.accept() -> handleException(this) {
            pageHostFragment?.goBack()
          }
        }
      }
    }
    subTitleView?.visibility = View.GONE
    titleView?.also {
      it.visibility = View.VISIBLE
      it.scrollText = getString(R.string.select_note_to_copy)
    }
  }

  override fun onStart() {
    super.onStart()
    getInteractionListener()?.onNoteListPageHeaderToCopyStarted()
  }

  override fun onStop() {
    super.onStop()
    getInteractionListener()?.onNOteListPageHeaderToCopyStopped()
  }

  private fun getInteractionListener(): OnInteractionListener? {
    // The result is null when there is no host or the front content does not implement the
    // interface, and then the calls in onStart and onStop are skipped.
    return (pageHostFragment?.frontPageContentFragment as? OnInteractionListener)
  }
}
