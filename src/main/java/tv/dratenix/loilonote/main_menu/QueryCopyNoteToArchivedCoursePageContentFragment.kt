/*
 * Shows one year's archived courses as a selectable list, plus one menu row for other teachers'
 * subjects. newInstance stores the year in the arguments, and onCreate restores or creates the
 * list source. onCreateView builds the adapter and wires its click callbacks. The loader is
 * restarted when the source reports itself invalidated and on every swipe-to-refresh, and
 * onLoadFinished pushes the loaded courses into the shared source. Picking a course reports its id
 * to the parent fragment or the activity, while the menu row opens a loading dialog whose success
 * moves the page host to the next page.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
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

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader
import tv.dratenix.support.LoiLog

/**
 * Acts as its own loader callbacks and as the result listener of the dialog it shows in its child
 * fragment manager.
 */
class QueryCopyNoteToArchivedCoursePageContentFragment : Fragment(),
        PromiseLoaderCallbacks<ArrayList<Course>>,
        ArchivedNotOwnCourseLoadingDialogFragment.ResultListener {
    /**
     * Looked up on the parent fragment first, then on the activity, when a course row is clicked.
     */
    interface OnSelectListener {
        fun onArchivedCourseSelected(courseId: Long)
    }

    /**
     * Null when the parent is not a PageHostFragment, and then the successful dialog result is
     * dropped.
     */
    private val pageHostFragment: PageHostFragment?
        get() = parentFragment as? PageHostFragment

    /**
     * Inner so that the click handlers can check the owning fragment's isResumed, and every row is
     * read from the shared source.
     */
    private inner class QueryCopyNoteToArchivedCourseItemAdapter(
            val context: Context,
            val source: ArchivedCourseListSource)
        : RecyclerView.Adapter<QueryCopyNoteToItemViewHolder>() {
        /**
         * Handed as a whole to the other-teacher-subjects callback and reused when building the
         * next page.
         */
        val courses: List<Course>
            get() = this.source.courses

        private val inflater: LayoutInflater

        /**
         * Set in onCreateView, and while it is null a row click does nothing.
         */
        var onOpenCourseSelected: ((Course?) -> Unit)? = null

        var onOtherTeacherSubjectsSelected: ((List<Course>) -> Unit)? = null

        init {
            // Stable ids come from getItemId, which is the course id of each row.
            setHasStableIds(true)
            this.inflater = LayoutInflater.from(this.context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueryCopyNoteToItemViewHolder {
            return QueryCopyNoteToItemViewHolder(
                    this.context,
                    this.inflater.inflate(
                            R.layout.layout_simple_list_cell,
                            parent,
                            false) as SimpleListCell)
        }

        override fun onBindViewHolder(holder: QueryCopyNoteToItemViewHolder, position: Int) {
            this.source.getItemAt(position)?.let { item ->
                holder.item = item
                // True only for the final row, for example size 5 gives 4 <= 4 at position 4.
                holder.isLastItem = source.size - 1 <= position
                holder.hasOffset = item.isSectionFirst
                // The source marks one position as the menu row, which gets a different cell type
                // and click action from course rows.
                if (this.source.isOtherTeacherSubjectsIndex(position)) {
                    holder.cellType = QueryCopyNoteToItemViewHolder.CellType.MENU
                    holder.cellView.setOnClickListener {
                        // A click acts only while the fragment is resumed and
                        // ClickBacklash.accept() returns true.
                        if (this@QueryCopyNoteToArchivedCoursePageContentFragment.isResumed && ClickBacklash.accept()) {
                            this.onOtherTeacherSubjectsSelected
                                    ?.invoke(this.source.courses)
                        }
                    }
                } else {
                    holder.cellType = QueryCopyNoteToItemViewHolder.CellType.COURSE
                    holder.cellView.setOnClickListener {
                        if (this@QueryCopyNoteToArchivedCoursePageContentFragment.isResumed && ClickBacklash.accept()) {
                            // item.course may be null, and the callback set in onCreateView
                            // ignores a null course.
                            this.onOpenCourseSelected?.invoke((item.course))
                        }
                    }
                }
                // Called last so that the cell is drawn from all four fields set above.
                holder.updateCellView()
            }
        }

        override fun getItemCount(): Int {
            return this.source.size
        }

        override fun getItemId(position: Int): Long {
            // Rows whose item or course is null all share id 0.
            return this.source.getItemAt(position)?.course?.id ?: 0L
        }
    }

    /**
     * Parcelled in onSaveInstanceState, so a recreated fragment keeps the list it already had.
     */
    private var source: ArchivedCourseListSource? = null

    private var year: Int? = null
    private var slideUpTextBar: SlideUpTextBar? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var decoration: QueryCopyNoteToItemDecoration? = null
    private var adapter: QueryCopyNoteToArchivedCourseItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null only when there are no arguments, because getInt yields 0 for a missing key.
        this.year = this.arguments?.getInt(YEAR_TAG)
        this.source = savedInstanceState?.getParcelable<ArchivedCourseListSource>(SOURCE_TAG)
                ?: ArchivedCourseListSource()
        // Without a context, the menu is not initialised and no decoration is made, so the list is
        // shown undecorated.
        this.context?.let {
            this.source?.initializeMenu(it)
            this.decoration = QueryCopyNoteToItemDecoration(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SOURCE_TAG, this.source)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_course_list_page_content, container, false).apply {
            this@QueryCopyNoteToArchivedCoursePageContentFragment.slideUpTextBar =
                    findViewById<View>(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar
            this@QueryCopyNoteToArchivedCoursePageContentFragment.swipeRefreshLayout =
                    findViewById<View>(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout
            // The adapter exists only when a source exists, and both callbacks below are wired
            // only to that adapter.
            this@QueryCopyNoteToArchivedCoursePageContentFragment.source?.let { source ->
                this@QueryCopyNoteToArchivedCoursePageContentFragment.adapter =
                        QueryCopyNoteToArchivedCourseItemAdapter(this@QueryCopyNoteToArchivedCoursePageContentFragment.requireContext(), source)
            }
            this@QueryCopyNoteToArchivedCoursePageContentFragment.adapter?.let { adapter ->
                adapter.onOpenCourseSelected = { course ->
                    course?.let {
                        ((parentFragment as? OnSelectListener)
                                ?: (activity as? OnSelectListener))
                                ?.onArchivedCourseSelected(it.id)
                    }
                }
            }
            this@QueryCopyNoteToArchivedCoursePageContentFragment.adapter?.let { adapter ->
                adapter.onOtherTeacherSubjectsSelected = { courses ->
                    year?.let { year ->
                        ArchivedNotOwnCourseLoadingDialogFragment.newInstance(year, courses as ArrayList<Course>)
                                .show(childFragmentManager, null)
                    }
                }
            }
            this@QueryCopyNoteToArchivedCoursePageContentFragment.recyclerView =
                    (findViewById<View>(R.id.course_list_page_content_recycler_view) as? RecyclerView)?.apply {
                        layoutManager = LinearLayoutManager(this@QueryCopyNoteToArchivedCoursePageContentFragment.context)
                        this@QueryCopyNoteToArchivedCoursePageContentFragment.decoration?.let { decoration ->
                            addItemDecoration(decoration)
                        }
                        // The adapter is attached after the layout manager and the decoration are
                        // in place.
                        adapter = this@QueryCopyNoteToArchivedCoursePageContentFragment.adapter
                    }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A refresh hides any error bar, marks the source as loading and restarts loader 0 with
        // the arguments, from which onCreateLoader reads the year.
        this.swipeRefreshLayout?.setOnRefreshListener {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this)
        }
        // The initial load happens only when the source says it is invalidated, so a restored
        // source shows its saved courses without a request.
        if (this@QueryCopyNoteToArchivedCoursePageContentFragment.source?.isInvalidated == true) {
            this.slideUpTextBar?.dismiss()
            this.source?.notifyStartLoading()
            this.loaderManager
                    .restartLoader(
                            0,
                            this.arguments,
                            this)
        }
    }

    /**
     * Drops every view-bound reference, but the decoration made in onCreate is kept and added
     * again in the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        this.decoration?.let { decoration ->
            this.recyclerView?.removeItemDecoration(decoration)
        }
        this.recyclerView?.adapter = null
        this.recyclerView?.layoutManager = null
        this.recyclerView = null
        this.adapter = null
        this.swipeRefreshLayout = null
        this.slideUpTextBar = null
    }

    /**
     * Open transitions slide in from the right or shift out left, and close transitions do the
     * mirror image; an exit with TRANSIT_NONE and no nextAnim uses stable_short.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        LoiLog.d("$transit, $enter, $nextAnim")
        return when {
            transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ->
                if (enter)
                    AnimationUtils.loadAnimation(this.context, R.anim.slide_in_right)
                else
                    AnimationUtils.loadAnimation(this.context, R.anim.fade_shift_out_left)
            transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ->
                if (enter)
                    AnimationUtils.loadAnimation(this.context, R.anim.fade_shift_in_left)
                else
                    AnimationUtils.loadAnimation(this.context, R.anim.slide_out_right)
            (transit == FragmentTransaction.TRANSIT_NONE
                    && !enter
                    && nextAnim == 0)
                    -> AnimationUtils.loadAnimation(this.context, R.anim.stable_short)
            else
                -> super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * A missing year argument throws IllegalArgumentException, and a missing user session throws
     * SignedOutException before any request is made.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<ArrayList<Course>>> {
        return context.createPromiseLoader<ArrayList<Course>> { loader ->
            val year =
                    args?.getInt(YEAR_TAG) ?: throw IllegalArgumentException()
            val userSession = loader.context.getDrateNixApp().userSession ?: throw SignedOutException()
            userSession.promiseGetArchivedCoursesOfYear(year)
        }
    }

    /**
     * Nothing from the loader result is kept outside the source, so there is nothing to release.
     */
    override fun onLoaderReset(loader: Loader<Result<ArrayList<Course>>>) {}

    override fun onLoadFinished(loader: Loader<Result<ArrayList<Course>>>, data: Result<ArrayList<Course>>?) {
        // The handling is posted to the UI thread before any view or the adapter is touched.
        postOnUi {
            // Null data and results whose cancel token is cancelled are ignored entirely, so the
            // refresh indicator is left as it was.
            data?.takeIf { !it.cancelToken.isCanceled }?.let {
                // On failure, the source is only told that loading ended, and its courses stay as
                // they were while the error shows in the bar.
                it.exception?.let { exception ->
                    swipeRefreshLayout?.isRefreshing = false
                    slideUpTextBar?.show(context.errorToMessage(exception))
                    this.source?.notifyLoadFinished()
                    LoiLog.e(exception.message.toString())
                } ?: it.value.let { courses ->
                    swipeRefreshLayout?.isRefreshing = false
                    slideUpTextBar?.dismiss()
                    // Loading is ended, then the list is replaced, then the adapter redraws, so
                    // each row reads the new courses.
                    this.source?.notifyLoadFinished()
                    this.source?.reset(courses)
                    this.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Proceeds only while the view's adapter exists, a year is known and the parent is a page
     * host; otherwise the result is discarded.
     */
    override fun onArchivedNotOwnCoursesLoadSucceeded(archivedNotOwnCourses: ArrayList<Course>) {
        this.adapter?.courses?.let { courses ->
            this.year?.let { year ->
                this.pageHostFragment?.goToNextPage(
                        ArchivedNotOwnCourseListPageHeaderFragment.newInstance(year),
                        QueryCopyNoteToArchivedNotOwnCoursePageContentFragment.newInstance(
                                ArchivedCourses(year, courses as ArrayList<Course>), archivedNotOwnCourses))
            }
        }
    }

    companion object {
        private val SOURCE_TAG = createTag("source")
        /**
         * Internal, unlike SOURCE_TAG, and also read by onCreateLoader from the arguments bundle.
         */
        internal val YEAR_TAG = createTag("year")

        /**
         * The year placed in the arguments is read both in onCreate and by the loader on each
         * restart.
         */
        fun newInstance(year: Int): QueryCopyNoteToArchivedCoursePageContentFragment {
            return QueryCopyNoteToArchivedCoursePageContentFragment().apply {
                this.arguments = Bundle().apply {
                    putInt(YEAR_TAG, year)
                }
            }
        }
    }
}
