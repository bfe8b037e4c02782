/*
 * Shows the signed-in user's own notes in a swipe-to-refresh list and runs the open, create,
 * rename, copy and delete flows for them. A NoteListViewSource holds the items and is shared with
 * the NoteListAdapter. A progress promise loader with id 0 fills the source through
 * onLoaderProgress, and onLoadFinished ends the loading state and shows any error in the slide-up
 * bar. Row actions open child dialogs, and the listener overrides below carry each flow on, such
 * as name query then create then open, or save the current note then open another. The bus
 * subscription and loader progress callback are attached only between onStart and onStop, and the
 * source is kept in saved instance state.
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
 * Each implemented listener belongs to a dialog or page-header fragment, and the overrides below
 * continue the flows that those fragments start.
 */
class MyNotesListContentFragment : Fragment(),
    ProgressPromiseLoaderCallbacks<Unit, List<NoteTag>>,
    OpenNoteDialogFragment.OnOpenNoteListener,
    OpenIncompatibleNoteDialogFragment.OnOpenNoteListener,
    SaveNoteDialogFragment.OnCompletedListener,
    QueryNoteNameDialogFragment.OnQueryNoteNameListener,
    CreateNewNoteDialogFragment.OnSucceededListener,
    DeleteNoteDialogFragment.OnDeleteNoteListener,
    NoteListPageHeaderToDeleteFragment.OnInteractionListener,
    NoteListPageHeaderToRenameFragment.OnInteractionListener,
    NoteListPageHeaderToCopyFragment.OnInteractionListener,
    RenameNoteDialogFragment.OnRenameNoteListener,
    EnsureNoteFileDialogFragment.OnEnsureNoteFileListener,
    QueryCopyNoteToDialogFragment.OnCopyNoteToListener,
    NoteCopyProgressDialogFragment.OnCopyNoteListener {

    /**
     * Looked up first on the parent fragment and then on the activity; isNewNote is false with an
     * empty message when the note chosen is already the open one.
     */
    interface OnNoteListListener {
        fun onSelfStudyNoteOpened(isNewNote: Boolean, message: String)
    }

    /**
     * List model shared with the adapter, restored from saved state in onCreate so loaded items
     * survive recreation.
     */
    private var source: NoteListViewSource? = null
    private var adapter: NoteListAdapter? = null
    /**
     * Created once with the adapter, added in onCreateView and removed in onDestroyView so that a
     * recreated view does not stack decorations.
     */
    private var itemDecoration: NoteListItemDecoration? = null
    private var slideUpTextBar: SlideUpTextBar? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null

    /**
     * True only between onStart and onStop; passed to the loader when it is created.
     */
    private var isStarted = false

    /**
     * True while the adapter is in delete or rename mode; copy mode is not counted, and a null
     * adapter gives false.
     */
    val isEditing: Boolean
        get() = adapter?.isDeleting ?: false || adapter?.isRenaming ?: false

    /**
     * Null unless the parent is a PageHostFragment, in which case the goBack call after a copy
     * does nothing.
     */
    private val pageHostFragment: PageHostFragment?
        get() {
            val parent = parentFragment
            return parent as? PageHostFragment
        }

    /**
     * Bundle keys: the first is for saved instance state, the other two for the transit bundle
     * handed to the save dialog and read back in onSaveNoteCompleted.
     */
    companion object {
        private val SOURCE_TAG = createTag("source")
        private val TRANSIT_LOCAL_NOTE_ID_TAG = createTag("local_note_id")
        private val TRANSIT_COURSE_TAG = createTag("course")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the saved source if present, otherwise an empty one.
        val newSource = savedInstanceState?.getParcelable<NoteListViewSource>(SOURCE_TAG) ?: NoteListViewSource()
        source = newSource
        // The adapter and decoration exist only if a context is available; without them every
        // adapter?. call below is a no-op.
        context?.let {
            adapter = NoteListAdapter(it, newSource)
            itemDecoration = NoteListItemDecoration(it)
        }
        // Each row action acts only while resumed, so no dialog transaction is committed after
        // state has been saved.
        adapter?.onNewNoteClicked = {
            if (isResumed) {
                QueryNoteNameDialogFragment.newInstance().show(childFragmentManager, null)
            }
        }
        adapter?.onOpenNoteSelected = {
            if (isResumed) {
                openNote(it.tag)
            }
        }
        // Renaming first ensures the note file; its completion reaches onEnsureNoteFileCompleted,
        // which asks for the new name.
        adapter?.onRenameNoteSelected = {
            if (isResumed) {
                EnsureNoteFileDialogFragment.newInstance(it.tag.localId).show(childFragmentManager, null)
            }
        }
        adapter?.onCopyNoteSelected = {
            if (isResumed) {
                QueryCopyNoteToDialogFragment.newInstance(it.tag).show(childFragmentManager, null)
            }
        }
        adapter?.onDeleteNoteSelected = {
            if (isResumed) {
                ConfirmDeleteNoteDialogFragment.newInstance(it.tag.localId, it.tag.title).show(childFragmentManager, null)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Because the source is saved, onActivityCreated can keep a restored non-empty list
        // without loading again.
        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_note_list_page_content, container, false)

        // Safe casts leave a field null if the layout lacks that view, so later ?. calls just skip
        // it.
        slideUpTextBar = view.findViewById<View>(R.id.note_list_page_content_slide_up_text_bar) as? SlideUpTextBar
        swipeRefreshLayout = view.findViewById<View>(R.id.note_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout
        recyclerView = (view.findViewById<View>(R.id.note_list_page_content_recycler_view) as? RecyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@MyNotesListContentFragment.context)

            itemDecoration?.let { addItemDecoration(it) }
            adapter = this@MyNotesListContentFragment.adapter

            // NOTE: Let the view handle generic motion events itself and always consume them
            setOnGenericMotionListener { v, event -> v.onGenericMotionEvent(event); true }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A manual refresh hides any error, marks the source loading and restarts the loader,
        // discarding any running one.
        swipeRefreshLayout?.setOnRefreshListener {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this)
        }

        // An invalidated source (set after a note is opened) forces a restart; an empty or
        // still-loading source uses initLoader, which reuses a running loader 0 if one exists. For
        // example, a restored source with 5 items that is not loading or invalidated loads
        // nothing.
        if (source?.isInvalidated == true) {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this)
        } else if ((source?.size ?: 0) <= 0 || source?.isLoading == true) {
            source?.notifyStartLoading()
            loaderManager.initLoader(0, arguments, this)
        }
    }

    /**
     * Delivered only while registered on the bus (onStart to onStop); the reload runs on the UI
     * thread and is skipped when not resumed.
     */
    @Subscribe
    fun onNoteEditConflictResolved(event: NoteEditConflictResolvedEvent) {
        runOnUi {
            if (!isResumed) {
                return@runOnUi
            }

            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this)
        }
    }

    override fun onStart() {
        super.onStart()

        isStarted = true

        getDrateNixApp(this)?.busRegister(this)

        // Progress lists reach onLoaderProgress only while this callback is attached; onStop
        // detaches it.
        loaderManager.attachProgressCallback(0, this)
    }

    override fun onStop() {
        super.onStop()

        isStarted = false

        getDrateNixApp(this)?.busUnregister(this)

        loaderManager.detachProgressCallback(0, this)
    }

    /**
     * Only view references are dropped; the adapter and source stay on the fragment for the next
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        itemDecoration?.let { recyclerView?.removeItemDecoration(it) }
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        swipeRefreshLayout = null
        slideUpTextBar = null
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<Unit>> {
        // The loader's promise lists the user's notes and forwards each transfer as progress; with
        // no user session it fails with SignedOutException, which onLoadFinished shows as an error
        // message.
        return context.createProgressPromiseLoader(this, isStarted) {
            getDrateNixApp(it.context).userSession?.promiseListFreeNotes { transfer ->
                it.reportProgress(transfer)
            } ?: promiseFail(SignedOutException())
        }
    }

    override fun onLoadFinished(loader: Loader<Result<Unit>>, data: Result<Unit>?) {
        // Posted rather than run directly so fragment transactions and view updates happen outside
        // the loader callback; the added check is there because the fragment may have been
        // removed by the time the post runs.
        postOnUi {
            if (!isAdded) {
                return@postOnUi
            }

            // Null data or a canceled result returns early, leaving the source's loading state and
            // the refresh indicator as they were.
            data?.let { result ->
                if (result.cancelToken.isCanceled) {
                    return@postOnUi
                }

                // Both branches end loading and the refresh spinner; only failure logs and shows
                // the error text in the slide-up bar.
                val exception = result.exception
                if (exception == null) {
                    source?.notifyLoadFinished()
                    swipeRefreshLayout?.isRefreshing = false

                    slideUpTextBar?.dismiss()
                } else {
                    source?.notifyLoadFinished()
                    swipeRefreshLayout?.isRefreshing = false

                    LoiLog.e("Failed to list notes.", exception)
                    slideUpTextBar?.show(errorToMessage(context, exception))
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Result<Unit>>) {
    }

    /**
     * Each progress delivery replaces the whole list in the source, and every row is redrawn.
     */
    override fun onLoaderProgress(id: Int, progress: List<NoteTag>) {
        source?.reset(progress)
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        LoiLog.d("$transit, $enter, $nextAnim")

        // Opening slides this page in from the right while the outgoing one fades left, closing
        // reverses that, and an exit with no transition and no custom animation uses stable_short;
        // anything else uses the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return if (enter) AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
            else AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return if (enter) AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
            else AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
        } else if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
            return AnimationUtils.loadAnimation(context, R.anim.stable_short)
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * Passing the tag makes onNoteNameCreated take its rename branch.
     */
    override fun onEnsureNoteFileCompleted(tag: NoteTag) {
        handleException(this) {
            QueryNoteNameDialogFragment.newInstance(tag).show(childFragmentManager, null)
        }
    }

    /**
     * A null tag means a new note, whose title is made unique against the current list before
     * creation; with a tag the note is renamed only if the name changed, so an unchanged name does
     * nothing.
     */
    override fun onNoteNameCreated(noteName: String, tag: NoteTag?) {
        handleException(this) {
            if (tag == null) {
                val title = source?.makeUniqueNoteTitle(noteName)
                if (title != null) {
                    LoiLog.d("new note name = \"$title\"")
                    CreateNewNoteDialogFragment.newInstance(0, title).show(childFragmentManager, null)
                }
            } else if (noteName != tag.title) {
                RenameNoteDialogFragment.newInstance(tag.localId, noteName).show(childFragmentManager, null)
            }
        }
    }

    /**
     * Updates the matching item in place; an id not in the list is ignored.
     */
    override fun onNoteRenamed(tag: NoteTag) {
        source?.getItemById(tag.localId)?.let {
            it.replaceTag(tag)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The new note is added to the list and then opened at once.
     */
    override fun onCreateNewNoteSucceeded(note: NoteTag) {
        source?.insert(note)
        adapter?.notifyDataSetChanged()

        openNote(note)
    }

    /**
     * If the chosen note is already open, the current note state is posted on the bus and the
     * listener is told with isNewNote false, without any dialog; otherwise this needs the fragment
     * resumed.
     */
    private fun openNote(note: NoteTag) {
        val userSession = getDrateNixApp(this)?.userSession ?: return
        if (userSession.note.isOpened && userSession.note.id == note.localId) {
            getDrateNixApp(this)?.busPost(NoteStateEvent(userSession.noteState))

            ((parentFragment as? OnNoteListListener) ?: (activity as? OnNoteListListener))?.onSelfStudyNoteOpened(false, "")
            return
        }

        if (!isResumed) {
            LoiLog.w("Is not resumed.")
            return
        }

        val courseName = context?.getString(R.string.my_notes) ?: ""
        // Every note opened from this list uses this same Course, with only its last argument
        // taken from the string resource.
        val course = Course(0, 0, "", 0, courseName)

        // When another note is open it is saved first, and the target id and course travel in a
        // bundle that comes back through onSaveNoteCompleted.
        if (userSession.note.isOpened) {
            // The bundle gets Course's class loader so the parcelable can be read back.
            Bundle(Course::class.java.classLoader).also {
                it.putLong(TRANSIT_LOCAL_NOTE_ID_TAG, note.localId)
                it.putParcelable(TRANSIT_COURSE_TAG, course)
                SaveNoteDialogFragment.newInstance(it).show(childFragmentManager, null)
            }
        } else {
            OpenNoteDialogFragment.newInstance(note.localId, course).show(childFragmentManager, null)
        }
    }

    /**
     * A null bundle or a missing course opens nothing; a missing id would read as 0.
     */
    override fun onSaveNoteCompleted(transit: Bundle?) {
        transit?.let {
            val localNoteId = it.getLong(TRANSIT_LOCAL_NOTE_ID_TAG)
            val course: Course? = it.getParcelable(TRANSIT_COURSE_TAG)

            if (course != null) {
                OpenNoteDialogFragment.newInstance(localNoteId, course).show(childFragmentManager, null)
            }
        }
    }

    override fun onNoteOpened(message: String) {
        // Invalidating makes onActivityCreated reload the list when this view is shown again.
        source?.invalidate()

        ((parentFragment as? OnNoteListListener) ?: (activity as? OnNoteListListener))?.onSelfStudyNoteOpened(true, message)
    }

    override fun onIncompatibleNoteFormat(localNoteId: Long, course: Course) {
        OpenIncompatibleNoteDialogFragment.newInstance(localNoteId, course).show(childFragmentManager, null)
    }

    override fun onIncompatibleNoteOpened(message: String) {
        source?.invalidate()

        ((parentFragment as? OnNoteListListener) ?: (activity as? OnNoteListListener))?.onSelfStudyNoteOpened(true, message)
    }

    /**
     * Removes the item from the list locally without reloading.
     */
    override fun onDeleteNote(localNoteId: Long) {
        source?.removeById(localNoteId)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Switching a mode redraws all rows so each one can reflect it.
     */
    override fun onNoteListPageHeaderToDeleteStarted() {
        adapter?.isDeleting = true
        adapter?.notifyDataSetChanged()
    }

    override fun onNoteListPageHeaderToDeleteStopped() {
        adapter?.isDeleting = false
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
        // Course id 0 names the copy with the copy string resource and returns without a dialog if
        // there is no context; other course ids pass an empty name.
        val courseName = if (courseId == 0L) {
            context?.getString(R.string.copy) ?: return
        } else {
            ""
        }

        NoteCopyProgressDialogFragment.newInstance(sourceNote, courseId, courseName).show(childFragmentManager, null)
    }

    override fun onCopyNoteSucceeded(destinationCourseId: Long) {
        LoiLog.d("Copy note succeeded")

        // Only a copy into course 0 triggers a reload of this list.
        if (destinationCourseId == 0L) {
            loaderManager.restartLoader(0, arguments, this)
        }
    }

    override fun onCopyNoteFinished() {
        pageHostFragment?.goBack()
    }

    /**
     * Rename mode is one of the two modes counted by isEditing.
     */
    override fun onNoteListPageHeaderToRenameStarted() {
        adapter?.isRenaming = true
        adapter?.notifyDataSetChanged()
    }

    override fun onNoteListPageHeaderToRenameStopped() {
        adapter?.isRenaming = false
        adapter?.notifyDataSetChanged()
    }
}
