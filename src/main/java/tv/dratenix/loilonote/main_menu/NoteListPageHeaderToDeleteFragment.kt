/*
 * Header for the note list's delete mode. The back button, close button and subtitle are hidden,
 * the title asks for a note to delete, and a done button goes back. When the header starts and
 * stops, it tells the page host's front content fragment that delete mode has started or stopped,
 * provided that fragment implements OnInteractionListener.
 */
package tv.dratenix.loilonote.main_menu

import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.util.ClickBacklash

class NoteListPageHeaderToDeleteFragment : PageHeaderFragment() {
  /**
   * The front page content fragment implements this to learn when delete mode begins and ends.
   */
  public interface OnInteractionListener {
    public fun onNoteListPageHeaderToDeleteStarted()
    public fun onNoteListPageHeaderToDeleteStopped()
  }

  override fun onBindView() {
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
      it.scrollText = getString(R.string.select_note_to_delete)
    }
  }

  override fun onStart() {
    super.onStart()
    getInteractionListener()?.onNoteListPageHeaderToDeleteStarted()
  }

  override fun onStop() {
    super.onStop()
    getInteractionListener()?.onNoteListPageHeaderToDeleteStopped()
  }

  private fun getInteractionListener(): OnInteractionListener? {
    // The result is null when there is no host or the front content does not implement the
    // interface, and then the calls in onStart and onStop are skipped.
    return (pageHostFragment?.frontPageContentFragment as? OnInteractionListener)
  }
}
