/*
 * Backs a RecyclerView of submission headlines read from viewModel.source, optionally preceded by
 * one fixed new-submission cell at position 0. Adapter positions are shifted by staticItemCount to
 * get source indices, and stable ids are headline numbers, which lets the countdown timer find
 * visible cells by id. The loadedEvent observer redraws and requests more data only while the
 * owner is resumed. append starts or stops a half-second timer that updates each opened headline's
 * state and cell message, drops closed ones, calls onRefresh, and reschedules itself until no
 * opened headlines remain.
 */
package tv.dratenix.loilonote.submission

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import java.util.Date
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.SubmissionHeadlineAndClock
import tv.dratenix.loilonote.model.SubmissionList
import tv.dratenix.loilonote.session.ServerClock
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.view_models.SubmissionListViewModel
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel

class SubmissionListItemAdapter(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: SubmissionListViewModel,
    private val canMakeNewSubmission: Boolean = false,
    private val isDrillDown: Boolean = true
    ) : RecyclerView.Adapter<SubmissionListItemViewHolder>() {

	companion object {
		const val VIEW_TYPE_CELL = 0

		const val NEW_SUBMISSION_ID = 0L // id, positionともにこの値とする

		const val STATIC_NEW_SUBMISSION_POSITION = 0
	}

	var onRefresh: (() -> Unit)? = null
	var onSubmissionClicked: ((SubmissionHeadlineAndClock) -> Unit)? = null
	/**
	 * Copied into each holder on bind, so the deleting look changes only after a rebind, while
	 * click listeners read the current value at click time.
	 */
	var isDeleting: Boolean = false
	var onSubmissionDeleting: ((SubmissionListItemViewHolder) -> Unit)? = null

	var onNewSubmissionClicked: (() -> Unit)? = null
	var loadMoreData: (() -> Unit)? = null

	val oldest: Boolean
		get() = this.viewModel.source.oldest

	val serverClock: ServerClock?
		get() = viewModel.source.serverClock

	val lastSubmissionNumber: Long?
		get() = viewModel.source.lastSubmissionNumber

	/**
	 * Example: with canMakeNewSubmission true and 3 source items, getItemCount is 4 and position 1
	 * maps to source index 0.
	 */
	private val staticItemCount: Int = if (this.canMakeNewSubmission) 1 else 0

	init {
		// Needed because findViewHolderForItemId in the timer returns no holder unless ids are
		// stable.
		setHasStableIds(true)

		this.setViewModelObserver()
	}

	private val inflater = LayoutInflater.from(context)

	// region - Submission ViewModel 登録

	private fun setViewModelObserver() {
		viewModel.loadedEvent?.observe(lifecycleOwner, Observer {
			// Null events are ignored.
			if (it == null) return@Observer

			// The resumed check runs when the posted block executes, so events arriving in the
			// background cause no redraw or extra load.
			postOnUi {
				// 画面が表示中の場合のみ再描画と追加読み込みを行う
				if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED) {
					notifyDataSetChanged()
					loadMoreData?.invoke()
				}
			}
		})
	}

	// endregion

	// region - 構造の管理

	// RecyclerViewへの参照
	private var recyclerView: RecyclerView? = null

	/**
	 * Kept only so timer ticks can find visible holders; while detached, ticks still update states
	 * but touch no cells.
	 */
	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		this.recyclerView = recyclerView
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		this.recyclerView = null
	}

	private fun adapterPositionToItemIndex(position: Int): Int {
		return position - staticItemCount
	}

	// endregion

	// region - Data バインド

	override fun getItemViewType(position: Int): Int {
		// 現状はCellのみ
		return VIEW_TYPE_CELL
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubmissionListItemViewHolder {
		val view = inflater.inflate(
				R.layout.layout_simple_list_cell, parent,
				false) as SimpleListCell

		return SubmissionListItemViewHolder(context, isDrillDown, view)
	}

	override fun onBindViewHolder(holder: SubmissionListItemViewHolder, position: Int) {
		holder.isDeleting = this.isDeleting

		// Every holder field is reset here because recycled holders may carry values from a
		// headline cell.
		if (this.canMakeNewSubmission && position == STATIC_NEW_SUBMISSION_POSITION) {
			// 新規作成セル

			holder.hasOffset = true
			holder.sectionTitle = null
			holder.isLastItem = false
			holder.headline = null
			holder.canDeleting = false
			holder.cellView.setOnClickListener {
				if (ClickBacklash.accept()) {
					onNewSubmissionClicked?.invoke()
				}
			}

			holder.updateCellView()

			return
		}

		val itemIndex = adapterPositionToItemIndex(position)

		// 以降、通常のListItem用の処理

		val item = viewModel.source.getItemAt(itemIndex)

		holder.hasOffset = item.isSectionFirst
		holder.sectionTitle = item.sectionTitle
		holder.isLastItem = item.isOldest
		holder.headline = item.headline
		// Deleting is offered only when the source holds more than one item.
		holder.canDeleting = viewModel.source.itemCount > 1

		holder.cellView.setOnClickListener {
			if (ClickBacklash.accept()) {
				if (this.isDeleting) {
					onSubmissionDeleting?.invoke(holder)
				} else {
					// Without a server clock the click is dropped.
					serverClock?.let {
						onSubmissionClicked?.invoke(
								SubmissionHeadlineAndClock(
										it, item.headline))
					} ?: return@setOnClickListener
				}
			}
		}

		holder.updateCellView()
	}

	override fun getItemCount(): Int {
		return staticItemCount + viewModel.source.itemCount
	}

	/**
	 * Returns the headline number as the stable id, matching the keys the timer passes to
	 * findViewHolderForItemId.
	 */
	override fun getItemId(position: Int): Long {

		if (this.canMakeNewSubmission && position == STATIC_NEW_SUBMISSION_POSITION) {
			return NEW_SUBMISSION_ID
		}

		// 以降、通常のListItem用の処理

		val itemIndex = adapterPositionToItemIndex(position)
		val item = viewModel.source.getItemAt(itemIndex)

		return item.headline.number
	}

	fun append(list: SubmissionList) {
		// Redraws only when the source reports a change; the timer is started or stopped either
		// way.
		if (viewModel.source.append(context, list)) {
			notifyDataSetChanged()
		}

		if (viewModel.source.openedHeadlines.size > 0) {
			// 公開中のものがあればタイマーを動かす
			runCountDownTimer()
		} else {
			stopCountDownTimer()
		}
	}

	fun remove(number: Long) {
		val updated = viewModel.source.remove(number)
		if (updated) {
			notifyDataSetChanged()
		}
	}

	// 一定時間毎に期限内判定処理を実行するためのタイマー機能である。

	private var countDownTimerHandle: Cancellable? = null

	fun runCountDownTimer() {
		// A non-null handle means a tick is already pending, so repeated calls never schedule a
		// second loop.
		if (countDownTimerHandle == null &&
				viewModel.source.openedHeadlines.size > 0) {

			countDownTimerHandle = postOnUiWithCancel({
				// Cleared first so the runCountDownTimer call at the end of this tick can schedule
				// the next one.
				countDownTimerHandle = null

				serverClock?.let { serverClock ->
					// 公開期限が切れたものを削除対象にする
					val deleteList = ArrayList<Long>()
					// Expiry is judged against server time, not the device clock.
					val today = serverClock.serverNow

					viewModel.source.openedHeadlines.forEach {
						// 期限による公開期間状態更新
						it.value.updateState(today)

						// 表示中のセルのカウントダウン表示を更新する
						val holder = recyclerView?.
								findViewHolderForItemId(it.key)
										// Null when the cell is off screen or the adapter is
										// detached; only the state update happens then.
										as? SubmissionListItemViewHolder

						holder?.let { viewHolder ->
							val cellView = viewHolder.cellView
							if (it.value.isOpened) {
								val message = it.value.getCountDownShortText(context)

								if (!message.isBlank()) {
									cellView.showMessage(message)
								} else {
									// Clear
									cellView.clearMessage()
								}
							} else {
								// Clear
								cellView.clearMessage()
							}
						}

						if (!it.value.isOpened) {
							deleteList.add(it.key)
						}
					}

					// Closed keys are collected during the loop and removed afterwards, so the map
					// is not changed while being iterated.
					deleteList.forEach {
						viewModel.source.openedHeadlines.remove(it)
					}

					if (deleteList.size > 0) {
						// 期限切れがあれば再読込を通知する
						onRefresh?.invoke()
					}
				}

				// Loop
				runCountDownTimer()
			}, 500)
		}
	}

	fun stopCountDownTimer() {
		// Clearing the handle lets a later runCountDownTimer start a fresh loop.
		countDownTimerHandle?.cancel()
		countDownTimerHandle = null
	}

	// endregion

	// region - Utilities

	fun newExpiryDate(): Date {
		return viewModel.source.newExpiryDate()
	}

	fun newSubmissionMessage():String {
		return viewModel.source.newSubmissionMessage(context)
	}

	// endregion

}
