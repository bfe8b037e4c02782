/*
 * Header bar for the notes list page. It shows a title passed in through the fragment arguments, a
 * back button that asks the hosting page to go back, and an Edit button that opens a popup menu.
 * Choosing copy, delete or rename in that menu swaps this header for the matching header fragment
 * through the host. The popup is held in a field so only one is open at a time; the field is
 * cleared on dismissal and when the fragment stops.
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

class MyNotesListPageHeaderFragment : PageHeaderFragment() {

    companion object {
        private val DISPLAY_TEXT_TAG = createTag("display_text")

        /**
         * Stores the title in the arguments bundle, so it survives fragment re-creation and is
         * read back in onCreate.
         */
        fun newInstance(displayText: String): MyNotesListPageHeaderFragment {
            val fragment = MyNotesListPageHeaderFragment()
            // The bundle is given Course's class loader, which it uses when its contents are
            // unparceled.
            val args = Bundle(Course::class.java.classLoader)
            args.putString(DISPLAY_TEXT_TAG, displayText)

            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays null if the argument is missing; the title then falls back to an empty string.
     */
    private var displayText: String? = null

    private var popup: PopupMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (null != args) {
            displayText = args.getString(DISPLAY_TEXT_TAG)
        }
    }

    override fun onStop() {
        super.onStop()

        popup?.dismiss()
        popup = null
    }

    override fun onBindView() {
        backButton?.apply {
            visibility = View.VISIBLE
            setOnClickListener click@ {
                // Clicks are ignored unless the fragment is resumed and ClickBacklash.accept()
                // returns true.
                if (!isResumed || !ClickBacklash.accept()) {
                    return@click
                }
                // The back navigation runs inside handleException. Nothing happens if there is no
                // host fragment.
                this@MyNotesListPageHeaderFragment.handleException {
                    this@MyNotesListPageHeaderFragment.pageHostFragment?.apply {
                        this.goBack()
                    }
                }
            }
        }
        closeButton?.visibility = View.GONE
        toolButton?.apply {
            visibility = View.VISIBLE
            text = getString(R.string.edit)
            setOnClickListener {
                if (!isResumed || !ClickBacklash.accept()) {
                    return@setOnClickListener
                }
                showPopup()
            }
        }
        subTitleView?.visibility = View.GONE
        titleView?.apply {
            visibility = View.VISIBLE
            scrollText = displayText ?: ""
        }
    }

    /**
     * Detaches both listeners before dismissing, so this dismiss does not run the dismiss listener
     * that calls back here. It then drops the reference so that showPopup can create a new menu.
     */
    fun dismissPopup() {
        popup?.apply {
            setOnMenuItemClickListener(null)
            setOnDismissListener(null)
            dismiss()
        }
        popup = null
    }

    fun showPopup() {
        // A popup that is still held means one is already open, so a second tap does nothing.
        if (null != popup) {
            return
        }
        popup = PopupMenu(context, toolButton).apply {
            menuInflater.inflate(R.menu.notelist_popupmenu, menu)
            // Every dismissal of the menu, whether by item choice or by tapping outside, goes
            // through dismissPopup so the field is reset.
            setOnDismissListener {
                dismissPopup()
            }
            setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                if (!isResumed || !ClickBacklash.accept()) {
                    return@OnMenuItemClickListener false
                }
                when (item.itemId) {
                    R.id.note_list_edit_popupmenu_copy -> {
                        if (!isResumed) {
                            return@OnMenuItemClickListener false
                        }
                        this@MyNotesListPageHeaderFragment.pageHostFragment?.apply {
                            replaceHeader(NoteListPageHeaderToCopyFragment())
                        }
                        true
                    }
                    R.id.note_list_edit_popupmenu_delete -> {
                        if (!isResumed) {
                            return@OnMenuItemClickListener false
                        }
                        this@MyNotesListPageHeaderFragment.pageHostFragment?.apply {
                            replaceHeader(NoteListPageHeaderToDeleteFragment())
                        }
                        true
                    }
                    R.id.note_list_edit_popupmenu_rename -> {
                        if (!isResumed) {
                            return@OnMenuItemClickListener false
                        }
                        this@MyNotesListPageHeaderFragment.pageHostFragment?.apply {
                            replaceHeader(NoteListPageHeaderToRenameFragment())
                        }
                        true
                    }
                    else -> false
                }
            })
        }
        popup?.show()
    }
}
