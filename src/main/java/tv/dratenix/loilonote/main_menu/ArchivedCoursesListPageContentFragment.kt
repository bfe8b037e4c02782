/*
 * Shows one year's archived courses as a pull-to-refresh list inside a page host, and opens the
 * next page when a row is tapped. The fragment keeps an ArchivedCourseListSource, which is seeded
 * from its arguments or restored from saved state; the inner adapter reads its rows from that
 * source. A swipe, or a source that reports itself invalidated, restarts loader 0, whose promise
 * fetches the year's archived courses from the user session. onLoadFinished then either resets the
 * source and redraws the list or shows the error in the slide-up bar. Tapping the other-teachers
 * row opens a loading dialog, and that dialog's success callback pushes the not-own course page.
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
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader
import tv.dratenix.support.LoiLog
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.errorToMessage

class ArchivedCoursesListPageContentFragment: Fragment(), PromiseLoaderCallbacks<ArrayList<Course>>, ArchivedNotOwnCourseLoadingDialogFragment.ResultListener
{
    companion object {
        private val SOURCE_TAG = createTag("source")
        private val YEAR_TAG = createTag("year")
        private val COURSES_TAG = createTag("courses")
        
        /**
         * Year and courses go into the arguments so they survive recreation. The courses only seed
         * the source when no saved source exists.
         */
        fun newInstance(year: Int, courses: ArrayList<Course>): ArchivedCoursesListPageContentFragment {
            val fragment = ArchivedCoursesListPageContentFragment()
            val args = Bundle()
            args.putInt(YEAR_TAG, year)
            args.putParcelableArrayList(COURSES_TAG, courses)
            fragment.arguments = args
            return fragment
        }
    }
    
    // Holds the list state across view recreation. It is written to the saved state, so a restored
    // fragment keeps its last loaded list rather than the argument list.
    private var source: ArchivedCourseListSource? = null
    
    private val pageHostFragment: PageHostFragment?
        get() = parentFragment as? PageHostFragment
    
    // Stays null until onCreate reads the arguments. The loader fails, and the other-teachers
    // dialog is skipped, while it is null.
    private var year: Int? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val args = arguments
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, so year is never null once arguments
            // exist.
            year = args.getInt(YEAR_TAG)
            
            val sourceFromState = savedInstanceState?.getParcelable<ArchivedCourseListSource>(SOURCE_TAG)
            // A restored source wins. Otherwise a new source is created, and it stays empty if the
            // argument list is missing.
            source = if ((savedInstanceState != null) && (sourceFromState != null)) {
                sourceFromState
            } else {
                ArchivedCourseListSource().apply {
                    val courses = args.getParcelableArrayList<Course>(COURSES_TAG)
                    if (courses != null) {
                        reset(courses)
                    }
                }
            }
        }
        
        // Runs for both restored and freshly built sources.
        source?.initializeMenu(requireContext())
        
        // Created once per fragment instance. onCreateView adds it to each new RecyclerView, and
        // onDestroyView removes it again.
        decoration = CourseListItemDecoration(requireContext())
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SOURCE_TAG, source)
    }
    
    private var slideUpTextBar: SlideUpTextBar? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ArchivedCoursesListAdapter? = null
    private var decoration: CourseListItemDecoration? = null
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_course_list_page_content, container, false)
        
        slideUpTextBar = view.findViewById<View>(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar
        
        swipeRefreshLayout = view.findViewById<View>(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout
        
        // A new adapter is built for every view but wraps the same source object, so courses
        // loaded before the view was destroyed reappear without a reload.
        source?.let { adapter = ArchivedCoursesListAdapter(requireContext(), it) }
        adapter?.onOpenCourseSelected = { course ->
            if (course != null) {
                val nextHeaderFragment = NoteListPageHeaderFragment.newInstance(course)
                val nextContentFragment = NoteListPageContentFragment.newInstance(course)
                
                pageHostFragment?.goToNextPage(nextHeaderFragment, nextContentFragment)
            }
        }
        // The dialog gets the year and the whole current course list. If year is null, no dialog
        // is shown.
        adapter?.onOtherTeacherSubjectsSelected = { courses ->
            year?.let { ArchivedNotOwnCourseLoadingDialogFragment.newInstance(it, courses as ArrayList<Course>) } ?.also {
                it.show(childFragmentManager, null)
            }
        }
        
        recyclerView = view.findViewById<View>(R.id.course_list_page_content_recycler_view) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context)
        decoration?.let {
            recyclerView?.addItemDecoration(it)
        }
        recyclerView?.adapter = this.adapter
        // Every generic motion event is forwarded to the view itself and then reported as consumed
        // by returning true.
        recyclerView?.setOnGenericMotionListener { view, motionEvent ->
            view.onGenericMotionEvent(motionEvent)
            true
        }
        
        return view
    }
    
    // Drops the adapter, layout manager, decoration and view references so that no views are held
    // between onDestroyView and the next onCreateView. The source and decoration are kept.
    override fun onDestroyView() {
        super.onDestroyView()
        
        decoration?.let {
            recyclerView?.removeItemDecoration(it)
        }
        recyclerView?.adapter = null
        recyclerView?.layoutManager = null
        recyclerView = null
        
        adapter = null
        
        swipeRefreshLayout = null
        slideUpTextBar = null
    }
    
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        
        // restartLoader, rather than initLoader, makes loader 0 run a fresh promise even when it
        // already holds a result. The error bar is cleared before the source is marked as loading.
        swipeRefreshLayout?.setOnRefreshListener {
            slideUpTextBar?.dismiss()
            
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, Bundle.EMPTY, this)
        }
        
        // Starts the same reload automatically, without a swipe, when the source reports itself
        // invalidated.
        if (source?.isInvalidated == true) {
            slideUpTextBar?.dismiss()
            
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, Bundle.EMPTY, this)
        }
    }
    
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        LoiLog.d("$transit, $enter, $nextAnim")
        // On open, the entering page slides in from the right while the leaving page fades and
        // shifts left; close plays the reverse. An exit with TRANSIT_NONE and no nextAnim gets
        // stable_short instead of the default.
        return when (transit) {
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN ->
                if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
                }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ->
                if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
                }
            FragmentTransaction.TRANSIT_NONE ->
                if (!enter && (nextAnim == 0)) {
                    AnimationUtils.loadAnimation(context, R.anim.stable_short)
                } else {
                    super.onCreateAnimation(transit, enter, nextAnim)
                }
            else -> super.onCreateAnimation(transit, enter, nextAnim)
        }
    }
    
    // Declared inner so its click listeners can check the fragment's isResumed.
    inner class ArchivedCoursesListAdapter(
        val context: Context,
        val source: ArchivedCourseListSource
    ): RecyclerView.Adapter<CourseListItemViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        
        init {
            // Stable ids come from getItemId, which uses the course id. Rows without a course all
            // share id 0.
            setHasStableIds(true)
        }
        
        val courses: List<Course>
            get() = source.courses
        
        var onOpenCourseSelected: ((Course?) -> Unit)? = null
        var onOtherTeacherSubjectsSelected: ((List<Course>) -> Unit)? = null
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseListItemViewHolder {
            val context = this.context
            
            val cell = inflater.inflate(R.layout.layout_simple_list_cell, parent, false) as SimpleListCell
            
            return CourseListItemViewHolder(context, cell)
        }

        override fun onBindViewHolder(holder: CourseListItemViewHolder, position: Int) {
            val item = source.getItemAt(position)
            if (item != null) {
                holder.item = item
                holder.canDelete = false
                // Only the final row is flagged. For example, with size 5, only position 4 gives 4
                // >= 4.
                holder.isLastItem = position >= (source.size - 1)
                holder.isDeleting = false
                // The first row of each section is marked by copying item.isSectionFirst.
                holder.hasOffset = item.isSectionFirst
                // The other-teachers row gets its own cell type and handler. Every other row opens
                // its course.
                if (source.isOtherTeacherSubjectsIndex(position)) {
                    holder.cellType = CourseListItemViewHolder.CellType.ARCHIVED_OTHER_TEACHER_SUBJECTS
                    holder.cellView.setOnClickListener {
                        // Taps are ignored unless the fragment is resumed and
                        // ClickBacklash.accept() returns true.
                        if (!isResumed || (!ClickBacklash.accept())) {
                            return@setOnClickListener
                        }
                        // Passes the full course list, not the tapped row.
                        onOtherTeacherSubjectsSelected?.invoke(source.courses)
                    }
                } else {
                    holder.cellType = CourseListItemViewHolder.CellType.ITEM
                    holder.cellView.setOnClickListener {
                        if (!isResumed || (!ClickBacklash.accept())) {
                            return@setOnClickListener
                        }
                        // item.course may be null, and onOpenCourseSelected does nothing for a
                        // null course.
                        onOpenCourseSelected?.invoke(item.course)
                    }
                }
                // Called last, after all holder fields are set.
                holder.updateCellView()
            }
        }
        
        override fun getItemCount(): Int {
            return source.size
        }
        
        /**
         * Returns 0 for positions with no item or no course.
         */
        override fun getItemId(position: Int): Long {
            val course = source.getItemAt(position)?.course
            return course?.id ?: 0
        }
    }
    
    // The loader id and args are not used. With no session the promise fails with
    // SignedOutException, with a null year it fails with NullPointerException, and otherwise it
    // asks the session for the year's archived courses.
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<ArrayList<Course>>> {
        return createPromiseLoader(context) { loader ->
            val app = loader.context.getDrateNixApp()
            val userSession =  app.userSession
            if (userSession != null) {
                year?.let { userSession.promiseGetArchivedCoursesOfYear(it) } ?: promiseFail(NullPointerException())
            } else {
                promiseFail(SignedOutException())
            }
        }
    }
    
    // postOnUi runs the body on the UI thread. A null result, or a result whose cancelToken is
    // canceled, changes nothing.
    override fun onLoadFinished(loader: Loader<Result<ArrayList<Course>>>, data: Result<ArrayList<Course>>?) = postOnUi {
        data ?: return@postOnUi
        if (!data.cancelToken.isCanceled) {
            val exception = data.exception
            // On failure, the spinner stops, the message is shown, the source leaves its loading
            // state and the error is logged. The current list stays on screen.
            if (exception != null) {
                swipeRefreshLayout?.isRefreshing = false
                
                val errorMessage = context.errorToMessage(exception)
                slideUpTextBar?.show(errorMessage)
                
                source?.notifyLoadFinished()
                
                LoiLog.e(exception.message.toString())
            } else {
                // On success, the error bar is dismissed and the source is reset with the fetched
                // courses. notifyDataSetChanged then redraws every row.
                val courses = data.value
                swipeRefreshLayout?.isRefreshing = false
                
                slideUpTextBar?.dismiss()
                
                source?.notifyLoadFinished()
                source?.reset(courses)
                
                adapter?.notifyDataSetChanged()
            }
        }
    }
    
    // Builds ArchivedCourses from the year and the list currently shown, and passes it along with
    // the fetched not-own courses to the next page. Nothing happens if year is null or the view,
    // and so the adapter, is gone.
    override fun onArchivedNotOwnCoursesLoadSucceeded(archivedNotOwnCourses: ArrayList<Course>) {
        val year = year
        val courses = adapter?.courses
        
        if ((year != null) && (courses != null)) {
            val nextHeaderFragment = ArchivedNotOwnCourseListPageHeaderFragment.newInstance(year)
            val nextContentFragment = ArchivedNotOwnCourseListPageContentFragment.newInstance(
                ArchivedCourses(year, courses as ArrayList<Course>),
                archivedNotOwnCourses
            )
            
            pageHostFragment?.goToNextPage(nextHeaderFragment, nextContentFragment)
        }
    }
    
    // Left empty because loaded courses are already copied into the source, so no loader data is
    // held here.
    override fun onLoaderReset(loader: Loader<Result<ArrayList<Course>>>) {
    }
}
