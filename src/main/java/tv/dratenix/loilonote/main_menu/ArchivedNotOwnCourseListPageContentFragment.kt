/*
 * Shows, as a page inside a parent PageHostFragment, the archived courses of one year that are not
 * among the user's own, and opens a tapped course's note list as the next page. The list lives in
 * a NotOwnCoursesListViewSource that is built in onCreate, kept in the saved state and read by the
 * adapter. Loader 0 fetches the courses for the year of the ArchivedCourses argument, leaving out
 * its own courses, and its results are applied on the UI thread.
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
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader
import tv.dratenix.support.LoiLog

/**
 * 他の先生の古い学年の科目の一覧のページ本体
 */
class ArchivedNotOwnCourseListPageContentFragment: Fragment(), PromiseLoaderCallbacks<ArrayList<Course>> {

    /**
     * Read from the arguments in onCreate; its year and courses set the loader's request, and
     * without it the loader fails with a NullPointerException.
     */
    private var myCourses: ArchivedCourses? = null

    /**
     * Created in onCreate and saved in onSaveInstanceState, so it outlives the view and is shared
     * by every adapter built in onCreateView.
     */
    private var source: NotOwnCoursesListViewSource? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: NotOwnCoursesListAdapter? = null
    private var decoration: CourseListItemDecoration? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var slideUpTextBar: SlideUpTextBar? = null

    /**
     * Held only in this field, not in the arguments Bundle, so it seeds the source only when there
     * is no saved source.
     */
    private var initialNotOwnCourses: ArrayList<Course>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        myCourses = arguments?.getParcelable(MY_COURSES_TAG)
        val savedSource = savedInstanceState?.getParcelable<NotOwnCoursesListViewSource>(SOURCE_TAG)
        // A restored source wins over the initial list; with neither, the list starts empty until
        // the loader delivers.
        this.source = savedSource ?: NotOwnCoursesListViewSource().apply {
            reset(initialNotOwnCourses ?: ArrayList())
        }

        decoration = CourseListItemDecoration(requireContext())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_course_list_page_content, container, false)
        slideUpTextBar = view.findViewById<View>(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar
        swipeRefreshLayout = view.findViewById<View>(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout

        // The adapter is built only when both context and source exist; otherwise it stays null
        // and the null-safe calls below skip it.
        let view@{
            val context = this.context ?: return@view
            val source = this.source ?: return@view
            adapter = NotOwnCoursesListAdapter(context, source)
        }
        // A null course is ignored; otherwise the note list header and content for that course are
        // pushed as the next page of the parent host, if the parent is one.
        adapter?.onOpenCourseSelected = setOnOpenCourseSelected@{ course ->
            val selectedCourse = course ?: return@setOnOpenCourseSelected
            val header = NoteListPageHeaderFragment.newInstance(
                course = selectedCourse
            )
            val content = NoteListPageContentFragment.newInstance(
                course = selectedCourse
            )
            pageHostFragment?.goToNextPage(header, content)
        }

        recyclerView = view.findViewById<View>(R.id.course_list_page_content_recycler_view) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(this.context)
        decoration?.let {
            recyclerView?.addItemDecoration(it)
        }
        recyclerView?.adapter = adapter

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Refresh clears any error bar, marks the source as loading and restarts the loader, so a
        // fresh request runs instead of reusing the cached result.
        swipeRefreshLayout?.setOnRefreshListener {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, Bundle.EMPTY, this)
        }
        // An invalidated source forces a new load; otherwise initLoader reuses loader 0 if it
        // exists and delivers its last result again, for example after the view is recreated.
        if (source?.isInvalidated == true) {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, Bundle.EMPTY, this)
        } else {
            loaderManager.initLoader(0, Bundle.EMPTY, this)
        }
    }

    /**
     * The source and decoration outlive the view, so the RecyclerView is detached from them here
     * and the next onCreateView reattaches them.
     */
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

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        LoiLog.d("$transit, $enter, $nextAnim")
        // Opening slides this page in from the right and fades the old one out to the left, and
        // closing reverses this. With no transition, an exiting fragment with no animation
        // resource gets stable_short, and every other case falls back to the default.
        when (transit) {
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                return if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
                }
            }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                return if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
                }
            }
            FragmentTransaction.TRANSIT_NONE -> {
                if (!enter && nextAnim == 0) {
                    return AnimationUtils.loadAnimation(context, R.anim.stable_short)
                }
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<ArrayList<Course>>> {
        return createPromiseLoader<ArrayList<Course>>(this.context) {
            // Without a user session the promise fails with SignedOutException, which
            // onLoadFinished turns into an error message.
            val userSession = it.context.drateNixApp.userSession ?: return@createPromiseLoader promiseFail(SignedOutException())
            val myCourses = this.myCourses ?: return@createPromiseLoader promiseFail(NullPointerException())
            userSession.promiseGetArchivedNotOwnCoursesOfYear(
                year = myCourses.year,
                ownCourses = myCourses.courses
            )
        }
    }

    override fun onLoadFinished(loader: Loader<Result<ArrayList<Course>>>, data: Result<ArrayList<Course>>?) {
        // A null or cancelled result is dropped without touching the loading state.
        postOnUi {
            val target = data ?: return@postOnUi
            if (target.cancelToken.isCanceled) return@postOnUi
            val exception = target.exception
            // On failure the loading state and the spinner are cleared, the current list is kept,
            // and the error is shown in the slide-up bar.
            if (exception != null) {
                source?.notifyLoadFinished()
                swipeRefreshLayout?.isRefreshing = false
                slideUpTextBar?.show(errorToMessage(this@ArchivedNotOwnCourseListPageContentFragment.context, exception))
                return@postOnUi
            }
            val otherCourses = target.value
            // Loading ends before the source is replaced, and the adapter is then told that the
            // whole data set changed.
            source?.notifyLoadFinished()
            swipeRefreshLayout?.isRefreshing = false
            source?.reset(otherCourses)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onLoaderReset(loader: Loader<Result<ArrayList<Course>>>) {
    }

    private val pageHostFragment: PageHostFragment?
        get() = parentFragment as? PageHostFragment

    companion object {

        private val SOURCE_TAG = createTag("source")
        private val MY_COURSES_TAG = createTag("my_courses")

        /**
         * インスタンス生成用の静的メソッド
         * @param myCourses 自分の古い科目の一覧
         * @param notOwnCourses 先生が担当する他の古い科目の一覧
         *
         * @return インスタンス
         */
        fun newInstance(myCourses: ArchivedCourses, notOwnCourses: ArrayList<Course>):
                ArchivedNotOwnCourseListPageContentFragment {
            // Only myCourses goes into the arguments; the not-own list is set directly on the
            // field and read in onCreate.
            val fragment = ArchivedNotOwnCourseListPageContentFragment()
            val args = Bundle()
            args.putParcelable(MY_COURSES_TAG, myCourses)
            fragment.arguments = args
            fragment.initialNotOwnCourses = notOwnCourses
            return fragment
        }
    }
}
