/*
 * A full-screen dialog for editing a clip's text along with its alignment, font size and colour.
 * The host is the parent fragment if it implements OnEditClipTextListener, or else the activity.
 * Each user change to alignment, size or colour is reported to the host straight away. The text
 * itself is reported only when the dialog closes, through the done button, the keyboard's done
 * action or a cancel. While the dialog is started, a slide observer copies the current clip's
 * style into the controls, and the code keeps those programmatic updates from being reported back
 * as user changes.
 */
package tv.dratenix.loilonote.editor

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatDialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.drateNixActivity
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.HsvUtils
import tv.dratenix.loilonote.util.indexOfNearest
import tv.dratenix.rendering.layers.HorizontalAlignment
import tv.dratenix.rendering.layers.VerticalAlignment
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.TextWith
import tv.dratenix.loilonote.path_markup.PathMarkupView
import tv.dratenix.loilonote.ui.AutoScaleDownTextView
import tv.dratenix.loilonote.ui.DataAdapter

class EditClipTextDialogFragment : AppCompatDialogFragment() {

    /**
     * Callbacks the host gets from this dialog; as a SlideHost it also supplies the
     * registerSlideObserver and unregisterSlideObserver calls used in onStart, onStop and
     * onCancel.
     */
    interface OnEditClipTextListener: SlideHost {
        fun onEditClipTextDialogDismissed(text: String)
        fun onEditClipTextDialogHAlignmentChanged(hAlignment: HorizontalAlignment)
        fun onEditClipTextDialogVAlignmentChanged(vAlignment: VerticalAlignment)
        fun onEditClipTextDialogFontSizeChanged(fontSizeValue: Float)
        fun onEditClipTextDialogForeColorChanged(color: Int)
    }

    private var editText: EditText? = null
    private var doneButton: View? = null
    private var hAlignLeftButton: PathMarkupManualToggleButton? = null
    private var hAlignCenterButton: PathMarkupManualToggleButton? = null
    private var hAlignRightButton: PathMarkupManualToggleButton? = null
    private var vAlignTopButton: PathMarkupManualToggleButton? = null
    private var vAlignMiddleButton: PathMarkupManualToggleButton? = null
    private var vAlignBottomButton: PathMarkupManualToggleButton? = null
    private var fontSizeSpinner: Spinner? = null
    private var foreColorSpinner: Spinner? = null
    // Positions last set from a clip; the deferred selection callback for each is ignored once.
    private var syncedFontSizeIndex = -1
    private var syncedForeColorIndex = -1

    /**
     * Font size choices in spinner order; the spinner position is the index into this list, and
     * each label is read from resources when bound, so it is empty while no context is attached.
     */
    private val fontSizes = listOf(
        TextWith(15f) { context?.getString(R.string.xs) ?: "" },
        TextWith(30f) { context?.getString(R.string.s) ?: "" },
        TextWith(40f) { context?.getString(R.string.m) ?: "" },
        TextWith(50f) { context?.getString(R.string.l) ?: "" },
        TextWith(80f) { context?.getString(R.string.xl) ?: "" }
    )

    /**
     * Reports a user-picked size to the host, skipping the one callback that answers a
     * programmatic selection made by the fontSize setter.
     */
    private val fontSizeChangedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The marker is cleared on every callback, matching or not, so it suppresses at most
            // one report.
            val synced = position == syncedFontSizeIndex
            syncedFontSizeIndex = -1
            if (synced) { return }
            if (position < 0 || position >= fontSizes.size) { return }

            val fontSize = fontSizes[position]
            // The parent fragment is tried before the activity; if neither implements the
            // interface, the change stays local to the spinner.
            val listener =
                parentFragment as? OnEditClipTextListener ?:
                activity as? OnEditClipTextListener
            listener?.onEditClipTextDialogFontSizeChanged(fontSize.value)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Palette in spinner order; spinner positions index into this list, and foreColor maps any
     * colour onto one of these entries.
     */
    private val foreColors = listOf(
        0xFF000000.toInt(),
        0xFFFFFFFF.toInt(),
        0xFFD12E1F.toInt(),
        0xFFE48338.toInt(),
        0xFFFFE600.toInt(),
        0xFFF3C008.toInt(),
        0xFFA4C520.toInt(),
        0xFF09A318.toInt(),
        0xFF6EB7DB.toInt(),
        0xFF0079B7.toInt(),
        0xFFFF9FAB.toInt(),
        0xFFCE579B.toInt(),
        0xFFFAE4D4.toInt(),
        0xFF70411B.toInt(),
        0xFFAAAAAA.toInt()
    )
    /**
     * Works like the font size listener, using the colour list and its own synced marker.
     */
    private val foreColorChangedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val synced = position == syncedForeColorIndex
            syncedForeColorIndex = -1
            if (synced) { return }
            if (position < 0 || position >= foreColors.size) { return }

            // Going through the setter here also re-selects the same position with the listener
            // detached, and the value sent to the host is read back from the spinner.
            foreColor = foreColors[position]
            val listener =
                parentFragment as? OnEditClipTextListener ?:
                activity as? OnEditClipTextListener
            listener?.onEditClipTextDialogForeColorChanged(foreColor)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Copies the new current clip's text style into the controls; a clip without gadgets or text
     * leaves them unchanged. None of these setters notifies the host.
     */
    private val slideObserver = object: SimpleSlideObserver() {
        override fun onCurrentClipChanged(index: Int, currentClip: Clip?) {
            val text = currentClip?.gadgets?.text ?: return
            hAlignment = text.hAlignment
            vAlignment = text.vAlignment
            fontSize = text.fontSize
            foreColor = text.foreColor
        }
    }

    /**
     * Derived only from the toggle states; when neither centre nor right is checked, including
     * when the buttons are missing, it reads as LEFT.
     */
    private var hAlignment: HorizontalAlignment
        get() =
            if (hAlignCenterButton?.isChecked == true) {
                HorizontalAlignment.CENTER
            } else if (hAlignRightButton?.isChecked == true) {
                HorizontalAlignment.RIGHT
            } else {
                HorizontalAlignment.LEFT
            }
        set(value) {
            // Exactly one button is left checked, so the getter reads back the value just set,
            // provided the buttons exist.
            when (value) {
                HorizontalAlignment.CENTER -> {
                    hAlignLeftButton?.isChecked = false
                    hAlignCenterButton?.isChecked = true
                    hAlignRightButton?.isChecked = false
                }
                HorizontalAlignment.RIGHT -> {
                    hAlignLeftButton?.isChecked = false
                    hAlignCenterButton?.isChecked = false
                    hAlignRightButton?.isChecked = true
                }
                else -> {
                    hAlignLeftButton?.isChecked = true
                    hAlignCenterButton?.isChecked = false
                    hAlignRightButton?.isChecked = false
                }
            }
        }

    /**
     * Mirrors hAlignment for the vertical toggles, with TOP as the fallback.
     */
    private var vAlignment: VerticalAlignment
        get() =
            if (vAlignMiddleButton?.isChecked == true) {
                VerticalAlignment.MIDDLE
            } else if (vAlignBottomButton?.isChecked == true) {
                VerticalAlignment.BOTTOM
            } else {
                VerticalAlignment.TOP
            }
        set(value) {
            when (value) {
                VerticalAlignment.MIDDLE -> {
                    vAlignTopButton?.isChecked = false
                    vAlignMiddleButton?.isChecked = true
                    vAlignBottomButton?.isChecked = false
                }
                VerticalAlignment.BOTTOM -> {
                    vAlignTopButton?.isChecked = false
                    vAlignMiddleButton?.isChecked = false
                    vAlignBottomButton?.isChecked = true
                }
                else -> {
                    vAlignTopButton?.isChecked = true
                    vAlignMiddleButton?.isChecked = false
                    vAlignBottomButton?.isChecked = false
                }
            }
        }

    /**
     * Reads as the size at the spinner's position; the setter snaps any value to the nearest
     * listed size.
     */
    private var fontSize: Float
        get() {
            // selectedItemPosition is -1 when nothing is selected, so it is clamped to 0; the
            // value then reads as the first entry, as it also does when there is no spinner.
            val index = Math.max(0, fontSizeSpinner?.selectedItemPosition ?: 0)
            return fontSizes[index].value
        }
        set(value) {
            // The listener is detached and the position marked as synced, so a programmatic
            // selection, whose callback may come after the next layout, doesn't report the clip's
            // own size back to the host as if the user had chosen it.
            val oldFontSizeChangedListener = fontSizeSpinner?.onItemSelectedListener
            fontSizeSpinner?.onItemSelectedListener = null
            try {
                // The key is the distance from the requested size, so 60 gives distances 45, 30,
                // 20, 10 and 20 and picks index 3, the 50 entry.
                val index = fontSizes.indexOfNearest { Math.abs(it.value - value) }
                // A negative index means no match, so the selection is left alone; the finally
                // block still reattaches the listener.
                if (index < 0) { return }
                syncedFontSizeIndex = index
                fontSizeSpinner?.setSelection(index)
            } finally {
                fontSizeSpinner?.onItemSelectedListener = oldFontSizeChangedListener
            }
        }

    /**
     * Reads as the palette entry at the spinner's position, and like fontSize falls back to the
     * first entry; the setter snaps any colour to a palette entry.
     */
    private var foreColor: Int
        get() {
            val index = Math.max(0, foreColorSpinner?.selectedItemPosition ?: 0)
            return foreColors[index]
        }
        set(value) {
            // Detached and marked as synced for the same reason as with font size: the clip's
            // colour must not be echoed back to the host as a user change.
            val oldForeColorChangedListener = foreColorSpinner?.onItemSelectedListener
            foreColorSpinner?.onItemSelectedListener = null
            try {
                val hsv = FloatArray(3)
                Color.colorToHSV(value, hsv)
                // Nearest palette entry in HSV space, hue weighted most
                val index = foreColors.indexOfNearest { col ->
                    val fHsv = FloatArray(3)
                    Color.colorToHSV(col, fHsv)
                    // hsv holds hue, saturation and value for the requested colour, and fHsv holds
                    // the same for the palette entry being scored.
                    val (hH, hS, hV) = hsv
                    val (fH, fS, fV) = fHsv
                    // Hue difference counts ten times as much as saturation or value difference,
                    // so a colour with the nearest hue usually wins even when its brightness
                    // differs more.
                    HsvUtils.hueLength(fH, hH) * 10 + Math.abs(fS - hS) + Math.abs(fV - hV)
                }
                if (index < 0) { return }
                syncedForeColorIndex = index
                foreColorSpinner?.setSelection(index)
            } finally {
                foreColorSpinner?.onItemSelectedListener = oldForeColorChangedListener
            }
        }

    /**
     * Backed directly by the EditText; it reads as an empty string before the view exists or after
     * it is gone.
     */
    private var text: String
        get() =
            editText?.text?.toString() ?: ""
        set(value) {
            editText?.setText(value, TextView.BufferType.EDITABLE)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A frameless dialog in a full-screen theme; onActivityCreated also stretches the window
        // to fill the screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_DrateNixNote_Dialog_FullScreen_EditText)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edit_clip_text, container, false)
        editText = view.findViewById<View>(R.id.edit_clip_text_edit_text) as? EditText
        doneButton = view.findViewById(R.id.edit_clip_text_done_button)
        hAlignLeftButton = view.findViewById<View>(R.id.edit_clip_text_align_left) as? PathMarkupManualToggleButton
        hAlignCenterButton = view.findViewById<View>(R.id.edit_clip_text_align_center) as? PathMarkupManualToggleButton
        hAlignRightButton = view.findViewById<View>(R.id.edit_clip_text_align_right) as? PathMarkupManualToggleButton
        vAlignTopButton = view.findViewById<View>(R.id.edit_clip_text_align_top) as? PathMarkupManualToggleButton
        vAlignMiddleButton = view.findViewById<View>(R.id.edit_clip_text_align_middle) as? PathMarkupManualToggleButton
        vAlignBottomButton = view.findViewById<View>(R.id.edit_clip_text_align_bottom) as? PathMarkupManualToggleButton
        fontSizeSpinner = view.findViewById<View>(R.id.edit_clip_text_size_selector) as? Spinner
        foreColorSpinner = view.findViewById<View>(R.id.edit_clip_text_color_selector) as? Spinner

        // The keyboard's done action goes through the done button, so both paths share one set of
        // checks. Returning false when there is no done button, or for any other action, leaves
        // the key to default handling.
        editText?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doneButton?.performClick() ?: return false
                } else {
                    return false
                }
                return true
            }
        })

        doneButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Skipped when the fragment isn't resumed or when ClickBacklash.accept() refuses
                // the click, so taps arriving at such times do nothing.
                if (isResumed && ClickBacklash.accept()) {
                    editText?.apply {
                        (this@EditClipTextDialogFragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                            ?.hideSoftInputFromWindow(windowToken, 0)
                    }
                    // isResumed is checked again after hiding the keyboard, right before the text
                    // is reported and the dialog is dismissed.
                    if (isResumed) {
                        val listener =
                            parentFragment as? OnEditClipTextListener ?:
                            activity as? OnEditClipTextListener
                        listener?.onEditClipTextDialogDismissed(text)
                        dismiss()
                    }
                }
            }
        })

        // Each alignment button sets its own alignment, which unchecks the other two, and then
        // reports the value read back from the button states.
        hAlignLeftButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }

                hAlignment = HorizontalAlignment.LEFT
                val listener =
                    parentFragment as? OnEditClipTextListener ?:
                    activity as? OnEditClipTextListener
                // Reading back from the buttons means that if a sibling button is missing, the
                // reported value is the getter's fallback and not necessarily the one just set.
                listener?.onEditClipTextDialogHAlignmentChanged(hAlignment)
            }
        })

        hAlignCenterButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }

                hAlignment = HorizontalAlignment.CENTER
                val listener =
                    parentFragment as? OnEditClipTextListener ?:
                    activity as? OnEditClipTextListener
                listener?.onEditClipTextDialogHAlignmentChanged(hAlignment)
            }
        })

        hAlignRightButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }

                hAlignment = HorizontalAlignment.RIGHT
                val listener =
                    parentFragment as? OnEditClipTextListener ?:
                    activity as? OnEditClipTextListener
                listener?.onEditClipTextDialogHAlignmentChanged(hAlignment)
            }
        })

        vAlignTopButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }

                vAlignment = VerticalAlignment.TOP
                val listener =
                    parentFragment as? OnEditClipTextListener ?:
                    activity as? OnEditClipTextListener
                listener?.onEditClipTextDialogVAlignmentChanged(vAlignment)
            }
        })

        vAlignMiddleButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }

                vAlignment = VerticalAlignment.MIDDLE
                val listener =
                    parentFragment as? OnEditClipTextListener ?:
                    activity as? OnEditClipTextListener
                listener?.onEditClipTextDialogVAlignmentChanged(vAlignment)
            }
        })

        vAlignBottomButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }

                vAlignment = VerticalAlignment.BOTTOM
                val listener =
                    parentFragment as? OnEditClipTextListener ?:
                    activity as? OnEditClipTextListener
                listener?.onEditClipTextDialogVAlignmentChanged(vAlignment)
            }
        })

        // Adapters and selection listeners are attached only when a context exists; without one
        // the spinners stay empty and send no reports.
        context?.let { context ->
            fontSizeSpinner?.adapter =
                object: DataAdapter<TextWith<Float>>(
                    context,
                    R.layout.layout_font_size_spinner_on_edit_text_dialog,
                    R.layout.layout_font_size_spinner_dropdown_item, fontSizes)
                {
                    // The same item is bound in two layouts, one for the collapsed spinner and one
                    // for its drop-down rows, and each has its own view id.
                    override fun onBind(view: View, position: Int, type: ViewType) {
                        val item = safeGetItem(position)
                        if (type == ViewType.DROP_DOWN_VIEW) {
                            val itemView =
                                view.findViewById<AutoScaleDownTextView?>(R.id.font_size_spinner_dropdown_item_view)
                            itemView?.text = item.text
                        } else {
                            val itemView =
                                view.findViewById<AutoScaleDownTextView?>(R.id.font_size_spinner_item_view_on_edit_text_dialog)
                            itemView?.text = item.text
                        }
                    }
                }
            // The listener is attached after the adapter is set, and any later programmatic
            // selection goes through the fontSize setter, which detaches it.
            fontSizeSpinner?.onItemSelectedListener = fontSizeChangedListener

            foreColorSpinner?.adapter =
                object : DataAdapter<Int>(
                    context,
                    R.layout.layout_color_spinner_on_edit_text_dialog,
                    R.layout.layout_color_spinner_doropdown_item, foreColors)
                {
                    // Drop-down rows draw a path filled with the palette colour, while the
                    // collapsed spinner shows its label in that colour.
                    override fun onBind(view: View, position: Int, type: ViewType) {
                        val item = safeGetItem(position)
                        if (type == ViewType.DROP_DOWN_VIEW) {
                            view.findViewById<PathMarkupView?>(R.id.color_spinner_dropdown_item_view)
                                ?.setPathColor(item, null)
                        } else {
                            view.findViewById<AutoScaleDownTextView?>(R.id.color_spinner_item_view_on_edit_text_dialog)
                                ?.setTextColor(item)
                        }
                    }
                }
            foreColorSpinner?.onItemSelectedListener = foreColorChangedListener
        } ?: LoiLog.d("context is null")

        // Only a first creation loads the text from the arguments and moves the cursor to its end;
        // a recreated fragment relies on the EditText's saved view state.
        if (savedInstanceState == null) {
            val initialText = arguments?.getString(TEXT_TAG) ?: ""
            text = initialText
            editText?.setSelection(initialText.length)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Touching outside doesn't close the dialog, so it is closed by the done button or a
        // back-press cancel, which goes through onCancel.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onStart() {
        super.onStart()
        // While the dialog is visible, the activity's system bar handling is suspended, and onStop
        // resumes it.
        drateNixActivity?.apply {
            suspendSystemBarsControl()
        }
        val listener =
            parentFragment as? OnEditClipTextListener ?:
            activity as? OnEditClipTextListener
        // The observer is registered only between onStart and onStop, so clip changes while the
        // dialog is stopped are not mirrored.
        listener?.registerSlideObserver(slideObserver)
    }

    override fun onStop() {
        super.onStop()
        drateNixActivity?.apply {
            resumeSystemBarsControl()
        }
        val listener =
            parentFragment as? OnEditClipTextListener ?:
            activity as? OnEditClipTextListener
        listener?.unregisterSlideObserver(slideObserver)
    }

    /**
     * A cancel reports the current text just as the done button does, so edits are kept whichever
     * way the dialog closes. The observer is unregistered here as well as in onStop.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        val listener =
            parentFragment as? OnEditClipTextListener ?:
            activity as? OnEditClipTextListener
        listener?.apply {
            onEditClipTextDialogDismissed(text)
            unregisterSlideObserver(slideObserver)
        }
    }

    companion object {
        val TEXT_TAG = createTag("text")

        /**
         * The initial text is kept in the arguments under TEXT_TAG, so it stays available when the
         * fragment is recreated, and onCreateView reads it only on first creation.
         */
        fun newInstance(text: String): EditClipTextDialogFragment =
            EditClipTextDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(TEXT_TAG, text)
                }
            }
    }

}
