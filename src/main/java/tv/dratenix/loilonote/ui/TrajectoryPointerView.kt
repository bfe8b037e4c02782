/*
 * Turns touches into a pointer trail that a GL layer draws on a see-through surface kept above
 * other windows, and posts each point on the app event bus. The host passes MotionEvents to
 * pushTouchEvent. PointerManager then moves the gesture from IDLE to PENDING on the first finger,
 * to STROKE once that finger passes the touch slop, or to DISABLED when a second finger lands. A
 * gesture that ends while still PENDING becomes one oval point (type 1). A stroke is smoothed per
 * finger and sent as type 0 points. The GL controller and PointerManager exist only while the view
 * is attached and not in edit mode.
 */
package tv.dratenix.loilonote.ui

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import java.util.ArrayDeque
import tv.dratenix.loilonote.errorToMessage
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.rendering.gl.layers.GLTrajectoryPointerLayer
import tv.dratenix.rendering.gl.views.GLFlipSurfaceViewController
import tv.dratenix.rendering.ink.StrokePoint
import tv.dratenix.rendering.ink.StrokeSmoother
import tv.dratenix.utils.Math2D

class TrajectoryPointerView : SurfaceView {
	companion object {
		private val POINTER_COLOR = 0xffff0000.toInt()
		private val STROKE_DURATION_MILLIS = 3200L
		private val OVAL_DURATION_MILLIS = 2000L
		private val PIVOT_RADIUS_DIP = 5.0f
		private val RANGE_RADIUS_DIP = 50.0f

		/**
		 * Kept in the companion, so every view in the process draws from one counter and ids stay
		 * distinct; the first id handed out is "1".
		 */
		private var id: Long = 0L
		private fun nextId(): String {
			id += 1L
			return id.toString()
		}
	}

	/**
	 * Both radii are in pixels, set in setup from the dip constants; at density 2.0 the pivot is
	 * 10 px and the range is 100 px.
	 */
	private var pivotRadius: Float = 0f
	private var rangeRadius: Float = 0f

	private var pointerManager: PointerManager? = null
	private var trajectoryPointerLayer: GLTrajectoryPointerLayer? = null
	private var flipController: GLFlipSurfaceViewController? = null

	constructor(context: Context?) : super(context) {
		this.setup()
	}

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
		this.setup()
	}

	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		this.setup()
	}

	@TargetApi(21)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
		this.setup()
	}

	/**
	 * Every constructor calls this, so the radii are ready before any touch arrives.
	 */
	fun setup() {
		this.pivotRadius = TrajectoryPointerView.PIVOT_RADIUS_DIP * this.resources.displayMetrics.density
		this.rangeRadius = TrajectoryPointerView.RANGE_RADIUS_DIP * this.resources.displayMetrics.density

		this.isFocusable = false
		this.isFocusableInTouchMode = false
		this.isClickable = false

		// Skipped in the layout editor, which also never creates the controller or PointerManager.
		if(!this.isInEditMode) {
			this.setZOrderOnTop(true)
		}
		this.holder.setFormat(-3)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		if(!this.isInEditMode) {
			this.pointerManager = PointerManager(this.context)
			this.initFlipController()
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		if(!this.isInEditMode) {
			this.releaseFlipController()
			this.pointerManager = null
		}
	}

	fun invalidateTexture() {
		this.flipController?.invalidate()
	}

	/**
	 * Any visibility change drops the gesture being tracked and erases the drawn trail, so a
	 * half-finished stroke cannot resume later.
	 */
	override fun onVisibilityChanged(changedView: View?, visibility: Int) {
		super.onVisibilityChanged(changedView, visibility)
		this.pointerManager?.reset()
		this.trajectoryPointerLayer?.clear()
	}

	/**
	 * The field is cleared before recycling, and the layer reference is dropped because it
	 * belonged to the recycled controller.
	 */
	private fun releaseFlipController() {
		this.flipController?.let { flipController ->
			this.flipController = null
			this.holder.removeCallback(flipController)
			flipController.recycle()
		}
		this.trajectoryPointerLayer = null
	}

	/**
	 * Releasing first keeps a repeated attach from leaving two controllers registered on the same
	 * holder.
	 */
	private fun initFlipController() {
		this.releaseFlipController()

		this.flipController = GLFlipSurfaceViewController(this.context, ::errorToMessage, true)
		this.flipController?.setBackColor(0x00000000)

		val density = this.context.resources.displayMetrics.density
		this.trajectoryPointerLayer = GLTrajectoryPointerLayer(density)
		this.flipController?.addLayer(this.trajectoryPointerLayer)

		// As a holder callback, the controller receives the surface lifecycle events it renders
		// against.
		this.holder.addCallback(this.flipController)
	}

	/**
	 * Does nothing while disabled or not visible. POINTER_UP and CANCEL share the up path, which
	 * tells them apart through actionMasked.
	 */
	fun pushTouchEvent(event: MotionEvent) {
		if(!this.isEnabled || this.visibility != View.VISIBLE) {
			return
		}
		when(event.actionMasked) {
			MotionEvent.ACTION_DOWN,
			MotionEvent.ACTION_POINTER_DOWN  -> {
				this.onPointerDown(event)
			}

			MotionEvent.ACTION_MOVE -> {
				this.onPointerMove(event)
			}

			MotionEvent.ACTION_UP,
			MotionEvent.ACTION_POINTER_UP,
			MotionEvent.ACTION_CANCEL -> {
				this.onPointerUp(event)
			}

			else -> {
				// do-nothing
			}
		}
	}

	/**
	 * The bus event gets the duration and timestamp unchanged, while the layer gets both
	 * multiplied by 10; a stroke's 3200 stays 3200 on the bus but reaches the layer as 32000.
	 */
	private fun pushPoint(id: String, type: Int, color: Int, durationMills: Long, pivotRadius: Float, rangeRadius: Float, point: StrokePoint) {
		if(!this.isEnabled || this.visibility != View.VISIBLE) {
			return
		}

		// push event bus
		val drateNixApp = this.getDrateNixApp()
		drateNixApp.busPost(TrajectoryPointerEvent(
			id,
			type,
			color,
			durationMills,
			pivotRadius,
			rangeRadius,
			point
		))

		// push layer
		this.trajectoryPointerLayer?.pushPoint(
			id,
			type,
			color,
			durationMills * 10L,
			pivotRadius,
			rangeRadius,
			point.x,
			point.y,
            point.mills * 10L
		)
	}

	/**
	 * Replays a recorded pointer straight into the layer without posting to the bus. Only the
	 * duration is scaled by 10 here; the points pass through as given.
	 */
	fun playPoints(points: TrajectoryPointer) {
		if(!this.isEnabled || this.visibility != View.VISIBLE) {
			return
		}

		this.trajectoryPointerLayer?.pushPoints(
			points.id,
			points.type,
			points.color,
			points.durationMillis * 10L,
			points.pivotRadius,
			points.rangeRadius,
			points.points
		)
	}

	fun setScreenSize(width: Float, height: Float) {
		this.trajectoryPointerLayer?.setScreenSize(
			width, height
		)
	}

	fun resetScreenSize() {
		this.trajectoryPointerLayer?.resetScreenSize()
	}

	/**
	 * Uses actionIndex so that on ACTION_POINTER_DOWN the finger that just landed is registered,
	 * not the one at index 0.
	 */
	private fun onPointerDown(event: MotionEvent) {
		val pointerManager = this.pointerManager ?: return

		val pointerIndex = event.actionIndex
		val pointerId = event.getPointerId(pointerIndex)
		val x = event.getX(pointerIndex)
		val y = event.getY(pointerIndex)
		val mills = event.eventTime

		pointerManager.register(pointerId, x, y, mills)
	}

	private fun onPointerMove(event: MotionEvent) {
		val pointerManager = this.pointerManager ?: return

		(0 until event.pointerCount).forEach { i ->
			val state = pointerManager.state
			// This return leaves the whole method, so once a second finger has disabled the
			// gesture, no pointer in the event is looked at.
			if(state == PointerState.DISABLED) {
				return
			}

			val pointerId = event.getPointerId(i)
			// Skips pointers that have no registered item.
			val pointerItem = pointerManager.find(pointerId) ?: return@forEach

			val point = StrokePoint.fromMotionEvent(event, i)

			// detect either buffers the point while it is still within the slop or switches the
			// state to STROKE and returns true.
			if(state == PointerState.PENDING) {
				val detected = pointerManager.detect(pointerId, point.x, point.y, point.mills)
				if(!detected) {
					return@forEach
				}

				// 移動が開始されたので push event
				val smoothedPoints = ArrayDeque<StrokePoint>()
				// The start point, every buffered point and the current point all go through the
				// smoother in order, so the trail begins where the finger first touched.
				pointerItem.let { item ->
					// push start point
					smoothedPoints.addLast(
						item.smoother.filter(item.startPoint)
					)

					// push pending points
					while(true) {
						val smoothedPoint = item.pendingPoints.pollFirst() ?: break
						smoothedPoints.addLast(
							item.smoother.filter(smoothedPoint)
						)
					}

					// push move point
					smoothedPoints.addLast(
						item.smoother.filter(point)
					)

					// Every point in this burst is stamped with the last point's time; smoothed
					// times 100, 110 and 120 are all sent as 120.
					val durationMills = smoothedPoints.last.mills
					for(smoothedPoint in smoothedPoints) {
						// type 0: stroke
						this.pushPoint(
							item.id,
							0,
							POINTER_COLOR,
							durationMills = TrajectoryPointerView.STROKE_DURATION_MILLIS,
							pivotRadius = this.pivotRadius,
							rangeRadius = this.pivotRadius,
							point = StrokePoint(
								smoothedPoint.x,
								smoothedPoint.y,
								durationMills
							)
						)
					}
				}

			} else if(state == PointerState.STROKE) {
				pointerItem.let { item ->
					val smoothedPoint = item.smoother.filter(point)

					this.pushPoint(
						item.id,
						0,
						POINTER_COLOR,
						durationMills = TrajectoryPointerView.STROKE_DURATION_MILLIS,
						pivotRadius = this.pivotRadius,
						rangeRadius = this.pivotRadius,
						point = smoothedPoint
					)
				}
				// This return ends the method after the first registered pointer. In STROKE only
				// one pointer is registered, because a second one would have made the state
				// DISABLED.
				return
			}
		}
	}

	private fun onPointerUp(event: MotionEvent) {
		val pointerManager = this.pointerManager ?: return

		val pointerIndex = event.actionIndex
		val pointerId = event.getPointerId(pointerIndex)

		// Still PENDING means the finger never moved past the slop, so the gesture is drawn as an
		// oval that uses the larger range radius.
		if(pointerManager.state == PointerState.PENDING) {
			// no move event
			pointerManager.find(pointerId)?.let { pointerItem ->
				val point = StrokePoint.fromMotionEvent(event)

				// type 1: oval
				this.pushPoint(
					pointerItem.id,
					1,
					POINTER_COLOR,
					durationMills = TrajectoryPointerView.OVAL_DURATION_MILLIS,
					pivotRadius = this.pivotRadius,
					rangeRadius = this.rangeRadius,
					point = point
				)
			}
		} else if(pointerManager.state == PointerState.STROKE) {
			// move event flush
			pointerManager.find(pointerId)?.let { pointerItem ->
				val point = StrokePoint.fromMotionEvent(event)

				// flush last move point
				pointerItem.let { item ->
					val smoothedPoint = item.smoother.filter(point)
					// The lift position is smoothed and pushed as the last move point.
					this.pushPoint(
						item.id,
						0,
						POINTER_COLOR,
						durationMills = TrajectoryPointerView.STROKE_DURATION_MILLIS,
						pivotRadius = this.pivotRadius,
						rangeRadius = this.pivotRadius,
						point = smoothedPoint
					)
				}

				// flush filter point
				pointerItem.smoother.endPoint?.let { lastPoint ->
					val smoothedPoint = pointerItem.smoother.filter(lastPoint)
					// If the smoother reports an endPoint, that point is filtered once more and
					// pushed, so the trail ends with it.
					this.pushPoint(
						pointerItem.id,
						0,
						POINTER_COLOR,
						durationMills = TrajectoryPointerView.STROKE_DURATION_MILLIS,
						pivotRadius = this.pivotRadius,
						rangeRadius = this.pivotRadius,
						point = smoothedPoint
					)
				}
			}
		}

		// Unregister runs after the flush because find() above needs the item. A cancel ends the
		// whole gesture, so every pointer goes with it.
		if(event.actionMasked == MotionEvent.ACTION_CANCEL) {
			pointerManager.reset()
		} else {
			pointerManager.unregister(pointerId)
		}
	}

	/**
	 * DISABLED lasts until every finger is lifted or reset runs; register never leaves it.
	 */
	private enum class PointerState {
		IDLE,
		PENDING,
		STROKE,
		DISABLED
	}

	/**
	 * One item per finger. startPoint comes from the down event, pendingPoints holds moves made
	 * while the finger is still within the slop, and each finger has its own smoother.
	 */
	private class PointerItem(
		val id: String,
		val startPoint: StrokePoint
	) {
		val pendingPoints = ArrayDeque<StrokePoint>()
		val smoother = StrokeSmoother()
	}

	private class PointerManager(context: Context) {
		/**
		 * Taken from ViewConfiguration in init, already scaled to pixels.
		 */
		private val touchSlop: Int
		private val pointerMap = SparseArray<PointerItem>()

		var state = PointerState.IDLE
			private set

		private val pointerCount: Int
			get() = this.pointerMap.size()

		/**
		 * The item is stored even when the gesture is disabled, so the later unregister still
		 * finds it. Example: finger A down gives PENDING; A passes the slop, giving STROKE; finger
		 * B down makes the count 2, giving DISABLED; lifting both returns to IDLE.
		 */
		fun register(pointerId: Int, x: Float, y: Float, mills: Long) {
			this.pointerMap.put(pointerId, PointerItem(
				id = nextId(),
				startPoint = StrokePoint(x, y, mills)
			))
			if(this.state == PointerState.DISABLED) {
				return
			}

			this.state = if(this.pointerCount == 1) {
				PointerState.PENDING
			} else if(this.pointerCount > 1) {
				PointerState.DISABLED
			} else {
				this.state
			}
		}

		/**
		 * The state changes only when no pointers remain, so lifting one of two fingers leaves
		 * DISABLED in place.
		 */
		fun unregister(pointerId: Int) {
			this.pointerMap.remove(pointerId)
			if(this.pointerCount <= 0) {
				this.state = PointerState.IDLE
			}
		}

		/**
		 * Measures how far the finger is from its start point and compares that with touchSlop;
		 * reaching the slop counts as movement.
		 */
		fun detect(pointerId: Int, x: Float, y: Float, mills: Long): Boolean {
			if(this.state != PointerState.PENDING) {
				return false
			}

			val pointerInfo = this.pointerMap.get(pointerId) ?: return false

			val distance = Math2D.vectorLength(
				(x - pointerInfo.startPoint.x),
				(y - pointerInfo.startPoint.y)
			)

			return if(distance >= this.touchSlop) {
				this.state = PointerState.STROKE
				true
			} else {
				// Only points short of the slop are buffered; the point that crosses it is added
				// by the caller itself.
				pointerInfo.pendingPoints.addLast(StrokePoint(
					x, y, mills
				))
				false
			}
		}

		fun find(pointerId: Int): PointerItem? {
			return this.pointerMap.get(pointerId)
		}

		/**
		 * Forgets every pointer at once; a cancel and a visibility change both end up here.
		 */
		fun reset() {
			this.state = PointerState.IDLE
			this.pointerMap.clear()
		}

		init {
			val vc = ViewConfiguration.get(context)
			this.touchSlop = vc.scaledTouchSlop
		}
	}
}
