/*
 * Shows the courses the user does not own, which a progress-reporting promise loader fetches and a
 * parcelable view source holds for the adapter to read. onActivityCreated decides from the
 * source's state whether to restart the loader, keep what is shown, or start or reconnect to it,
 * and swipe-to-refresh always restarts it. Each progress update replaces the source's contents and
 * refreshes the adapter. The final result only ends the loading state and shows or hides an error
 * bar. Picking a course pushes a note list header and content page pair onto the parent page host.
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
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.promise.Result
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.support.ProgressPromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.attachProgressCallback
import tv.dratenix.promise.support.kotlin.createProgressPromiseLoader
import tv.dratenix.promise.support.kotlin.detachProgressCallback
import tv.dratenix.support.LoiLog

class NotOwnCourseListPageContentFragment : Fragment(), ProgressPromiseLoaderCallbacks<Unit, List<Course>> {

    companion object {
        private val SOURCE_TAG = createTag(this, "source")
        internal val MY_COURSES_TAG = createTag(this, "my_courses")

        /**
         * The caller's courses travel in the arguments under MY_COURSES_TAG, and onCreateLoader
         * throws IllegalArgumentException when they are missing.
         */
        fun newInstance(myCourses: ArrayList<Course>): NotOwnCourseListPageContentFragment {
            val args = Bundle()
            args.putParcelableArrayList(MY_COURSES_TAG, myCourses)

            val fragment = NotOwnCourseListPageContentFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The source outlives views and is saved in onSaveInstanceState, while the view-bound fields
     * below are cleared in onDestroyView.
     */
    private var source: NotOwnCoursesListViewSource? = null
    private var decoration: CourseListItemDecoration? = null
    private var adapter: NotOwnCoursesListAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var slideUpTextBar: SlideUpTextBar? = null

    private fun getPageHostFragment(): PageHostFragment? = parentFragment as? PageHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored source brings back the courses already loaded and its loading and invalidated
        // flags, which onActivityCreated uses to avoid reloading.
        source = savedInstanceState?.getParcelable(SOURCE_TAG) ?: NotOwnCoursesListViewSource()
        decoration = CourseListItemDecoration(requireContext())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_course_list_page_content, container, false)

        slideUpTextBar = rootView.findViewById<View>(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar

        swipeRefreshLayout = rootView.findViewById<View>(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout

        val source = this.source
        if (source != null) {
            // The adapter reads items straight from the source, so onLoaderProgress only has to
            // reset the source and notify.
            adapter = NotOwnCoursesListAdapter(requireContext(), source)
        }

        // A null course is ignored, so no page change happens.
        adapter?.onOpenCourseSelected = { course: Course? ->
            if (course != null) {
                val headerFragment = NoteListPageHeaderFragment.newInstance(course)
                val contentFragment = NoteListPageContentFragment.newInstance(course)

                getPageHostFragment()?.goToNextPage(headerFragment, contentFragment)
            }
        }

        recyclerView = rootView.findViewById<View>(R.id.course_list_page_content_recycler_view) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context)
        decoration?.let { recyclerView?.addItemDecoration(it) }
        recyclerView?.adapter = adapter

        // Let the view handle generic motion (e.g. mouse wheel) itself and consume the event
        recyclerView?.setOnGenericMotionListener { view: View, event: MotionEvent ->
            view.onGenericMotionEvent(event)

            true
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Refreshing dismisses any earlier error, marks the source as loading and restarts loader
        // 0, so a new promise runs instead of the cached result being redelivered.
        swipeRefreshLayout?.setOnRefreshListener {
            slideUpTextBar?.dismiss()

            source?.notifyStartLoading()

            loaderManager.restartLoader(0, arguments, this)
        }

        val source = this.source
        // Elvis binds tighter than the comparison, so the second case reads (size or 0) > 0. For
        // example, a restored source with 5 courses that is not loading keeps its data as is,
        // while an empty source or one that was mid-load goes to initLoader, which reuses a
        // surviving loader 0 if there is one.
        when {
            source != null && source.isInvalidated -> {
                slideUpTextBar?.dismiss()

                source.notifyStartLoading()

                // This restart passes the arguments so the new loader's promise finds the course
                // list under MY_COURSES_TAG.
                loaderManager.restartLoader(0, arguments, this)
            }
            source?.size ?: 0 > 0 && !(source?.isLoading ?: false) -> {}
            else -> {
                source?.notifyStartLoading()

                loaderManager.initLoader(0, arguments, this)
            }
        }
    }

    /**
     * The current started state is handed to createProgressPromiseLoader when a loader is built.
     */
    private var isStarted = false

    override fun onStart() {
        super.onStart()
        isStarted = true

        // Progress callbacks are attached only while started, under the same loader id 0 used by
        // initLoader and restartLoader.
        attachProgressCallback(loaderManager, 0, this)
    }

    override fun onStop() {
        super.onStop()
        isStarted = false

        detachProgressCallback(loaderManager, 0, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The adapter, decoration and layout manager are detached before the references are
        // dropped, while the source is kept for the next view.
        recyclerView?.adapter = null
        decoration?.let { recyclerView?.removeItemDecoration(it) }
        recyclerView?.layoutManager = null
        recyclerView = null

        adapter = null

        swipeRefreshLayout = null

        slideUpTextBar = null
    }

    /**
     * Opening slides the new page in from the right and fades the old one out to the left, and
     * closing does the reverse. An exit with TRANSIT_NONE and no animation resource gets
     * stable_short instead of the default.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        LoiLog.d("$transit, $enter, $nextAnim")
        when (transit) {
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN ->
                return if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
                }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ->
                return if (enter) {
                    AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
                } else {
                    AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
                }
            FragmentTransaction.TRANSIT_NONE ->
                if (!enter && nextAnim == 0) {
                    return AnimationUtils.loadAnimation(context, R.anim.stable_short)
                }
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    /**
     * The promise needs the course list from args and a signed-in session, otherwise it throws
     * SignedOutException. Every partial result is forwarded through reportProgress, so the list
     * reaches the UI through onLoaderProgress rather than through the Unit result.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<Unit>> =
            createProgressPromiseLoader(context, this, isStarted, promise = { loader ->
                val myCourses = args?.getParcelableArrayList<Course>(MY_COURSES_TAG) ?: throw IllegalArgumentException()

                val userSession = loader.context.getDrateNixApp().userSession ?: throw SignedOutException()
                userSession.promiseListNotOwnCourses(myCourses, onProgress = { progress: Transfer<List<Course>> ->
                    loader.reportProgress(progress)
                })
            })

    /**
     * This runs on the UI thread. A canceled result is skipped completely, leaving the loading
     * flag and the refresh spinner as they were. Both other branches end the loading state and
     * stop the spinner, and an error additionally shows its message in the slide-up bar.
     */
    override fun onLoadFinished(loader: Loader<Result<Unit>>, data: Result<Unit>?) = postOnUi {
        data?.takeIf { !it.cancelToken.isCanceled }?.let { result: Result<Unit> ->
            val exception = result.exception
            if (exception != null) {
                source?.notifyLoadFinished()

                swipeRefreshLayout?.isRefreshing = false

                slideUpTextBar?.show(errorToMessage(context, exception))
            } else {
                val value: Unit? = result.value

                source?.notifyLoadFinished()

                swipeRefreshLayout?.isRefreshing = false

                slideUpTextBar?.dismiss()
            }
        }
    }

    override fun onLoaderProgress(id: Int, progress: List<Course>) {
        // Each progress report replaces the whole list instead of appending to it, so reports of 3
        // and then 7 courses leave 7 shown.
        source?.reset(progress)
        adapter?.notifyDataSetChanged()
    }

    override fun onLoaderReset(loader: Loader<Result<Unit>>) {}
}
