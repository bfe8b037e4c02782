/*
 * Header for one course's note list page. It shows the course's group name as subtitle and its
 * subject name as title, a back button, and an edit button that opens a popup menu. newInstance
 * puts the course into the arguments bundle, and onCreate reads it back. The popup lives in one
 * field, so at most one is open at a time. Picking rename, copy or delete swaps this header on the
 * page host for the matching mode header.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHeaderFragment
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.util.ClickBacklash

class NoteListPageHeaderFragment : PageHeaderFragment() {
  companion object {
    private val COURSE_TAG = createTag(
      this,
      "course")

    fun newInstance(course: Course): NoteListPageHeaderFragment {
      val f = NoteListPageHeaderFragment()
      // The bundle uses Course's class loader so the parcelable course can be read back from it.
      val args = Bundle(Course::class.java.classLoader)
      args.putParcelable(COURSE_TAG, course)
      f.arguments = args
      return f
    }
  }

  private var course: Course? = null
  private var popup: PopupMenu? = null

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    arguments?.also {
      // Without arguments the course stays null, which leaves the subtitle text null and the title
      // an empty string.
      course = it.getParcelable(COURSE_TAG)
    }
  }

  override fun onStop() {
    super.onStop()
    popup?.dismiss()
    popup = null
  }

  override fun onBindView() {
    backButton?.also {
      it.visibility = View.VISIBLE
      it.setOnClickListener { v ->
        when {
          // A tap does nothing unless the fragment is resumed and ClickBacklash.accept() returns
          // true.
          isResumed &&
          ClickBacklash.accept() -> handleException(this) {
            pageHostFragment?.goBack()
          }
        }
      }
    }
    closeButton?.visibility = View.GONE
    toolButton?.also {
      it.visibility = View.VISIBLE
      it.text = getString(R.string.edit)
      it.setOnClickListener { v ->
        when {
          isResumed &&
          ClickBacklash.accept() -> showPopup()
        }
      }
    }
    subTitleView?.also {
      it.visibility = View.VISIBLE
      it.text = course?.userGroupName
    }
    titleView?.also {
      it.visibility = View.VISIBLE
      it.scrollText = course?.subjectName ?: ""
    }
  }

  fun dismissPopup() {
    popup?.also {
      // The listeners are cleared first so that this dismiss does not come back in through the
      // dismiss listener.
      it.setOnMenuItemClickListener(null)
      it.setOnDismissListener(null)
      it.dismiss()
    }
    popup = null
  }

  fun showPopup() {
    // A tap while a popup is already open is ignored.
    if (popup != null) return
    PopupMenu(context, toolButton).also {
      it.menuInflater.inflate(R.menu.notelist_popupmenu, it.menu)

      // However the menu closes, by picking an item or tapping outside it, the field is reset so
      // that the next tap can open a new popup.
      it.setOnDismissListener {
        dismissPopup()
      }
      it.setOnMenuItemClickListener { item ->
        when {
          // Returning true marks the item as handled; an unknown id, a fragment that is not
          // resumed or a rejected tap returns false.
          isResumed &&
          ClickBacklash.accept() -> when (item.itemId) {
            R.id.note_list_edit_popupmenu_rename -> when {
              isResumed -> {
                pageHostFragment?.replaceHeader(NoteListPageHeaderToRenameFragment())
                true
              }
              else -> false
            }
            R.id.note_list_edit_popupmenu_copy -> when {
              isResumed -> {
                pageHostFragment?.replaceHeader(NoteListPageHeaderToCopyFragment())
                true
              }
              else -> false
            }
            R.id.note_list_edit_popupmenu_delete -> when {
              isResumed -> {
                pageHostFragment?.replaceHeader(NoteListPageHeaderToDeleteFragment())
                true
              }
              else -> false
            }
            else -> false
          }
          else -> false
        }
      }
    }.also {
      // The popup is stored before it is shown, so the guard at the top of showPopup sees it.
      popup = it
    }
    popup?.show()
  }
}
