/*
 * Shows a refreshable list of archived years as drill-down cells, and tapping a year opens that
 * year's archived-course page through the parent PageHostFragment. The rows come from an
 * ArchivedYearListSource. It is seeded from the fragment arguments, saved in instance state, and
 * replaced each time loader 0 returns archived courses from the user session. onLoadFinished posts
 * to the UI thread, then either refreshes the source and adapter or shows the error in the
 * slide-up text bar. A decoration adds a gap and a divider above the first row, and draws the
 * no_subjects text when no row is visible.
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
import java.util.ArrayList
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.PageHostFragment
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.ui.SlideUpTextBar
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.promise.Result
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.support.PromiseLoaderCallbacks
import tv.dratenix.promise.support.kotlin.createPromiseLoader
import tv.dratenix.support.LoiLog

class QueryCopyNoteToArchivedYearPageContentFragment: Fragment(), PromiseLoaderCallbacks<ArrayList<ArchivedCourses>> {
  /* Static Fields */
  companion object {
    private val ARCHIVED_COURSES_TAG = createTag("archived_courses")
    private val SOURCE_TAG = createTag("source")

    /**
     * The list is passed through arguments under ARCHIVED_COURSES_TAG, and onCreate reads it only
     * when there is no saved source.
     */
    fun newInstance(archivedCourses: ArrayList<ArchivedCourses>): QueryCopyNoteToArchivedYearPageContentFragment {
      val fragment = QueryCopyNoteToArchivedYearPageContentFragment()

      // Set arguments.
      val args = Bundle()

      args.putParcelableArrayList(ARCHIVED_COURSES_TAG, archivedCourses)
      fragment.arguments = args

      return fragment
    }
  }

  /* Fields */
  private var slideUpTextBar: SlideUpTextBar? = null
  private var swipeRefreshLayout: SwipeRefreshLayout? = null
  private var recyclerView: RecyclerView? = null
  private var adapter: ArchivedYearListAdapter? = null
  private var decoration: ArchivedYearListsDecoration? = null

  private var source: ArchivedYearListSource? = null

  /* Private Methods */
  private fun getPageHostFragment(): PageHostFragment? {
    val parentFragment = parentFragment

    // Returns null when the parent is missing or is not a PageHostFragment, and then row taps do
    // nothing.
    return parentFragment as? PageHostFragment
  }

  /* Public Methods */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Initialize the data source.
    source = savedInstanceState?.getParcelable(SOURCE_TAG) ?: run {
      val source = ArchivedYearListSource()
      // The `?: return` leaves onCreate when the arguments or the list are missing, so source
      // stays null and no decoration is created.
      source.reset(arguments?.getParcelableArrayList(ARCHIVED_COURSES_TAG) ?: return)
      // After the list is copied into the source it is dropped from the arguments, so later
      // restores depend on the source parcelled in onSaveInstanceState.
      arguments?.remove(ARCHIVED_COURSES_TAG)
      return@run source
    }

    // Initialize the decoration.
    context?.let {
      decoration = ArchivedYearListsDecoration(it)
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

    // Initialize the adapter.
    source?.let { source ->
      adapter = ArchivedYearListAdapter(requireContext(), source)

      // Each tap builds a matching header and content fragment for the tapped year and pushes both
      // as the next page.
      adapter?.onItemClickListener = { archivedCourses ->
        val nextHeaderFragment = ArchivedCoursesListPageHeaderFragment.newInstance(archivedCourses.year)
        val nextContentFragment = QueryCopyNoteToArchivedCoursePageContentFragment.newInstance(archivedCourses.year)

        getPageHostFragment()?.goToNextPage(nextHeaderFragment, nextContentFragment)
      }
    }

    // Initialize the recycler view.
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

    // Set the refresh listener.
    swipeRefreshLayout?.setOnRefreshListener {
      slideUpTextBar?.dismiss()

      // Pull-to-refresh hides any earlier error message and restarts loader 0, which asks for a
      // fresh fetch instead of reusing the last result.
      loaderManager.restartLoader(0, Bundle.EMPTY, this)
    }

    // Start loading.
    if (source?.isInvalidated == true) {
      // Update the data source and restart the loader.
      source?.notifyStartLoading()

      // An invalidated source is marked as loading and the loader is restarted. Otherwise
      // initLoader reuses an existing loader 0 and its delivered result, for example after
      // recreation.
      loaderManager.restartLoader(0, Bundle.EMPTY, this)
    } else {
      loaderManager.initLoader(0, Bundle.EMPTY, this)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // The decoration is created once in onCreate and added again in every onCreateView, so it is
    // detached from the old RecyclerView here. The view references are then cleared so the
    // fragment no longer holds the destroyed view.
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

    // Opening slides the new page in from the right while the old page fades and shifts left, and
    // closing does the reverse. A plain exit with no transit and no nextAnim uses stable_short
    // instead of no animation.
    return when {
      transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ->
        when {
          enter -> AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
          else -> AnimationUtils.loadAnimation(context, R.anim.fade_shift_out_left)
        }
      transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ->
        when {
          enter -> AnimationUtils.loadAnimation(context, R.anim.fade_shift_in_left)
          else -> AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
        }
      transit == FragmentTransaction.TRANSIT_NONE && !enter && nextAnim == 0 -> {
        AnimationUtils.loadAnimation(context, R.anim.stable_short)
      }
      else -> super.onCreateAnimation(transit, enter, nextAnim)
    }
  }

  /* PromiseLoaderCallbacks <ArrayList<ArchivedCourses>> */
  override fun onCreateLoader(id: Int, args: Bundle?): Loader<Result<ArrayList<ArchivedCourses>>> {
    return context.createPromiseLoader {
      // With no user session, SignedOutException is thrown inside the loader block instead of
      // starting the request.
      val userSession = it.context.getDrateNixApp().userSession ?: throw SignedOutException()
      userSession.promiseGetArchivedCourses()
    }
  }

  override fun onLoadFinished(loader: Loader<Result<ArrayList<ArchivedCourses>>>, data: Result<ArrayList<ArchivedCourses>>?) {
    // A canceled result is ignored entirely, so neither the spinner nor the list changes.
    postOnUi {
      data?.let { result ->
        if (result.cancelToken.isCanceled) {
          return@let
        }

        // On failure the spinner stops, the message from errorToMessage is shown, and the source
        // leaves its loading state while keeping its old items.
        result.exception?.let {
          swipeRefreshLayout?.isRefreshing = false

          slideUpTextBar?.show(errorToMessage(context, it))
          source?.notifyLoadFinished()

          LoiLog.e(it.message.toString())

          return@let
        }

        val items = result.value
        swipeRefreshLayout?.isRefreshing = false

        slideUpTextBar?.dismiss()
        // The loading state ends before the items are replaced, and the adapter then rebinds
        // everything because the whole list may have changed.
        source?.notifyLoadFinished()
        source?.reset(result.value)

        adapter?.notifyDataSetChanged()
      }
    }
  }

  override fun onLoaderReset(loader: Loader<Result<ArrayList<ArchivedCourses>>>) {
    // Do nothing.
  }

  /* Types */
  inner class ArchivedYearListAdapter(context: Context, val source: ArchivedYearListSource) : RecyclerView.Adapter<ArchivedYearItemViewHolder>() {
    /* Fields */
    private val inflater = LayoutInflater.from(context)

    /* Properties */
    var onItemClickListener: ((ArchivedCourses) -> Unit)? = null

    /* Constructor */
    init {
      // Item ids come from getItemId, which uses the year, so a year keeps its row identity across
      // reloads.
      setHasStableIds(true)
    }

    /* Public Methods */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArchivedYearItemViewHolder {
      return ArchivedYearItemViewHolder(inflater.inflate(R.layout.layout_simple_list_cell, parent, false) as SimpleListCell)
    }

    override fun onBindViewHolder(holder: ArchivedYearItemViewHolder, position: Int) {
      source.getItemAt(position)?.let { archivedCourses ->
        holder.year = archivedCourses.year
        // Only the first row is flagged, and the decoration uses that flag for the top gap and the
        // divider.
        holder.hasOffset = (position == 0)

        holder.cellView.setOnClickListener(object: View.OnClickListener {
          override fun onClick(view: View) {
            // Taps are ignored while the fragment is not resumed, or when ClickBacklash.accept()
            // returns false.
            if (!isResumed || !ClickBacklash.accept()) {
              return
            }

            onItemClickListener?.invoke(archivedCourses)
          }
        })

        holder.updateViewHolder()
      }
    }

    override fun getItemCount(): Int = source.size

    /**
     * The year becomes the id, for example 2019 gives 2019L. A missing item or year gives 0L.
     */
    override fun getItemId(position: Int): Long = source.getItemAt(position)?.year?.toLong() ?: 0L
  }

  inner class ArchivedYearItemViewHolder(val cellView: SimpleListCell): RecyclerView.ViewHolder(cellView) {
    /* Fields */
    var year: Int? = null
    var hasOffset: Boolean = false

    /* Public Methods */
    fun updateViewHolder() {
      // Every flag is reset on each bind because holders are recycled and may carry state from
      // another row.
      cellView.isShared = false
      cellView.isChecked = false
      cellView.hasExclamation = false
      cellView.setEnabled(true)

      cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
      cellView.cellStyle = SimpleListCell.CellStyle.DRILL_DOWN

      context?.let {
        // The year is inserted as a string, so 2019 gives "2019", while an unset year is formatted
        // as "null".
        cellView.text = it.getString(R.string.year_format, "$year")
      }
    }
  }

  private inner class ArchivedYearListsDecoration(context: Context): RecyclerView.ItemDecoration() {
    /* Fields */
    private val dividerPaint: Paint
    private val textPaint: Paint

    private var spaceHeight: Int

    /* Constructor */
    init {
      this.dividerPaint = Paint().also { paint ->
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(context, R.color.simple_list_view_divider)
        // Stroke width is in pixels from the divider dimension, and onDraw shifts the line by half
        // of it.
        paint.strokeWidth = context.resources.getDimension(R.dimen.divider)
      }

      this.textPaint = Paint().also { paint ->
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = context.resources.getDimension(R.dimen.menu_text_size)
      }

      this.spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)
    }

    /* Public Methods */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      super.getItemOffsets(outRect, view, parent, state)

      // Offsets are cleared first, so only a holder flagged hasOffset (position 0) gets a top gap
      // of spaceHeight.
      outRect.set(0, 0, 0, 0)

      // Set the item offset.
      (parent.getChildViewHolder(view) as? ArchivedYearItemViewHolder)?.let { viewHolder ->
        if (viewHolder.hasOffset) {
          outRect.top = spaceHeight
        }
      }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
      // Nothing is drawn, not even the empty message, while the fragment is not resumed.
      if (!isResumed) {
        return
      }

      (parent.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
        var i = layoutManager.findFirstVisibleItemPosition()

        if (i == RecyclerView.NO_POSITION) {
          context?.let {
            // NO_POSITION means no row is visible, so the no_subjects text is centred on the
            // canvas using the CENTER-aligned text paint.
            c.drawText(it.getString(R.string.no_subjects), c.width / 2f, c.height / 2f, textPaint)
          }

          return
        }

        val end = layoutManager.findLastVisibleItemPosition()

        // Guards against a last visible position below the first, so the loop never runs past end.
        if (i > end) {
          return
        }

        while (true) {
          // The loop walks from the first to the last visible position inclusive. A position
          // without a bound holder gives null and is skipped.
          val viewHolder = parent.findViewHolderForAdapterPosition(i) as? ArchivedYearItemViewHolder

          viewHolder?.let {
            if (viewHolder.hasOffset) {
              val dividerHalfWidth = dividerPaint.strokeWidth * 0.5f

              // The line is centred half a stroke above the cell top so the whole stroke falls in
              // the gap. With a 2px stroke and a top of 40, it is drawn at y 39 and covers 38 to
              // 40.
              c.drawLine(
                  viewHolder.cellView.left.toFloat(),
                  viewHolder.cellView.top - dividerHalfWidth,
                  viewHolder.cellView.right.toFloat(),
                  viewHolder.cellView.top - dividerHalfWidth,
                  dividerPaint
              )
            }
          }

          if (i == end) {
            break
          }

          i++
        }
      }
    }
  }

}
