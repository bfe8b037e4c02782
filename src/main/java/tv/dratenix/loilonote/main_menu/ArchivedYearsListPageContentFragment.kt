/*
 * Shows the archived years as a list and, on a tap, opens that year's course list through the
 * parent PageHostFragment. The list data lives in an ArchivedYearListSource. It is filled from the
 * list given to newInstance or restored from saved state, and it is refreshed by a promise loader
 * that asks the user session for archived courses. Load results are handled on the UI thread: an
 * error shows in the slide-up text bar, and a success replaces the source contents and rebinds the
 * adapter. An inner item decoration adds the gap and divider above the first row, and it draws a
 * centered message when no row is visible.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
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
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader
import tv.dratenix.support.LoiLog

class ArchivedYearsListPageContentFragment : Fragment(), PromiseLoaderCallbacks<ArrayList<ArchivedCourses>> {
  /**
   * Set only by newInstance and not saved, so a fragment rebuilt by the system sees null here and
   * relies on the saved source.
   */
  private var initialArchivedCourses: List<ArchivedCourses>? = null

  companion object {
    /**
     * Bundle key under which the source is saved and restored.
     */
    private val SOURCE_TAG = createTag(ArchivedYearsListPageContentFragment.Companion, "source")

    fun newInstance(archivedCourses: ArrayList<ArchivedCourses>): ArchivedYearsListPageContentFragment {
      val fragment = ArchivedYearsListPageContentFragment()
      fragment.initialArchivedCourses = archivedCourses
      return fragment
    }
  }

  private val pageHostFragment: PageHostFragment?
    get() {
      // Null when this fragment is not nested in a PageHostFragment, and then item clicks do
      // nothing.
      return (parentFragment as? PageHostFragment)
    }

  private var source: ArchivedYearListSource? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A saved source takes precedence; otherwise a new source is reset with the initial list, or
    // with an empty list when no list was given.
    val source = savedInstanceState?.getParcelable<ArchivedYearListSource>(SOURCE_TAG) ?: ArchivedYearListSource().apply {
      reset(initialArchivedCourses ?: ArrayList())
    }
    this.source = source
    // The decoration is created once per fragment and survives view recreation, so each new
    // RecyclerView gets the same instance and onDestroyView removes it.
    context?.let {
      decoration = ArchivedYearListsDecoration(it)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putParcelable(SOURCE_TAG, source)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val root = inflater.inflate(R.layout.fragment_course_list_page_content, container, false)
    slideUpTextBar = root.findViewById(R.id.course_list_page_content_slide_up_text_bar) as? SlideUpTextBar
    swipeRefreshLayout = root.findViewById(R.id.course_list_page_content_swipe_refresh_layout) as? SwipeRefreshLayout
    // Adapter and RecyclerView are set up only when both context and source exist; otherwise
    // recyclerView stays null and no motion listener is installed below.
    context?.let { context ->
      source?.let { source ->
        val adapter = ArchivedYearListAdapter(context, source)
        this.adapter = adapter
        // A tap pushes a header and a content page for that year, passing along the year's
        // courses.
        adapter.onItemClickListener = {
          val header = ArchivedCoursesListPageHeaderFragment.newInstance(it.year)
          val content = ArchivedCoursesListPageContentFragment.newInstance(it.year, it.courses)
          // 親の PageHostFragment でページを進める
          pageHostFragment?.goToNextPage(header, content)
        }
        recyclerView = root.findViewById(R.id.course_list_page_content_recycler_view) as? RecyclerView
        val recyclerView = this.recyclerView

        recyclerView?.layoutManager = LinearLayoutManager(context)
        decoration?.let {
          recyclerView?.addItemDecoration(it)
        }
        recyclerView?.adapter = adapter
      }
    }

    // Generic motion events are passed to the view's own handler and always reported as consumed.
    recyclerView?.setOnGenericMotionListener { view, motionEvent ->
      view.onGenericMotionEvent(motionEvent)
      true
    }
    return root
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Pull to refresh hides any shown error and restarts loader 0, so a fresh fetch runs even if a
    // result is already held.
    swipeRefreshLayout?.setOnRefreshListener {
      slideUpTextBar?.dismiss()
      loaderManager.restartLoader(0, Bundle.EMPTY, this)
    }

    // An invalidated source forces a fresh fetch through restartLoader, while initLoader reuses an
    // existing loader and redelivers its last result.
    if (source?.isInvalidated == true) {
      // Fragmment の再生成を挟んでも無効化状態を残す
      source?.notifyStartLoading()
      loaderManager.restartLoader(0, Bundle.EMPTY, this)
    } else {
      loaderManager.initLoader(0, Bundle.EMPTY, this)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // The decoration, adapter and layout manager are detached before the view references are
    // dropped; the source and decoration stay for the next view.
    decoration?.let {
      recyclerView?.removeItemDecoration(it)
    }

    recyclerView?.setAdapter(null)
    recyclerView?.setLayoutManager(null)

    recyclerView = null
    adapter = null
    swipeRefreshLayout = null
    slideUpTextBar = null
  }

  override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
    LoiLog.d("$transit, $enter, $nextAnim")
    // Opening slides this page in from the right and fades the old one out to the left, and
    // closing reverses this; a plain exit with no animation given uses stable_short.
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
    } else {
      return super.onCreateAnimation(transit, enter, nextAnim)
    }
  }

  override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<ArrayList<ArchivedCourses>>> {
    // With no user session there is nothing to query, so the promise fails with
    // SignedOutException, and onLoadFinished turns that into an error message.
    return createPromiseLoader<ArrayList<ArchivedCourses>>(context, {
      val promise = (it.context.getDrateNixApp().userSession)?.promiseGetArchivedCourses()

      promise ?: promiseFail<ArrayList<ArchivedCourses>>(SignedOutException())
    })
  }

  override fun onLoadFinished(loader: Loader<Result<ArrayList<ArchivedCourses>>>, data: Result<ArrayList<ArchivedCourses>>?) {
    // Work is posted to the UI thread. A null result is ignored, and a canceled one returns early
    // without touching the spinner or the source.
    postOnUi {
      data?.let { result ->
        if (result.cancelToken.isCanceled) {
          return@postOnUi
        }

        val exception = result.exception
        // On failure the spinner stops, the message is shown and loading is marked finished, but
        // the old items stay in the source.
        if (exception != null) {
          swipeRefreshLayout?.isRefreshing = false
          slideUpTextBar?.show(errorToMessage(context, exception))
          source?.notifyLoadFinished()

          LoiLog.e(exception.message.toString())
          return@postOnUi
        }

        swipeRefreshLayout?.isRefreshing = false
        slideUpTextBar?.dismiss()
        // Loading is marked finished before reset swaps in the new items, and then every row is
        // rebound.
        source?.notifyLoadFinished()

        source?.reset(result.value)
        adapter?.notifyDataSetChanged()
      }
    }
  }

  override fun onLoaderReset(loader: Loader<Result<ArrayList<ArchivedCourses>>>) {
  }

  /**
   * These fields are set in onCreateView and nulled in onDestroyView, so they are null whenever
   * the fragment has no view.
   */
  private var recyclerView: RecyclerView? = null
  private var adapter: ArchivedYearListAdapter? = null
  private var swipeRefreshLayout: SwipeRefreshLayout? = null
  private var slideUpTextBar: SlideUpTextBar? = null
  private var decoration: ArchivedYearListsDecoration? = null

  /**
   * Row positions map straight onto source positions, and the year serves as each row's stable id.
   */
  private inner class ArchivedYearListAdapter(context: Context, val source: ArchivedYearListSource) : RecyclerView.Adapter<ArchivedYearItemViewHolder>() {
    var onItemClickListener: ((ArchivedCourses) -> Unit)? = null

    private val inflater = LayoutInflater.from(context)

    init {
      setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArchivedYearItemViewHolder {
      // The cast throws if the inflated layout root is not a SimpleListCell.
      val view = inflater.inflate(R.layout.layout_simple_list_cell, parent, false) as SimpleListCell
      return ArchivedYearItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ArchivedYearItemViewHolder, position: Int) {
      // A position with no item leaves the recycled holder showing whatever it held before.
      source.getItemAt(position)?.let { item ->
        holder.year = item.year
        // Only the first row gets the top gap and divider drawn by the decoration.
        holder.hasOffset = position == 0

        // Taps are ignored while the fragment is not resumed or when ClickBacklash.accept refuses
        // them.
        holder.cellView.setOnClickListener { view ->
          if (!isResumed) {
            return@setOnClickListener
          }
          if (!ClickBacklash.accept()) {
            return@setOnClickListener
          }

          this@ArchivedYearListAdapter.onItemClickListener?.invoke(item)
        }

        holder.updateViewHolder()
      }
    }

    override fun getItemCount(): Int {
      return source.size
    }

    /**
     * Two entries with the same year would share an id, and a missing item maps to 0.
     */
    override fun getItemId(position: Int): Long {
      return source.getItemAt(position)?.year?.toLong() ?: 0
    }
  }

  private inner class ArchivedYearItemViewHolder(val cellView: SimpleListCell) : RecyclerView.ViewHolder(cellView) {
    /**
     * Set in onBindViewHolder just before updateViewHolder reads it.
     */
    var year: Int? = null
    var hasOffset: Boolean = false

    fun updateViewHolder() {
      // Every flag is reset here because holders are reused across rows.
      cellView.isShared = false
      cellView.isChecked = false
      cellView.hasExclamation = false
      cellView.isEnabled = true

      val context = context

      // The row whose year equals the session course's archivedYear is green; with no session that
      // value is 0, so only a year of 0 would match.
      val archivedYear = getArchivedYear()
      val year = year
      if (year == null || archivedYear != year) {
        cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
      } else {
        cellView.backgroundStyle = SimpleListCell.BackgroundStyle.GREEN
      }

      // Without a context the background has already been set, but the style and text keep their
      // old values.
      if (context == null) {
        return
      }

      cellView.cellStyle = SimpleListCell.CellStyle.DRILL_DOWN
      cellView.text = context.getString(R.string.year_format, year.toString())
    }
    private fun getArchivedYear(): Int {
      return context?.getDrateNixApp()?.userSession?.note?.course?.archivedYear ?: 0
    }
  }

  private inner class ArchivedYearListsDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val dividerPaint: Paint
    private val textPaint: Paint
    /**
     * Height of the gap that getItemOffsets reserves above the first row.
     */
    private var spaceHeight: Int

    init {
      dividerPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.simple_list_view_divider)
        strokeWidth = context.resources.getDimension(R.dimen.divider)
      }

      textPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = context.resources.getDimension(R.dimen.menu_text_size)
      }

      spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      super.getItemOffsets(outRect, view, parent, state)
      // The rect is cleared first, so a recycled holder that lost hasOffset gets no leftover gap.
      outRect.set(0, 0, 0, 0)

      val viewHolder = parent.getChildViewHolder(view)
      if (viewHolder is ArchivedYearItemViewHolder) {
        if (viewHolder.hasOffset) {
          outRect.top = spaceHeight
        }
      }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
      // Nothing is drawn, not even the empty message, while the fragment is not resumed.
      if (!this@ArchivedYearsListPageContentFragment.isResumed) { return }

      val manager = parent.layoutManager as? LinearLayoutManager ?: return

      // Draw dividers
      val first = manager.findFirstVisibleItemPosition()
      val last = manager.findLastVisibleItemPosition()
      // NO_POSITION means no row is visible, and the no_subjects text is then drawn centered
      // horizontally with its baseline at mid-height.
      if (first == RecyclerView.NO_POSITION) {
        // No items to show
        context?.getString(R.string.no_subjects)?.let { noSubjects ->
          c.drawText(noSubjects, c.width / 2.toFloat(), c.height / 2.toFloat(), textPaint)
        }
        return
      }

      for (i in first..last) {
        // Rows that are visible but not yet bound to a holder are skipped.
        val viewHolder = parent.findViewHolderForAdapterPosition(i) as? ArchivedYearItemViewHolder ?: continue
        val view = viewHolder.cellView

        if (viewHolder.hasOffset) {
          // Moving the line up by half its stroke keeps it inside the gap: with a top of 40 and a
          // stroke of 2, the line is centered at 39 and covers 38 to 40.
          val dy = view.top - dividerPaint.strokeWidth * 0.5f
          c.drawLine(
            view.left.toFloat(),
            dy,
            view.right.toFloat(),
            dy,
            dividerPaint
          )
        }
      }
    }
  }
}
