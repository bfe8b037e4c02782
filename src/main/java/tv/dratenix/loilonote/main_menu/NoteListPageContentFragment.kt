/*
 * Shows the notes of one course in a swipe-to-refresh list and runs every note action through a
 * chain of dialogs shown on the child fragment manager. The Course comes from the arguments. A
 * NoteListViewSource holds the items and is kept in saved state, and a NoteListAdapter draws it
 * and raises the user's choices. Loading always calls notifyStartLoading on the source and then
 * starts or restarts loader 0. Partial lists arrive in onLoaderProgress, which replaces the
 * source's contents, and onLoadFinished ends the loading state and shows or hides the error bar.
 * Dialog results come back through the listener methods below; for example, rename goes from
 * onEnsureNoteFileCompleted to onNoteNameCreated to onNoteRenamed.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.Loader
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.squareup.otto.Subscribe

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.NoteEditConflictResolvedEvent
import tv.dratenix.loilonote.model.NoteStateEvent
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.promise.support.ProgressPromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.attachProgressCallback
import tv.dratenix.promise.support.kotlin.createProgressPromiseLoader
import tv.dratenix.promise.support.kotlin.detachProgressCallback
import tv.dratenix.support.LoiLog

/**
 * Implements the result callbacks of the dialogs it shows and of the three header fragments that
 * switch the list into delete, rename and copy modes.
 */
class NoteListPageContentFragment
    : Fragment()
        , ProgressPromiseLoaderCallbacks<Unit, List<NoteTag>>
        , OpenNoteDialogFragment.OnOpenNoteListener
        , OpenIncompatibleNoteDialogFragment.OnOpenNoteListener
        , SaveNoteDialogFragment.OnCompletedListener
        , QueryNoteNameDialogFragment.OnQueryNoteNameListener
        , CreateNewNoteDialogFragment.OnSucceededListener
        , DeleteNoteDialogFragment.OnDeleteNoteListener
        , NoteListPageHeaderToDeleteFragment.OnInteractionListener
        , NoteListPageHeaderToRenameFragment.OnInteractionListener
        , NoteListPageHeaderToCopyFragment.OnInteractionListener
        , RenameNoteDialogFragment.OnRenameNoteListener
        , EnsureNoteFileDialogFragment.OnEnsureNoteFileListener
        , QueryCopyNoteToDialogFragment.OnCopyNoteToListener
        , NoteCopyProgressDialogFragment.OnCopyNoteListener {

    companion object {
        @JvmField
        val COURSE_TAG = createTag(this, "course")

        private val SOURCE_TAG = createTag(this, "source")

        /**
         * The two TRANSIT keys carry the note to open through the Bundle given to
         * SaveNoteDialogFragment, and onSaveNoteCompleted reads them back.
         */
        private val TRANSIT_LOCAL_NOTE_ID_TAG
                = createTag(this, "local_note_id")
        private val TRANSIT_COURSE_TAG
                = createTag(this, "course")

        @Suppress("NOTHING_TO_INLINE")
        inline fun newInstance(course: Course) = NoteListPageContentFragment().apply {
            // The Bundle gets Course's class loader so the Course parcelable can be unmarshalled
            // when read back.
            arguments = Bundle(Course::class.java.classLoader).apply { putParcelable(COURSE_TAG, course) }
        }
    }

    // Read from the arguments in onCreate; while it is null, openNote and new-note creation return
    // without doing anything.
    var course: Course? = null

    // True only in delete or rename mode; copy mode does not count, and it is false before the
    // adapter exists.
    val isEditing: Boolean get() = adapter?.let { it.isDeleting || it.isRenaming } ?: false


    private val pageHostFragment: PageHostFragment? get() = parentFragment as? PageHostFragment

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var slideUpTextBar: SlideUpTextBar? = null

    private var source: NoteListViewSource? = null
    private var adapter: NoteListAdapter? = null
    private var itemDecoration: NoteListItemDecoration? = null

    // Follows onStart/onStop and is handed to createProgressPromiseLoader when a loader is
    // created.
    private var isStarted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        course = arguments?.getParcelable(COURSE_TAG)
        // Restoring the source keeps the loaded list across recreation; without saved state the
        // source starts out empty.
        source = savedInstanceState?.getParcelable(SOURCE_TAG) ?: NoteListViewSource()
        source?.also { adapter = NoteListAdapter(requireContext(), it) }
        itemDecoration = NoteListItemDecoration(requireContext())
        // Each adapter callback checks isResumed, because showing a DialogFragment after the state
        // has been saved throws IllegalStateException.
        adapter?.onNewNoteClicked = {
            if (isResumed) {
                QueryNoteNameDialogFragment
                        .newInstance()
                        .show(childFragmentManager, null)
            }
        }
        adapter?.onOpenNoteSelected = {
            if (isResumed) {
                openNote(it.tag)
            }
        }
        // Rename first makes sure the note file exists; its completion, onEnsureNoteFileCompleted,
        // then asks for the new name.
        adapter?.onRenameNoteSelected = {
            if (isResumed) {
                EnsureNoteFileDialogFragment
                        .newInstance(localNoteId = it.tag.localId)
                        .show(childFragmentManager, null)
            }
        }
        adapter?.onCopyNoteSelected = {
            if (isResumed) {
                QueryCopyNoteToDialogFragment
                        .newInstance(source = it.tag)
                        .show(childFragmentManager, null)
            }
        }
        adapter?.onDeleteNoteSelected = {
            if (isResumed) {
                ConfirmDeleteNoteDialogFragment
                        .newInstance(it.tag.localId, it.tag.title)
                        .show(childFragmentManager, null)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets onCreate restore the same list contents and loading flags.
        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_note_list_page_content, container, false)
        slideUpTextBar = root.findViewById<View>(R.id.note_list_page_content_slide_up_text_bar) as? SlideUpTextBar
        swipeRefreshLayout = root.findViewById<View>(R.id.note_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout
        recyclerView = root.findViewById<View>(R.id.note_list_page_content_recycler_view) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // The decoration and the adapter are created once in onCreate and attached again to each
        // new view.
        itemDecoration?.also { recyclerView?.addItemDecoration(it) }
        recyclerView?.adapter = adapter
        // Dispatch generic motion events to the list itself and consume them.
        recyclerView?.setOnGenericMotionListener { v, ev ->
            v.onGenericMotionEvent(ev)
            true
        }
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A pull to refresh hides any old error and always restarts the loader, so a fresh request
        // replaces any cached result.
        swipeRefreshLayout?.setOnRefreshListener {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this)
        }
        // There are three cases. An invalidated source (for example after onNoteOpened) restarts
        // the loader. An empty or still-loading source uses initLoader, which reuses a running
        // loader after recreation. A restored, finished list is shown as it is, without loading.
        if (source?.isInvalidated == true) {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this)
        } else if ((source?.size ?: 0) <= 0 || (source?.isLoading == true)) {
            source?.notifyStartLoading()
            loaderManager.initLoader(0, arguments, this)
        }
    }

    // Bus events may arrive off the main thread, so the reload runs on the UI thread and is
    // skipped unless the fragment is resumed.
    @Subscribe
    fun onNoteEditConflictResolved(@Suppress("UNUSED_PARAMETER") event: NoteEditConflictResolvedEvent) {
        runOnUi {
            if (!isResumed) return@runOnUi
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this)
        }
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
        // Bus events and loader progress are delivered only between onStart and onStop; onStop
        // undoes both registrations.
        getDrateNixApp(this)?.busRegister(this)
        loaderManager.attachProgressCallback(0, this)
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
        getDrateNixApp(this)?.busUnregister(this)
        loaderManager.detachProgressCallback(0, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter and decoration outlive the view, so they are detached and the view fields
        // cleared to let the old view hierarchy go.
        itemDecoration?.also { recyclerView?.removeItemDecoration(it) }
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        swipeRefreshLayout = null
        slideUpTextBar = null
    }

    // The promise fails with NullPointerException when the args lack a course, and with
    // SignedOutException when no one is signed in. On success its value is only Unit: the notes
    // reach onLoaderProgress through reportProgress.
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<Unit>> = createProgressPromiseLoader(context, this, isStarted, { dataLoader ->
        val course = args?.getParcelable<Course>(COURSE_TAG) ?: return@createProgressPromiseLoader promiseFail<Unit>(NullPointerException())
        val userSession = dataLoader.context.getDrateNixApp().userSession ?: return@createProgressPromiseLoader promiseFail<Unit>(SignedOutException())
        userSession.promiseListNotes(course.id, progress = { dataLoader.reportProgress(it) })
    })

    override fun onLoadFinished(loader: Loader<Result<Unit>>, data: Result<Unit>?) {
        // Posted to the UI queue so the check for isAdded and the view updates run after the
        // current loader callback returns.
        postOnUi {
            if (!isAdded) return@postOnUi
            val result = data ?: return@postOnUi
            // A canceled result leaves the list, the spinner and the error bar as they are.
            if (result.cancelToken.isCanceled) return@postOnUi

            // Both branches end the loading state and stop the refresh spinner; only a failure
            // shows a message, built from the exception, in the slide-up bar.
            result.exception.also { ex ->
                if (ex != null) {
                    source?.notifyLoadFinished()
                    swipeRefreshLayout?.isRefreshing = false
                    LoiLog.e("Failed to list notes.", ex)
                    slideUpTextBar?.show(context.errorToMessage(ex))
                } else {
                    @Suppress("UNUSED_VARIABLE")
                    val value = result.value
                    source?.notifyLoadFinished()
                    swipeRefreshLayout?.isRefreshing = false
                    slideUpTextBar?.dismiss()
                }
            }
        }
    }

    override fun onLoaderProgress(id: Int, progress: List<NoteTag>) {
        // Each progress report replaces the whole contents of the source rather than adding to it,
        // and then the whole list is redrawn.
        source?.reset(progress)
        adapter?.notifyDataSetChanged()
    }

    // The source keeps the last list it was given.
    override fun onLoaderReset(loader: Loader<Result<Unit>>) {
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        LoiLog.d("$transit, $enter, $nextAnim")
        // Opening slides this page in from the right while the page it leaves fades left, and
        // closing does the reverse. An exit with no transit and no nextAnim uses stable_short;
        // every other case uses the default.
        return when (transit) {
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                if (enter)
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                else
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
            }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                if (enter)
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
                else
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
            }
            FragmentTransaction.TRANSIT_NONE -> when {
                (!enter && nextAnim == 0) -> AnimationUtils.loadAnimation(context, R.anim.stable_short)
                else -> super.onCreateAnimation(transit, enter, nextAnim)
            }
            else -> super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    override fun onEnsureNoteFileCompleted(tag: NoteTag) {
        // The tag is passed on so that onNoteNameCreated treats the name as a rename of this note.
        handleException {
            QueryNoteNameDialogFragment
                    .newInstance(tag = tag)
                    .show(childFragmentManager, null)
        }
    }

    override fun onNoteNameCreated(noteName: String, tag: NoteTag?) {
        handleException {
            // A null tag means a new note, and the source turns the name into a unique title
            // before the create dialog opens. With a tag, a rename dialog opens only if the title
            // changed; the same title does nothing.
            if (tag == null) {
                val currentCourse = course ?: return@handleException
                val courseId = currentCourse.id
                val newNoteTitle = source?.makeUniqueNoteTitle(noteName) ?: return@handleException
                LoiLog.d("new note name = \"$newNoteTitle\"")
                CreateNewNoteDialogFragment
                        .newInstance(courseId = courseId, title = newNoteTitle)
                        .show(childFragmentManager, null)
            } else if (noteName != tag.title) {
                RenameNoteDialogFragment
                        .newInstance(localNoteId = tag.localId, newTitle = noteName)
                        .show(childFragmentManager, null)
            }
        }
    }

    override fun onNoteRenamed(tag: NoteTag) {
        // Updates the item in place; if the id is not in the source, nothing happens.
        source?.getItemById(tag.localId)?.also {
            it.replaceTag(tag)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateNewNoteSucceeded(note: NoteTag) {
        // The new note is inserted locally, without a reload, and then opened through the usual
        // openNote path.
        source?.insert(note)
        adapter?.notifyDataSetChanged()
        openNote(tag = note)
    }

    private fun openNote(tag: NoteTag) {
        // The note that is already open is not opened again: its current state is posted on the
        // bus, and the listener (the parent fragment first, then the activity) is told isNewNote =
        // false. Another note needs the fragment to be resumed. If a different note is open, it is
        // saved first and the target travels in the transit Bundle; otherwise the open dialog is
        // shown directly.
        val currentCourse = course ?: return
        getDrateNixApp(this)?.userSession?.also { userSession ->
            if (userSession.note.isOpened && userSession.note.id == tag.localId) {
                getDrateNixApp(this)?.busPost(NoteStateEvent(userSession.noteState))
                (parentFragment as? OnNoteListListener ?: activity as? OnNoteListListener)
                        ?.onNoteOpened(isNewNote = false, message = "")
            } else if (!isResumed) {
                LoiLog.w("Is not resumed.")
            } else {
                if (userSession.note.isOpened) {
                    SaveNoteDialogFragment
                            .newInstance(Bundle(Course::class.java.classLoader).apply {
                                putLong(TRANSIT_LOCAL_NOTE_ID_TAG, tag.localId)
                                putParcelable(TRANSIT_COURSE_TAG, currentCourse)
                            })
                            .show(childFragmentManager, null)
                } else {
                    OpenNoteDialogFragment
                            .newInstance(localNoteId = tag.localId, course = currentCourse)
                            .show(childFragmentManager, null)
                }
            }
        }
    }

    override fun onSaveNoteCompleted(transit: Bundle?) {
        // A missing Bundle or course drops the open request; a missing note id reads as 0 through
        // getLong.
        transit ?: return

        val localNoteId = transit.getLong(TRANSIT_LOCAL_NOTE_ID_TAG)
        val course = transit.getParcelable<Course>(TRANSIT_COURSE_TAG) ?: return
        OpenNoteDialogFragment
                .newInstance(localNoteId = localNoteId, course = course)
                .show(childFragmentManager, null)
    }

    override fun onNoteOpened(message: String) {
        // Invalidating makes onActivityCreated reload the list when this page's view is created
        // again.
        source?.invalidate()
        (parentFragment as? OnNoteListListener ?: activity as? OnNoteListListener)
                ?.onNoteOpened(isNewNote = true, message = message)
    }

    override fun onIncompatibleNoteFormat(localNoteId: Long, course: Course) {
        // A note in an incompatible format goes through its own open dialog, whose result comes
        // back in onIncompatibleNoteOpened.
        OpenIncompatibleNoteDialogFragment
                .newInstance(localNoteId = localNoteId, course = course)
                .show(childFragmentManager, null)
    }

    override fun onIncompatibleNoteOpened(message: String) {
        source?.invalidate()
        (parentFragment as? OnNoteListListener ?: activity as? OnNoteListListener)
                ?.onNoteOpened(isNewNote = true, message = message)
    }

    override fun onDeleteNote(localNoteId: Long) {
        // The deleted note is removed locally, without a reload.
        source?.removeById(localNoteId)
        adapter?.notifyDataSetChanged()
    }

    override fun onNoteListPageHeaderToDeleteStarted() {
        // Each header start/stop pair sets one adapter mode flag and redraws the whole list.
        adapter?.isDeleting = true
        adapter?.notifyDataSetChanged()
    }

    override fun onNoteListPageHeaderToDeleteStopped() {
        adapter?.isDeleting = false
        adapter?.notifyDataSetChanged()
    }

    override fun onNoteListPageHeaderToRenameStarted() {
        adapter?.isRenaming = true
        adapter?.notifyDataSetChanged()
    }

    override fun onNoteListPageHeaderToRenameStopped() {
        adapter?.isRenaming = false
        adapter?.notifyDataSetChanged()
    }

    override fun onNoteListPageHeaderToCopyStarted() {
        adapter?.isCopying = true
        adapter?.notifyDataSetChanged()
    }

    override fun onNOteListPageHeaderToCopyStopped() {
        adapter?.isCopying = false
        adapter?.notifyDataSetChanged()
    }

    override fun onCopyNoteToSelected(sourceNote: NoteTag, courseId: Long) {
        // A copy into the same course gets the R.string.copy suffix so its name differs from the
        // source note; a copy into another course gets an empty suffix.
        val destinationName = if (course?.id == courseId) {
            context?.getString(R.string.copy) ?: ""
        } else {
            ""
        }
        NoteCopyProgressDialogFragment
                .newInstance(
                        sourceNote = sourceNote,
                        destinationCourseId = courseId,
                        suffix = destinationName)
                .show(childFragmentManager, null)
    }

    override fun onCopyNoteSucceeded(destinationCourseId: Long) {
        LoiLog.d("Copy note succeeded")
        // Reloads only when the copy landed in the course shown here.
        if (course?.id == destinationCourseId) {
            loaderManager.restartLoader(0, arguments, this)
        }
    }

    override fun onCopyNoteFinished() {
        // Does nothing if the parent fragment is not a PageHostFragment.
        pageHostFragment?.goBack()
    }


    // Implemented by the parent fragment or the activity, which are checked in that order, to
    // learn that a note was opened.
    interface OnNoteListListener {
        fun onNoteOpened(isNewNote: Boolean, message: String)
    }
}
