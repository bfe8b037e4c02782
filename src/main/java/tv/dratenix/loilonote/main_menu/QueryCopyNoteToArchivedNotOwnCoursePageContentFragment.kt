/*
 * Shows a pull-to-refresh list of archived courses the user does not own, as one page of the
 * copy-note flow, and reports the chosen course id to a parent fragment or the activity. The first
 * list comes from the creation arguments and is held in a parcelable source that survives state
 * saves. Loader 0 refetches the list through the user session, using the archived courses stored
 * under MY_COURSES_TAG. The loader restarts on a swipe or when the source is invalidated, and
 * otherwise reuses a cached result. Results are handled on the UI thread: they either replace the
 * source and refresh the adapter or show an error in the slide-up bar, and view references are
 * dropped in onDestroyView while the source stays.
 */
package tv.dratenix.loilonote.main_menu

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.Loader
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import java.util.ArrayList

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader
import tv.dratenix.support.LoiLog

class QueryCopyNoteToArchivedNotOwnCoursePageContentFragment : Fragment(), PromiseLoaderCallbacks<ArrayList<Course>> {
    interface OnSelectListener {
        fun onArchivedNotOwnCourseSelected(courseId: Long)
    }

    private var source: NotOwnCoursesListViewSource? = null
    private var adapter: QueryCopyNoteToNotOwnItemAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var decoration: QueryCopyNoteToItemDecoration? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var slideUpTextBar: SlideUpTextBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved source wins over the arguments, so after recreation the last loaded list is
        // shown rather than the first one.
        var source: NotOwnCoursesListViewSource? = savedInstanceState?.getParcelable(SOURCE_TAG)

        if (source == null) {
            source = NotOwnCoursesListViewSource()

            // Without initial courses the fragment keeps no source.
            val courses = arguments?.getParcelableArrayList<Course>(NOT_OWN_COURSES_TAG) ?: return
            source.reset(courses)

            // Only the archived courses then stay in the arguments bundle, which is the same
            // bundle handed to the loader.
            arguments?.remove(NOT_OWN_COURSES_TAG)
        }
        this.source = source

        // The decoration exists only if a context is attached here; otherwise onCreateView adds
        // none.
        context?.let { context ->
            decoration = QueryCopyNoteToItemDecoration(context)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(SOURCE_TAG, source)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_course_list_page_content, container, false)

        slideUpTextBar = root.findViewById<View>(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar
        swipeRefreshLayout = root.findViewById<View>(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout

        // With no source there is no adapter, and the recycler view is left empty.
        source?.let { source ->
            adapter = QueryCopyNoteToNotOwnItemAdapter(requireContext(), source).apply {
                setOnCopyToSelected { course ->
                    if (course != null) {
                        (parentFragment as? OnSelectListener
                                ?: activity as? OnSelectListener)
                                ?.onArchivedNotOwnCourseSelected(course.id)
                    }
                }
            }
        }

        recyclerView = root.findViewById<View>(R.id.course_list_page_content_recycler_view) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context)
        decoration?.let { decoration ->
            recyclerView?.addItemDecoration(decoration)
        }
        recyclerView?.adapter = adapter

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A swipe clears any shown error, marks the source as loading and restarts the loader, so
        // a fresh fetch replaces the cached result.
        swipeRefreshLayout?.setOnRefreshListener {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this@QueryCopyNoteToArchivedNotOwnCoursePageContentFragment)
        }

        if (source?.isInvalidated == true) {
            slideUpTextBar?.dismiss()
            source?.notifyStartLoading()
            loaderManager.restartLoader(0, arguments, this)
        }
        else {
            // initLoader delivers an existing loader's result if there is one, so no new fetch is
            // made.
            loaderManager.initLoader(0, arguments, this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only view-bound objects are released; source and decoration are kept for the next
        // onCreateView.
        decoration?.let { decoration ->
            recyclerView?.removeItemDecoration(decoration)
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

        // A transit of 4097 slides in from the right when entering and fades left when leaving,
        // and 8194 does the mirror of that. An exit with transit and nextAnim both 0 uses
        // stable_short, and every other case falls back to the default.
        return when {
            transit == 4097 -> {
                when (enter) {
                    true -> {
                        AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                    }
                    false -> {
                        AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
                    }
                }
            }
            transit == 8194 -> {
                when (enter) {
                    true -> {
                        AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
                    }
                    false -> {
                        AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
                    }
                }
            }
            transit == 0 && !enter && nextAnim == 0 -> {
                AnimationUtils.loadAnimation(context, R.anim.stable_short)
            }
            else -> {
                return super.onCreateAnimation(transit, enter, nextAnim)
            }
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<ArrayList<Course>>> {
        return context
                .createPromiseLoader<ArrayList<Course>>({
                    // Having no signed-in session or no archived courses in args makes the load
                    // throw instead of fetching.
                    val userSession = it.context
                            .getDrateNixApp()
                            .userSession ?: throw SignedOutException()

                    val myCourses = args?.getParcelable<ArchivedCourses>(MY_COURSES_TAG)
                            ?: throw IllegalArgumentException()

                    // The fetch is scoped to the year of the user's archived courses, with their
                    // course list passed along.
                    userSession.promiseGetArchivedNotOwnCoursesOfYear(myCourses.year, myCourses.courses)
                })
    }

    override fun onLoadFinished(loader: Loader<Result<ArrayList<Course>>>, data: Result<ArrayList<Course>>?) {
        // Work is posted to the UI thread, and null or cancelled results are dropped without
        // touching the list.
        postOnUi {
            data ?: return@postOnUi
            if (data.cancelToken.isCanceled) return@postOnUi

            val exception = data.exception
            if (exception != null) {
                // On both paths the loading state and the spinner are ended first; on failure the
                // old list stays visible under the message.
                source?.notifyLoadFinished()
                swipeRefreshLayout?.isRefreshing = false
                slideUpTextBar?.show(context.errorToMessage(exception))
            } else {
                val value = data.value
                source?.notifyLoadFinished()
                swipeRefreshLayout?.isRefreshing = false
                // The source is reset before notifyDataSetChanged so that the adapter reads the
                // new courses.
                source?.reset(value)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Result<ArrayList<Course>>>) {
    }

    companion object {
        private val SOURCE_TAG = Companion.createTag("source")
        internal val MY_COURSES_TAG = Companion.createTag("my_courses")
        private val NOT_OWN_COURSES_TAG = Companion.createTag("not_own_courses")

        /**
         * The archived courses feed the loader, and the not-owned list is the first content, read
         * once in onCreate.
         */
        fun newInstance(myCourses: ArchivedCourses, notOwnCourses: ArrayList<Course>):
                QueryCopyNoteToArchivedNotOwnCoursePageContentFragment {
            return QueryCopyNoteToArchivedNotOwnCoursePageContentFragment()
                    .apply {
                        arguments = Bundle().apply {
                            putParcelable(MY_COURSES_TAG, myCourses)
                            putParcelableArrayList(NOT_OWN_COURSES_TAG, notOwnCourses)
                        }
                    }
        }
    }
}
