/*
 * Shows the courses the user does not own, loaded by a progress promise loader that reports course
 * lists as it goes and lets the user pick one as a copy target. Each progress report replaces the
 * contents of the list source and redraws the adapter. The finished result only clears the loading
 * state and the refresh spinner, or shows an error in the slide-up bar. The source is kept in
 * saved instance state, so onActivityCreated can choose to restart, reuse or skip loading. A
 * picked course's id goes to the parent fragment, or else the activity, through OnSelectListener.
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

import java.util.ArrayList

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.support.ProgressPromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.attachProgressCallback
import tv.dratenix.promise.support.kotlin.createProgressPromiseLoader
import tv.dratenix.promise.support.kotlin.detachProgressCallback
import tv.dratenix.support.LoiLog

class QueryCopyNoteToNotOwnCoursePageContentFragment : Fragment(), ProgressPromiseLoaderCallbacks<Unit, List<Course>> {
  companion object {
    private val SOURCE_TAG = createTag("source")
    internal val MY_COURSES_TAG = createTag("my_courses")

    /**
     * The user's own courses travel in the arguments because onCreateLoader reads them from there
     * and throws IllegalArgumentException when they are absent, so instances should be built
     * through this factory.
     */
    fun newInstance(myCourses: ArrayList<Course>) = QueryCopyNoteToNotOwnCoursePageContentFragment().apply {
      val args = Bundle()
      args.putParcelableArrayList(MY_COURSES_TAG, myCourses)
      arguments = args
    }
  }

  private var source: NotOwnCoursesListViewSource? = null
  private var adapter: QueryCopyNoteToNotOwnItemAdapter? = null
  private var decoration: QueryCopyNoteToItemDecoration? = null
  /**
   * True only between onStart and onStop; its value is passed to createProgressPromiseLoader when
   * a loader is created.
   */
  private var isStarted = false
  private var recyclerView: RecyclerView? = null
  private var slideUpTextBar: SlideUpTextBar? = null
  private var swipeRefreshLayout: SwipeRefreshLayout? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Restoring the source keeps the list and its loading and invalidated flags across recreation;
    // without saved state an empty source is used.
    source = savedInstanceState?.getParcelable<NotOwnCoursesListViewSource>(SOURCE_TAG) ?: NotOwnCoursesListViewSource()
    context?.let {
      decoration = QueryCopyNoteToItemDecoration(it)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putParcelable(SOURCE_TAG, source)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_course_list_page_content, container, false)
    slideUpTextBar = view.findViewById<View>(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar
    swipeRefreshLayout = view.findViewById<View>(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout
    source?.let {
      adapter = QueryCopyNoteToNotOwnItemAdapter(requireContext(), it).apply {
        setOnCopyToSelected { course ->
          if (course != null) {
            // The parent fragment wins over the activity; if neither implements the listener, or
            // the course is null, the selection is dropped.
            var listener = parentFragment as? OnSelectListener
            if (listener == null) {
              listener = activity as? OnSelectListener
            }
            listener?.onNotOwnCourseSelected(course.id)
          }
        }
      }
    }
    recyclerView = view.findViewById<View>(R.id.course_list_page_content_recycler_view) as? RecyclerView
    recyclerView?.layoutManager = LinearLayoutManager(context)
    decoration?.let {
      recyclerView?.addItemDecoration(it)
    }
    recyclerView?.adapter = adapter
    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    swipeRefreshLayout?.setOnRefreshListener {
      slideUpTextBar?.dismiss()
      source?.notifyStartLoading()
      // Pull-to-refresh uses restartLoader, so any earlier loader with id 0 is replaced and the
      // query runs again with the same arguments.
      loaderManager.restartLoader(0, arguments, this)
    }
    // Invalidated data forces a fresh query. A non-empty list that is not loading is kept as it
    // is. In every other case, such as an empty list or one still loading after rotation,
    // initLoader reuses a running loader with id 0 if there is one instead of starting over.
    if (source?.isInvalidated ?: false) {
      slideUpTextBar?.dismiss()
      source?.notifyStartLoading()
      loaderManager.restartLoader(0, arguments, this)
    } else if (((source?.size ?: 0) > 0) && !(source?.isLoading ?: false)) {
      // Already loaded; nothing to do.
    } else {
      source?.notifyStartLoading()
      loaderManager.initLoader(0, arguments, this)
    }
  }

  override fun onStart() {
    super.onStart()
    isStarted = true
    // Progress reaches this fragment only while it is started; onStop detaches the callback again.
    loaderManager.attachProgressCallback(0, this)
  }

  override fun onStop() {
    super.onStop()
    isStarted = false
    loaderManager.detachProgressCallback(0, this)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The decoration is created once in onCreate and added again in each onCreateView, so it must
    // be removed here or a recreated view would carry it twice.
    recyclerView?.let {
      decoration?.let { decoration ->
        it.removeItemDecoration(decoration)
      }
    }
    recyclerView?.adapter = null
    recyclerView?.layoutManager = null
    recyclerView = null
    swipeRefreshLayout = null
    slideUpTextBar = null
  }

  override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
    LoiLog.d("$transit, $enter, $nextAnim")
    // Opening slides the new page in from the right and shifts the old one out left; closing does
    // the reverse.
    if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
      if (enter) {
        return AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
      } else {
        return AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
      }
    } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      if (enter) {
        return AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
      } else {
        return AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
      }
    } else if (transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0) {
      return AnimationUtils.loadAnimation(context, R.anim.stable_short)
    }
    return super.onCreateAnimation(transit, enter, nextAnim)
  }

  override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<Unit>> {
    return createProgressPromiseLoader(context, this, isStarted) { loader ->
      val app = loader.context.getDrateNixApp()
      // Loading fails with SignedOutException when there is no user session.
      val userSession = app.userSession ?: throw SignedOutException()
      val myCourses = args?.getParcelableArrayList<Course>(MY_COURSES_TAG) ?: throw IllegalArgumentException()
      userSession.promiseListNotOwnCourses(myCourses) { progress ->
        loader.reportProgress(progress)
      }
    }
  }

  override fun onLoadFinished(loader: Loader<Result<Unit>>, data: Result<Unit>?) {
    // Work runs through postOnUi; a null or canceled result is ignored, so it does not clear the
    // state of a newer load.
    postOnUi {
      if (data == null || data.cancelToken.isCanceled) {
        return@postOnUi
      }
      val exception = data.exception
      if (exception != null) {
        // Both branches end loading and stop the spinner; they differ only in showing or
        // dismissing the error message.
        source?.notifyLoadFinished()
        swipeRefreshLayout?.isRefreshing = false
        slideUpTextBar?.show(errorToMessage(context, exception))
      } else {
        source?.notifyLoadFinished()
        swipeRefreshLayout?.isRefreshing = false
        slideUpTextBar?.dismiss()
      }
    }
  }

  override fun onLoaderReset(loader: Loader<Result<Unit>>) {
  }

  /**
   * reset replaces rather than appends, so each report is taken as the whole list so far; e.g.
   * reports of 3 and then 5 courses leave 5 rows, not 8.
   */
  override fun onLoaderProgress(id: Int, progress: List<Course>) {
    source?.reset(progress)
    adapter?.notifyDataSetChanged()
  }

  /**
   * Implemented by the parent fragment or the host activity to receive the id of the chosen
   * course.
   */
  interface OnSelectListener {
    fun onNotOwnCourseSelected(courseId: Long)
  }
}
