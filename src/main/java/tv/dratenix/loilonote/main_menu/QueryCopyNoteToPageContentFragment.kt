/*
 * Lists the signed-in user's courses plus fixed menu rows (other teachers' subjects, past
 * subjects, my notes) so the user can choose where a note is copied. A progress loader calls
 * promiseListCourses, and each batch of courses passes through onLoaderProgress into the shared
 * view source. The view source groups and sorts the courses, and the adapter shows courses first
 * and the menu rows after them. Picking a course or my notes goes to the parent fragment or
 * activity as OnSelectListener. The other menu rows push pages onto the PageHostFragment or open
 * an archived-years dialog, whose result returns through onArchivedYearsLoadSucceeded. Only two
 * flags survive state saving, so courses are always fetched again after recreation.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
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
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.support.ProgressPromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.attachProgressCallback
import tv.dratenix.promise.support.kotlin.createProgressPromiseLoader
import tv.dratenix.promise.support.kotlin.detachProgressCallback
import tv.dratenix.support.LoiLog

/**
 * Serves as the course loader's callbacks and as the listener for the archived-years dialog, so
 * every asynchronous result of this page comes back to this fragment.
 */
class QueryCopyNoteToPageContentFragment : Fragment(), ProgressPromiseLoaderCallbacks<Unit, List<Course>>, ArchivedYearsLoadingDialogFragment.ResultListener {
    /**
     * Receives the chosen target; the my-notes row passes 0 instead of a course id.
     */
    interface OnSelectListener {
        fun onCopyNoteToSelected(courseId: Long)
    }

    /**
     * Bundle key under which the view source is saved and restored.
     */
    private val SOURCE_TAG = createTag(this, "source")

    /**
     * True only between onStart and onStop; onCreateLoader passes it to
     * createProgressPromiseLoader.
     */
    private var isStarted = false

    /**
     * Shared by the fragment and the adapter; after source.reset the adapter must be told, as
     * onLoaderProgress does.
     */
    private var source: QueryCopyNoteToViewSource? = null
    private var slideUpTextBar: SlideUpTextBar? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: QueryNoteToItemAdapter? = null
    private var itemDecoration: QueryCopyNoteToItemDecoration? = null

    /**
     * Null when the parent is not a PageHostFragment, and then the page-pushing clicks and the
     * close-animation reorder do nothing.
     */
    private val pageHostFragment: PageHostFragment?
        get() = parentFragment as? PageHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored source carries only its invalidated and loading flags; its course list starts
        // empty.
        val savedSource = savedInstanceState?.getParcelable<QueryCopyNoteToViewSource>(SOURCE_TAG)
        val initialSource = savedSource ?: QueryCopyNoteToViewSource()
        source = initialSource

        // initCourseMenu builds the role-based menu and marks the source invalidated, so
        // onActivityCreated restarts the loader even after a restore; without a context neither
        // the menu nor the decoration exists.
        context?.let {
            initialSource.initCourseMenu(it)
            itemDecoration = QueryCopyNoteToItemDecoration(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.fragment_course_list_page_content, container, false)
        val slideUpTextBar = fragmentView.findViewById(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar
        val swipeRefreshLayout = fragmentView.findViewById(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout
        val recyclerView = fragmentView.findViewById(R.id.course_list_page_content_recycler_view) as? RecyclerView

        this.slideUpTextBar = slideUpTextBar
        this.swipeRefreshLayout = swipeRefreshLayout
        this.recyclerView = recyclerView

        recyclerView?.layoutManager = LinearLayoutManager(context)

        this.itemDecoration?.let { recyclerView?.addItemDecoration(it) }

        // The adapter is created only when a source exists, so each later adapter?. setup is
        // skipped otherwise.
        this.source?.let {
            QueryNoteToItemAdapter(requireContext(), it).let { handle ->
                handle.onCopyToSelected = {
                    if (isResumed && it.course != null) {
                        // The parent fragment wins over the activity; if neither implements
                        // OnSelectListener the click is dropped, and rows with no course never get
                        // here.
                        val selectListener =
                                parentFragment as? OnSelectListener
                                ?: activity as? OnSelectListener
                        selectListener?.onCopyNoteToSelected(it.course.id)
                    }
                }
                adapter = handle
            }
        }

        // The isResumed guard ignores clicks while the page is in a transition; the list passed in
        // holds every loaded course, not the clicked row.
        adapter?.onOtherTeacherSubjectsClicked = {
            if (isResumed) {
                val listPageContent =
                        QueryCopyNoteToNotOwnCoursePageContentFragment.newInstance(it as ArrayList<Course>)
                val header = NotOwnCourseListPageHeaderFragment()
                pageHostFragment?.goToNextPage(header, listPageContent)
            }
        }

        adapter?.onArchivedCoursesClicked = {
            if (isResumed) {
                // Shown in the child fragment manager; when the archived years load, this page
                // receives them in onArchivedYearsLoadSucceeded.
                val dialog = ArchivedYearsLoadingDialogFragment()
                dialog.show(childFragmentManager, null)
            }
        }

        adapter?.onMyNoteClicked = {
            if (isResumed) {
                val selectListener =
                        parentFragment as? OnSelectListener
                        ?: activity as? OnSelectListener
                // 0 marks the my-notes choice rather than a course id.
                selectListener?.onCopyNoteToSelected(0)
            }
        }

        recyclerView?.adapter = adapter

        return fragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Pull-to-refresh always starts a fresh load, clearing any earlier error bar first.
        swipeRefreshLayout?.setOnRefreshListener the@{
            val slideUpTextBar = this.slideUpTextBar
            slideUpTextBar?.dismiss()

            source?.notifyStartLoading()
            loaderManager.restartLoader<Result<Unit>>(0, Bundle.EMPTY, this)
        }

        val source = this.source
        // An invalidated source, which every onCreate with a context produces, forces a fresh
        // fetch instead of reusing the loader.
        if (source != null && source.isInvalidated()) {
            slideUpTextBar?.dismiss()

            this.source?.notifyStartLoading()
            loaderManager.restartLoader<Result<Unit>>(0, Bundle.EMPTY, this)
        } else if (this.source?.getSize() ?: 0 <= 0 || this.source?.isLoading() ?: false) {
            this.source?.notifyStartLoading()
            // initLoader reuses an existing loader with id 0, so a load that was still running
            // keeps going instead of starting over.
            loaderManager.initLoader<Result<Unit>>(0, Bundle.EMPTY, this)
        }
    }

    override fun onStart() {
        super.onStart()

        isStarted = true
        // Progress batches reach onLoaderProgress only while attached; onStop detaches, so an
        // update cannot arrive after the fragment stops.
        attachProgressCallback(loaderManager, 0, this)
        // Registration here is paired with the unregister in onStop.
        getDrateNixApp(this)?.busRegister(this)
    }

    override fun onStop() {
        super.onStop()

        isStarted = false
        detachProgressCallback(loaderManager, 0, this)
        getDrateNixApp(this)?.busUnregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The decoration belongs to the fragment and outlives the view, so it is removed here and
        // added again in the next onCreateView.
        itemDecoration?.let { recyclerView?.removeItemDecoration(it) }

        recyclerView?.adapter = null
        recyclerView?.layoutManager = null

        swipeRefreshLayout = null
        slideUpTextBar = null
    }

    /**
     * The loader lists courses through the user session, and each batch reported by reportProgress
     * arrives in onLoaderProgress; with no session the load fails with SignedOutException, which
     * onLoadFinished shows as a message.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<Unit>> {
        return createProgressPromiseLoader(context, this, isStarted) {
            loader ->
            getDrateNixApp(loader.context).userSession?.promiseListCourses {
                loader.reportProgress(it)
            } ?: promiseFail(SignedOutException())
        }
    }

    override fun onLoadFinished(loader: Loader<Result<Unit>>, data: Result<Unit>?) {
        // The result is handled on the UI thread later, not inside the loader callback. It is
        // dropped if the fragment has been removed or the load was canceled.
        postOnUi {
            // A null result or null cancel token also drops the result, because null == false is
            // false.
            if (isAdded && data?.cancelToken?.isCanceled == false) {
                val error = data.exception
                // Both branches end the loading state and stop the spinner; the courses already
                // arrived through progress, so success only clears any error bar.
                if (error != null) {
                    source?.notifyLoadFinished()
                    swipeRefreshLayout?.isRefreshing = false

                    LoiLog.e("Failed to list courses.", error)
                    slideUpTextBar?.show(errorToMessage(context, error))
                } else {
                    val value = data.value

                    source?.notifyLoadFinished()
                    swipeRefreshLayout?.isRefreshing = false

                    slideUpTextBar?.dismiss()
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Result<Unit>>) {
    }

    /**
     * reset clears the course list before rebuilding it, so each batch replaces the list rather
     * than appending; the whole adapter is then refreshed.
     */
    override fun onLoaderProgress(id: Int, progress: List<Course>) {
        source?.reset(progress)
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        LoiLog.d("$transit, $enter, $nextAnim")

        // On open, this page slides in from the right while the leaving page fades out to the
        // left; close plays the reverse.
        return if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
            } else {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
            } else {
                // Runs when this page leaves during a close, before its slide-out animation is
                // returned.
                pageHostFragment?.adjustPageContentOrder()

                AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
            }
        } else if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
            AnimationUtils.loadAnimation(context, R.anim.stable_short)
        } else {
            super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * Pushes a header and a content page built from the loaded archived courses.
     */
    override fun onArchivedYearsLoadSucceeded(archivedCourses: ArrayList<ArchivedCourses>) {
        val newHeader = ArchivedYearsListPageHeaderFragment()
        val newContent = QueryCopyNoteToArchivedYearPageContentFragment.newInstance(archivedCourses)
        pageHostFragment?.goToNextPage(newHeader, newContent)
    }

    /**
     * Position p is a course row while p < number of courses; later positions are menu rows in
     * menu order.
     */
    private class QueryNoteToItemAdapter(
            val context: Context,
            val source: QueryCopyNoteToViewSource) : RecyclerView.Adapter<QueryCopyNoteToItemViewHolder>() {
        companion object {
            const val VIEW_TYPE_CELL = 0

            /**
             * Offset added to course ids so course row ids stay apart from the negative ids of
             * menu rows.
             */
            const val MAX_STATIC_ITEM_COUNT = 1L
        }

        private val inflater: LayoutInflater

        var onOtherTeacherSubjectsClicked: ((List<Course>) -> Unit)? = null
        var onArchivedCoursesClicked: ((CourseListItem) -> Unit)? = null
        var onCopyToSelected: ((CourseListItem) -> Unit)? = null
        var onMyNoteClicked: ((CourseListItem) -> Unit)? = null

        init {
            // Stable ids require each row to keep one unique id: course rows get id + 1 and menu
            // rows get negative ids.
            this.setHasStableIds(true)
            inflater = LayoutInflater.from(context)
        }

        private fun isArchivedCoursesRow(position: Int): Boolean {
            return source.isArchivedCoursesIndex(position)
        }

        private fun isOtherTeacherSubjectsRow(position: Int): Boolean {
            return source.isOtherTeacherSubjectsIndex(position)
        }

        private fun isMyNotesRow(position: Int): Boolean {
            return source.isMyNotesIndex(position)
        }

        override fun getItemCount(): Int {
            return source.getSize()
        }

        override fun getItemId(position: Int): Long {
            // Rows without a course, the menu rows, fall through to specialRowItemId.
            val courseId = source.getItemAt(position)?.course?.id ?: return specialRowItemId(position)
            return courseIdToItemId(courseId)
        }

        /**
         * Example for a teacher with 4 courses: position 4 is other teachers' subjects (-4), 5 is
         * past subjects (-3) and 6 is my notes (-2); a row matching none, say position 7, gets -5
         * - 7 = -12.
         */
        private fun specialRowItemId(position: Int): Long {
            return when {
                isMyNotesRow(position) -> -2L
                isArchivedCoursesRow(position) -> -3L
                isOtherTeacherSubjectsRow(position) -> -4L
                else -> -5L - position
            }
        }

        /**
         * Course rows and menu rows share one layout; they differ only in the holder's cellType.
         */
        override fun getItemViewType(position: Int): Int {
            return VIEW_TYPE_CELL
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueryCopyNoteToItemViewHolder {
            val cell =
                    inflater.inflate(R.layout.layout_simple_list_cell, parent, false) as SimpleListCell
            return QueryCopyNoteToItemViewHolder(context, cell)
        }

        override fun onBindViewHolder(holder: QueryCopyNoteToItemViewHolder, position: Int) {
            source.getItemAt(position)?.let { item ->
                holder.item = item
                // True only for the final position, itemCount - 1.
                holder.isLastItem = itemCount - 1 <= position
                // Section starts, the first course of each group and the flagged menu rows, get
                // the extra offset.
                holder.hasOffset = item.isSectionFirst

                if (isMyNotesRow(position)) {
                    holder.cellType = QueryCopyNoteToItemViewHolder.CellType.COURSE
                    holder.cellView.setOnClickListener {
                        if (ClickBacklash.accept ()) {
                            onMyNoteClicked?.invoke(item)
                        }
                    }
                    holder.updateCellView()
                } else if (isOtherTeacherSubjectsRow(position)) {
                    holder.cellType = QueryCopyNoteToItemViewHolder.CellType.MENU
                    holder.cellView.setOnClickListener {
                        if (ClickBacklash.accept())
                            // Passes every loaded course, not the clicked menu item.
                            onOtherTeacherSubjectsClicked?.invoke(source.getCourses())
                    }
                    holder.updateCellView()
                } else if (isArchivedCoursesRow(position)) {
                    holder.cellType = QueryCopyNoteToItemViewHolder.CellType.MENU
                    holder.cellView.setOnClickListener {
                        if (ClickBacklash.accept())
                            onArchivedCoursesClicked?.invoke(item)
                    }
                    holder.updateCellView()
                } else {
                    holder.cellType = QueryCopyNoteToItemViewHolder.CellType.COURSE
                    holder.cellView.setOnClickListener {
                        if (ClickBacklash.accept())
                            onCopyToSelected?.invoke(item)
                    }
                    holder.updateCellView()
                }
            }
        }

        /**
         * Shifts course ids by MAX_STATIC_ITEM_COUNT, so course id 5 becomes 6. Menu rows have no
         * course and get negative ids instead.
         */
        private fun courseIdToItemId(courseId: Long): Long {
            return courseId + MAX_STATIC_ITEM_COUNT
        }

    }

    private class QueryCopyNoteToViewSource(
            private var invalidated: Boolean = false,
            private var loading: Boolean = false) : Parcelable {
        /**
         * Inner class, so it holds its source; the rows are fixed once at construction from the
         * user's role.
         */
        inner class CourseMenu(val context: Context) {
            private val menu: ArrayList<CourseListItem>
            var listItemOtherTeacherSubjects: CourseListItem? = null
            var listItemArchivedCourses: CourseListItem? = null
            var listItemMyNotes: CourseListItem? = null

            init {
                menu = ArrayList()
                menu.clear()
                // With no session or no user, the student menu is built.
                val user = getDrateNixApp(context).userSession?.signedInUser?.user
                if (user != null && user.isTeacher) {
                    initializeTeacherMenu()
                } else {
                    initializeStudentMenu()
                }
            }

            private fun initializeTeacherMenu() {
                val nameOtherTeacherSubjects = context.getString(R.string.other_teacher_subjects)
                // Teacher order is other teachers' subjects (new section), past subjects (same
                // section), then my notes (new section).
                listItemOtherTeacherSubjects = CourseListItem(course = null, isSectionFirst = true, displayText = nameOtherTeacherSubjects)
                menu.add(listItemOtherTeacherSubjects!!)

                val nameArchivedCourses = context.getString(R.string.past_subjects)
                listItemArchivedCourses = CourseListItem(course = null, isSectionFirst = false, displayText = nameArchivedCourses)
                menu.add(listItemArchivedCourses!!)

                val nameMyNotes = context.getString(R.string.my_notes)
                listItemMyNotes = CourseListItem(course = null, isSectionFirst = true, displayText = nameMyNotes)
                menu.add(listItemMyNotes!!)
            }

            private fun initializeStudentMenu() {
                val nameArchivedCourses = context.getString(R.string.past_subjects)
                listItemArchivedCourses = CourseListItem(course = null, isSectionFirst = true, displayText = nameArchivedCourses)
                menu.add(listItemArchivedCourses!!)

                val nameMyNotes = context.getString(R.string.my_notes)
                listItemMyNotes = CourseListItem(course = null, isSectionFirst = true, displayText = nameMyNotes)
                menu.add(listItemMyNotes!!)
            }

            fun getCount(): Int {
                return menu.size
            }

            /**
             * Reads the session again on each call, so it follows the current role rather than the
             * role the menu was built with.
             */
            fun isOtherTeacherSubjectsEnable(): Boolean {
                return getDrateNixApp(context).userSession?.signedInUser?.user?.isTeacher ?: false
            }

            /**
             * Returns -1 when the item is absent, as in the student menu where it stays null.
             */
            fun getOtherTeacherSubjectsIndex(): Int {
                return menu.indexOf(listItemOtherTeacherSubjects)
            }

            fun getArchivedCoursesIndex(): Int {
                return menu.indexOf(listItemArchivedCourses)
            }

            fun getMyNotesIndex(): Int {
                return menu.indexOf(listItemMyNotes)
            }

            /**
             * Throws for an index outside the menu; getItemAt passes itemIndex - courses.size.
             */
            fun getMenuItem(index: Int): CourseListItem {
                return menu[index]
            }
        }

        /**
         * Null until initCourseMenu; getSize then counts courses only.
         */
        var menu: CourseMenu? = null

        private val courses: ArrayList<CourseListItem>

        init {
            this.courses = ArrayList()
        }

        fun initCourseMenu(context: Context) {
            menu = CourseMenu(context)
            invalidate()
        }

        fun isInvalidated(): Boolean {
            return invalidated
        }

        fun invalidate() {
            invalidated = true
        }

        fun isLoading(): Boolean {
            return loading
        }

        /**
         * Example: 5 courses with the teacher menu give 5 + 3 = 8 rows.
         */
        fun getSize(): Int {
            return courses.size + (menu?.getCount() ?: 0)
        }

        /**
         * A position past the courses with no menu returns null, and onBindViewHolder then leaves
         * the holder unbound.
         */
        fun getItemAt(itemIndex: Int): CourseListItem? {
            return if (itemIndex < courses.size) {
                courses[itemIndex]
            } else {
                val index = itemIndex - courses.size
                menu?.getMenuItem(index)
            }
        }

        fun isArchivedCoursesIndex(itemIndex: Int): Boolean {
            // With no menu the index defaults to 0, but no row exists at that position because
            // getSize then counts courses only.
            val index = menu?.getArchivedCoursesIndex() ?: 0
            return itemIndex == courses.size + index
        }

        fun isOtherTeacherSubjectsIndex(itemIndex: Int): Boolean {
            val menu = menu
            // Without this guard a student, whose menu index is -1, would have the last course row
            // taken as the other-teachers row.
            if (menu == null || !menu.isOtherTeacherSubjectsEnable())
                return false

            val index = menu.getOtherTeacherSubjectsIndex()
            return itemIndex == courses.size + index
        }

        fun isMyNotesIndex(itemIndex: Int): Boolean {
            val index = menu?.getMyNotesIndex() ?: 0
            return itemIndex == courses.size + index
        }

        /**
         * Groups courses by userGroupId, orders groups by name and courses by subject name, and
         * marks each group's first course as a section start. Example: group 7 named Beta with
         * Math and Art, group 3 named Alpha with Science gives Science (first), Art (first), Math.
         */
        fun reset(list: List<Course>) {
            courses.clear()

            val coursesByCategory = list.groupBy { it.userGroupId }
                    .map {
                        // The group takes the userGroupName of its first course; groups with equal
                        // names keep their grouping order because sortedBy is stable.
                        val teacherName = it.value.first().userGroupName
                        val sortedCourses = it.value.sortedBy { it.subjectName }
                        teacherName to sortedCourses
                    }
                    .sortedBy { (teacherName, _) -> teacherName }

            for ((_, coursesOfTeacher) in coursesByCategory) {
                coursesOfTeacher.forEachIndexed { index, course ->
                    val isSectionStart = index == 0
                    courses.add(CourseListItem(course = course, isSectionFirst = isSectionStart, displayText = course.subjectName))
                }
            }
        }

        /**
         * Clears invalidated, so a later onActivityCreated does not force another restart.
         */
        fun notifyStartLoading() {
            invalidated = false
            loading = true
        }

        fun notifyLoadFinished() {
            loading = false
        }

        /**
         * The cast relies on every course row coming from reset with a course.
         */
        fun getCourses(): List<Course> {
            return courses.map { it.course as Course }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Only the two flags are written; courses and menu are rebuilt after restore, by
         * initCourseMenu in onCreate and by the next load.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            if (dest != null) dest.writeBoolean(invalidated)
            if (dest != null) dest.writeBoolean(loading)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<QueryCopyNoteToViewSource> = object : Parcelable.Creator<QueryCopyNoteToViewSource> {
                override fun createFromParcel(source: Parcel?): QueryCopyNoteToViewSource? {
                    if (source == null)
                        return null

                    // Reads the flags back in the same order writeToParcel wrote them.
                    val invalidated = source.readBoolean()
                    val isLoading = source.readBoolean()

                    return QueryCopyNoteToViewSource(invalidated, isLoading)
                }

                override fun newArray(size: Int): Array<QueryCopyNoteToViewSource?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
