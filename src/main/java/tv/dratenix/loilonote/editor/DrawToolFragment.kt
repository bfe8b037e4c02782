/*
 * Builds the drawing toolbar as a fragment and forwards each button tap to a host that implements
 * OnDrawToolListener. newInstance stores which optional buttons to show in the arguments. onCreate
 * reads the add-button flag back, from saved state when there is one. onCreateView inflates the
 * layout, caches the buttons and wires their listeners. Start and stop are reported from onStart
 * and onStop, and the host pushes drawing state back through applyState, which sets checked and
 * enabled states on the cached buttons.
 */
package tv.dratenix.loilonote.editor

import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.path_markup.PathMarkupButton
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.ui.ManualToggleImageView
import tv.dratenix.rendering.ink.InkTool
import tv.dratenix.rendering.layers.DrawController

class DrawToolFragment : Fragment() {
	/**
	 * Callbacks the host receives; every button callback is delivered only while the fragment is
	 * resumed.
	 */
	interface OnDrawToolListener {
		fun onDrawToolStarted()
		fun onDrawToolStopped()
		fun onDrawToolDoneButtonClick()
		fun onDrawToolPenToolButtonClick(penToolButtonRect: Rect)
		fun onDrawToolEraserButtonClick()
		fun onDrawToolUndoButtonClick()
		fun onDrawToolRedoButtonClick()
		fun onDrawToolClearButtonClick()
		fun onDrawToolLaserPointerButtonClick()
		fun onDrawToolAddButtonClick()
		fun onDrawToolSendBackButtonClick()
	}

	companion object {
		private val TAG_IS_VISIBLE_ADD_BUTTON = createTag(DrawToolFragment, "is_visible_add_button")
		private val TAG_IS_VISIBLE_SEND_BACK_BUTTON = createTag(DrawToolFragment, "is_visible_send_back_button")

		/**
		 * Both flags travel in the arguments bundle. Only the add-button flag is also written in
		 * onSaveInstanceState, so the send-back flag is always read from the arguments.
		 */
		fun newInstance(isVisibleAddButton: Boolean, isVisibleSendBackButton: Boolean): DrawToolFragment {
			val fragment = DrawToolFragment()

			val args = Bundle()
			args.putBoolean(TAG_IS_VISIBLE_ADD_BUTTON, isVisibleAddButton)
			args.putBoolean(TAG_IS_VISIBLE_SEND_BACK_BUTTON, isVisibleSendBackButton)
			fragment.arguments = args

			return fragment
		}
	}

	private var penButton: PathMarkupManualToggleButton? = null
	private var eraserButton: PathMarkupManualToggleButton? = null
	private var undoButton: PathMarkupButton? = null
	private var redoButton: PathMarkupButton? = null
	private var clearButton: PathMarkupButton? = null
	private var laserPointerButton: ManualToggleImageView? = null
	private var addButton: View? = null

	/**
	 * The setter touches the view only when the value changes, so assigning the current value does
	 * nothing. Before onCreateView runs, addButton is null and only the field is updated.
	 */
	private var isVisibleAddButton: Boolean = false
		set(isVisible) {
			if ((field != isVisible)) {
				field = isVisible
				if (isVisible) {
					addButton?.visibility = View.VISIBLE
				} else {
					addButton?.visibility = View.GONE
				}
			}
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Saved state takes precedence over the arguments, so a restored fragment keeps its last
		// value; if both are null the flag stays false.
		val bundle = savedInstanceState ?: arguments
		isVisibleAddButton = (bundle?.getBoolean(TAG_IS_VISIBLE_ADD_BUTTON)) ?: false
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putBoolean(TAG_IS_VISIBLE_ADD_BUTTON, isVisibleAddButton)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_draw_tool, container, false)
		penButton = view.findViewById(R.id.draw_control_pen_tool_button) as? PathMarkupManualToggleButton
		eraserButton = view.findViewById(R.id.draw_control_eraser_button) as? PathMarkupManualToggleButton
		undoButton = view.findViewById(R.id.draw_control_undo_button) as? PathMarkupButton
		redoButton = view.findViewById(R.id.draw_control_redo_button) as? PathMarkupButton
		clearButton = view.findViewById(R.id.draw_control_clear_button) as? PathMarkupButton
		laserPointerButton = view.findViewById(R.id.draw_control_laser_pointer_button) as? ManualToggleImageView
		addButton = view.findViewById(R.id.draw_control_add_button)
		// Visibility is applied again here because the setter may have run in onCreate, before
		// addButton existed.
		if (isVisibleAddButton) {
			addButton?.visibility = View.VISIBLE
		} else {
			addButton?.visibility = View.GONE
		}
		view.findViewById<View>(R.id.draw_control_done_button)?.setOnClickListener {
			if (isResumed) {
				// The parent fragment is tried before the activity; if neither implements the
				// interface, the tap is ignored.
				val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

				listener?.onDrawToolDoneButtonClick()
			}
		}
		penButton?.setOnClickListener { penToolButton ->
			if (isResumed) {
				// The button's screen position and size become the rect passed to the listener; a
				// 48 by 48 button at (100, 200) gives Rect(100, 200, 148, 248).
				val position = IntArray(2)
				penToolButton.getLocationOnScreen(position)

				val penToolButtonX = position[0]
				val penToolButtonY = position[1]
				val penToolButtonWidth = penToolButton.width
				val penToolButtonHeight = penToolButton.height

				val penToolButtonRect = Rect(
					penToolButtonX,
					penToolButtonY,
					penToolButtonX + penToolButtonWidth,
					penToolButtonY + penToolButtonHeight
				)

				val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

				listener?.onDrawToolPenToolButtonClick(penToolButtonRect)
			}
		}
		eraserButton?.setOnClickListener {
			if (isResumed) {
				val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

				listener?.onDrawToolEraserButtonClick()
			}
		}
		undoButton?.setOnClickListener {
			if (isResumed) {
				val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

				listener?.onDrawToolUndoButtonClick()
			}
		}
		redoButton?.setOnClickListener {
			if (isResumed) {
				val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

				listener?.onDrawToolRedoButtonClick()
			}
		}
		clearButton?.setOnClickListener {
			if (isResumed) {
				val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

				listener?.onDrawToolClearButtonClick()
			}
		}
		laserPointerButton?.setOnClickListener {
			if (isResumed) {
				val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

				listener?.onDrawToolLaserPointerButtonClick()
			}
		}
		addButton?.setOnClickListener {
			if (isResumed) {
				val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

				listener?.onDrawToolAddButtonClick()
			}
		}
		// When the flag is not true or the view is missing, the button is left as inflated and
		// gets no click listener.
		if ((arguments?.getBoolean(TAG_IS_VISIBLE_SEND_BACK_BUTTON)) == true) {
			val sendBackButton = view.findViewById<View>(R.id.draw_control_send_back_button)

			if (null != sendBackButton) {
				sendBackButton.setVisibility(View.VISIBLE)
				sendBackButton.setOnClickListener {
					if (isResumed) {
						val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

						listener?.onDrawToolSendBackButtonClick()
					}
				}
			}
		}
		return view
	}

	override fun onStart() {
		super.onStart()

		// Each onDrawToolStarted here is paired with onDrawToolStopped in onStop, resolved through
		// the same parent-then-activity lookup.
		val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

		listener?.onDrawToolStarted()
	}

	override fun onStop() {
		super.onStop()

		val listener = parentFragment as? OnDrawToolListener ?: activity as? OnDrawToolListener

		listener?.onDrawToolStopped()
	}

	/**
	 * Pen and eraser can be checked only while the laser pointer is off, and then exactly one of
	 * them is: the eraser when the active tool is ERASER, the pen otherwise. With the laser on,
	 * only the laser button is checked. Undo, redo and clear are enabled according to the
	 * controller's canUndo, canRedo and canClear.
	 */
	fun applyState(it: DrawController) {
		penButton?.isChecked = !(it.isTrajectoryPointerEnabled) && ((it.activeInkTool != InkTool.ERASER))
		eraserButton?.isChecked = !(it.isTrajectoryPointerEnabled) && ((it.activeInkTool == InkTool.ERASER))
		laserPointerButton?.isChecked = it.isTrajectoryPointerEnabled
		undoButton?.isEnabled = it.canUndo()
		redoButton?.isEnabled = it.canRedo()
		clearButton?.isEnabled = it.canClear()
	}
}
