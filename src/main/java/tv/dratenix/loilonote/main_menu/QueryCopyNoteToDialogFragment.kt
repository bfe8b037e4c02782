/*
 * Hosts the pages for picking a course to copy a note into, starting with the header and content
 * pages. It turns the selection callbacks of all four page types into one result: the dialog is
 * dismissed, then the source note from its arguments and the course id go to a parent fragment or
 * the activity implementing OnCopyNoteToListener.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle

import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.core.PageHostDialogFragment
import tv.dratenix.loilonote.model.NoteTag

class QueryCopyNoteToDialogFragment :
        PageHostDialogFragment(),
        QueryCopyNoteToPageContentFragment.OnSelectListener,
        QueryCopyNoteToNotOwnCoursePageContentFragment.OnSelectListener,
        QueryCopyNoteToArchivedCoursePageContentFragment.OnSelectListener,
        QueryCopyNoteToArchivedNotOwnCoursePageContentFragment.OnSelectListener {
    interface OnCopyNoteToListener {
        fun onCopyNoteToSelected(sourceNote: NoteTag, courseId: Long)
    }

    override fun onRequestInitialPage(savedInstanceState: Bundle?) {
        val pageHeaderFragment = QueryCopyNoteToPageHeaderFragment()
        val pageContentFragment = QueryCopyNoteToPageContentFragment()
        setInitialPage(pageHeaderFragment, pageContentFragment)
    }

    private fun dismissAndCallback(courseId: Long) {
        // The dialog is dismissed before the note is read, so it closes even when no note was
        // stored, and in that case no callback is made.
        dismiss()

        val sourceNote = arguments?.getParcelable<NoteTag>(SOURCE_TAG)
                ?: return

        (parentFragment as? OnCopyNoteToListener
                ?: activity as? OnCopyNoteToListener)
                ?.onCopyNoteToSelected(sourceNote, courseId)
    }

    override fun onCopyNoteToSelected(courseId: Long) {
        dismissAndCallback(courseId)
    }

    override fun onNotOwnCourseSelected(courseId: Long) {
        dismissAndCallback(courseId)
    }

    override fun onArchivedCourseSelected(courseId: Long) {
        dismissAndCallback(courseId)
    }

    override fun onArchivedNotOwnCourseSelected(courseId: Long) {
        dismissAndCallback(courseId)
    }

    companion object {
        private val SOURCE_TAG = Companion.createTag("source")

        /**
         * The note is stored under SOURCE_TAG and is read back only in dismissAndCallback.
         */
        fun newInstance(source: NoteTag): QueryCopyNoteToDialogFragment {
            return QueryCopyNoteToDialogFragment()
                    .apply {
                        arguments = Bundle().apply {
                            putParcelable(SOURCE_TAG, source)
                        }
                    }
        }
    }
}
