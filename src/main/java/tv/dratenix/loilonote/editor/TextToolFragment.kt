/*
 * Lets the user edit the text settings of a slide's current clip: a horizontal and a vertical
 * alignment group, a font-size spinner and a foreground-colour spinner. The host is the parent
 * fragment if it implements OnTextToolListener, otherwise the activity, and it is looked up again
 * on every event. User input writes into currentClip.gadgets.text and calls refresh(). In the
 * other direction, a slide observer registered between onStart and onStop copies a newly current
 * clip's settings back into the controls. That sync records a one-shot synced spinner index so the
 * late selection callback does not write the snapped value back into the clip.
 */
package tv.dratenix.loilonote.editor

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import kotlin.math.abs
import kotlin.math.max
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.path_markup.PathMarkupView
import tv.dratenix.loilonote.ui.AutoScaleDownTextView
import tv.dratenix.loilonote.ui.DataAdapter
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.HsvUtils
import tv.dratenix.loilonote.util.indexOfNearest
import tv.dratenix.rendering.layers.HorizontalAlignment
import tv.dratenix.rendering.layers.VerticalAlignment
import tv.dratenix.utils.TextWith

/**
 * Holds no host reference, so every handler finds the host through parentFragment or activity at
 * the moment it runs and does nothing when neither implements OnTextToolListener.
 */
class TextToolFragment: Fragment() {
    /**
     * Contract the host must meet; besides these four callbacks, this class uses slide,
     * registerSlideObserver and unregisterSlideObserver from SlideHost.
     */
    interface OnTextToolListener: SlideHost {
        fun onTextToolAddButtonClicked()
        fun onTextToolDoneButtonClicked()
        fun onTextToolStarting()
        fun onTextToolStopped()
    }

    //******************************************************************
    // Private Fields
    //******************************************************************

    private var hAlignLeftButton: PathMarkupManualToggleButton? = null
    /**
     * The six alignment buttons stay null until onCreateView binds them; setHAlignment and
     * setVAlignment keep exactly one button of each triple checked.
     */
    private var hAlignCenterButton: PathMarkupManualToggleButton? = null
    private var hAlignRightButton: PathMarkupManualToggleButton? = null
    private var vAlignTopButton: PathMarkupManualToggleButton? = null
    private var vAlignMiddleButton: PathMarkupManualToggleButton? = null
    private var vAlignBottomButton: PathMarkupManualToggleButton? = null

    /**
     * Spinner positions map one-to-one onto indexes in fontSizes.
     */
    private var fontSizeSpinner: Spinner? = null
    // Position last set from a clip; the deferred selection callback for it is ignored once.
    private var syncedFontSizeIndex = -1
    /**
     * Each entry pairs a size value with a label lambda; the lambda reads context when it is
     * called, so a label becomes an empty string while the fragment is detached.
     */
    private val fontSizes = listOf(
        TextWith(15f) { context?.getString(R.string.xs) ?: "" },
        TextWith(30f) { context?.getString(R.string.s) ?: "" },
        TextWith(40f) { context?.getString(R.string.m) ?: "" },
        TextWith(50f) { context?.getString(R.string.l) ?: "" },
        TextWith(80f) { context?.getString(R.string.xl) ?: "" }
    )

    /**
     * Spinner positions map one-to-one onto indexes in foreColors.
     */
    private var foreColorSpinner: Spinner? = null
    /**
     * One-shot marker with the same role as syncedFontSizeIndex, for the colour spinner; -1 means
     * nothing is pending.
     */
    private var syncedForeColorIndex = -1
    /**
     * All entries are fully opaque, and the list order is the spinner order; index 0 is also the
     * fallback used by getForeColor.
     */
    private val foreColors = listOf(
        Color.argb(255, 0, 0, 0),
        Color.argb(255, 255, 255, 255),
        Color.argb(255, 209,46,31),
        Color.argb(255, 228,131,56),
        Color.argb(255, 255,230,0),
        Color.argb(255, 243,192,8),
        Color.argb(255, 164,197,32),
        Color.argb(255, 9,163,24),
        Color.argb(255, 110,183,219),
        Color.argb(255, 0,121,183),
        Color.argb(255, 255,159,171),
        Color.argb(255, 206,87,155),
        Color.argb(255, 250,228,212),
        Color.argb(255, 112,65,27),
        Color.argb(255, 170,170,170)
    )

    //******************************************************************
    // Private Switchers
    //******************************************************************

    private fun getHAlignment(): HorizontalAlignment {
        // Center is checked before right, so if both were somehow checked CENTER wins; with
        // neither checked, or with unbound views, the result is LEFT.
        if (hAlignCenterButton?.isChecked == true) return HorizontalAlignment.CENTER
        if (hAlignRightButton?.isChecked == true) return HorizontalAlignment.RIGHT
        return HorizontalAlignment.LEFT
    }

    /**
     * The else branch covers LEFT and any other enum value, so an unknown alignment shows as left.
     */
    private fun setHAlignment(align: HorizontalAlignment) {
        when (align) {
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
     * Middle is checked before bottom; TOP is the fallback when neither is checked or the views
     * are unbound.
     */
    private fun getVAlignment(): VerticalAlignment {
        if (vAlignMiddleButton?.isChecked == true) return VerticalAlignment.MIDDLE
        if (vAlignBottomButton?.isChecked == true) return VerticalAlignment.BOTTOM
        return VerticalAlignment.TOP
    }

    /**
     * The else branch covers TOP and any other enum value.
     */
    private fun setVAlignment(align: VerticalAlignment) {
        when (align) {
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

    private fun getFontSize(): Float {
        // selectedItemPosition is -1 when nothing is selected, and a null spinner gives 0, so
        // max() clamps both cases to index 0; for example, -1 becomes 0 and the method returns the
        // first size.
        val index = max(0, fontSizeSpinner?.selectedItemPosition ?: 0)
        return fontSizes[index].value
    }

    /**
     * Marks the synced position while syncing the spinner to the clip, so the selection callback,
     * which may come after the next layout, does not write the snapped size back into the clip and
     * refresh it. The finally block restores the detached listener even when the early return runs.
     */
    private fun setFontSize(value: Float) {
        val listener = fontSizeSpinner?.onItemSelectedListener
        // Detaching the listener covers a callback delivered inside setSelection; the synced index
        // covers one delivered later.
        fontSizeSpinner?.onItemSelectedListener = null
        try {
            // Picks the entry whose value is closest to the clip's size; for example, 33 gives
            // distances 18, 3, 7, 17, 47, so index 1 is selected.
            val index = fontSizes.indexOfNearest { fontSize ->
                val v = fontSize.value
                abs(v - value)
            }
            // A negative index means no match; the spinner and the synced marker are then left
            // unchanged.
            if (index < 0) return
            // Set before setSelection so that the marker is already in place whenever the callback
            // arrives.
            syncedFontSizeIndex = index
            fontSizeSpinner?.setSelection(index)
        } finally {
            fontSizeSpinner?.onItemSelectedListener = listener
        }
    }

    private fun getForeColor(): Int {
        // Clamped like getFontSize: no selection or no spinner reads as the first palette entry.
        val index = max(0, foreColorSpinner?.selectedItemPosition ?: 0)
        return foreColors[index]
    }

    /**
     * Same synced position as setFontSize: moving the spinner to match the clip must not write the
     * palette colour over the clip's exact colour.
     */
    private fun setForeColor(color: Int) {
        val listener = foreColorSpinner?.onItemSelectedListener
        foreColorSpinner?.onItemSelectedListener = null
        try {
            // Color.colorToHSV fills hue in degrees and saturation and value in 0..1 from the RGB
            // channels only, so clip colours that differ only in alpha match the same palette
            // entry.
            val hsv = floatArrayOf(0f, 0f, 0f)
            Color.colorToHSV(color, hsv)
            // The hue term is multiplied by ten, so it outweighs the saturation and value
            // differences, which can each be at most 1.
            val index = foreColors.indexOfNearest { fec ->
                val hsvEc = floatArrayOf(0f, 0f, 0f)
                Color.colorToHSV(fec, hsvEc)
                val h = hsvEc[0]
                val ph = hsv[0]
                val s = hsvEc[1]
                val ps = hsv[1]
                val v = hsvEc[2]
                val pv = hsv[2]
                (HsvUtils.hueLength(h, ph) * 10f) + abs(s - ps) + abs(v - pv)
            }
            if (index < 0) return
            // Marked before setSelection for the same reason as in setFontSize.
            syncedForeColorIndex = index
            foreColorSpinner?.setSelection(index)
        } finally {
            foreColorSpinner?.onItemSelectedListener = listener
        }
    }

    //******************************************************************
    // Event Listeners
    //******************************************************************

    private val fontSizeChangedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The marker is reset on every callback, so it suppresses at most one callback; a
            // later user pick of the same position writes normally.
            val synced = position == syncedFontSizeIndex
            syncedFontSizeIndex = -1
            if (synced) return
            // Guards against positions outside the list before indexing.
            if (position < 0 || position >= fontSizes.size) return
            val fontSize = fontSizes[position]
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            // Does nothing if there is no host, no slide or no current clip; otherwise it stores
            // the size and calls refresh() so the clip reflects it.
            listener?.slide?.currentClip?.apply {
                gadgets.text.fontSize = fontSize.value
                refresh()
            }
        }

        // Clearing the selection leaves the clip unchanged.
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    private val foreColorChangedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Same one-shot suppression as the font-size callback, using syncedForeColorIndex.
            val synced = position == syncedForeColorIndex
            syncedForeColorIndex = -1
            if (synced) return
            if (position < 0 || position >= foreColors.size) return
            val foreColor = foreColors[position]
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            // Stores the exact palette colour in the clip, then calls refresh().
            listener?.slide?.currentClip?.apply {
                gadgets.text.foreColor = foreColor
                refresh()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    private val slideObserver = object: SimpleSlideObserver() {
        // Receives the clip that becomes current while the observer is registered between onStart
        // and onStop.
        override fun onCurrentClipChanged(index: Int, clip: Clip?) {
            // A null clip or a null text gadget leaves every control showing its previous state.
            val textInfo = clip?.gadgets?.text ?: return
            setHAlignment(textInfo.hAlignment)
            setVAlignment(textInfo.vAlignment)
            // The size and colour setters mark their synced positions, so this sync does not write
            // back into the same clip.
            setFontSize(textInfo.fontSize)
            setForeColor(textInfo.foreColor)
        }
    }

    //******************************************************************
    // Override Fragment
    //******************************************************************

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passes attachToRoot false because the fragment manager attaches the returned view.
        val view = inflater.inflate(R.layout.fragment_text_tool, container, false)

        hAlignLeftButton = view.findViewById(R.id.text_tool_h_align_left)
        hAlignCenterButton = view.findViewById(R.id.text_tool_h_align_center)
        hAlignRightButton = view.findViewById(R.id.text_tool_h_align_right)

        vAlignTopButton = view.findViewById(R.id.text_tool_v_align_top)
        vAlignMiddleButton = view.findViewById(R.id.text_tool_v_align_middle)
        vAlignBottomButton = view.findViewById(R.id.text_tool_v_align_bottom)

        fontSizeSpinner = view.findViewById(R.id.text_tool_font_size)
        foreColorSpinner = view.findViewById(R.id.text_tool_fore_color)

        // The button is optional in the layout; the safe calls skip wiring when it is absent.
        val doneButton: View? = view.findViewById(R.id.text_tool_done_button)
        doneButton?.setOnClickListener {
            // Clicks that arrive while the fragment is not resumed are ignored.
            if (!isResumed) return@setOnClickListener
            // A click is dropped when ClickBacklash.accept() returns false.
            if (!ClickBacklash.accept()) return@setOnClickListener
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            listener?.onTextToolDoneButtonClicked()
        }

        // Each alignment handler first updates its button group, then reads the group back through
        // getHAlignment or getVAlignment, so the clip gets what the buttons now show.
        hAlignLeftButton?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            setHAlignment(HorizontalAlignment.LEFT)
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            listener?.slide?.currentClip?.apply {
                gadgets.text.hAlignment = getHAlignment()
                refresh()
            }
        }
        hAlignCenterButton?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            setHAlignment(HorizontalAlignment.CENTER)
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            listener?.slide?.currentClip?.apply {
                gadgets.text.hAlignment = getHAlignment()
                refresh()
            }
        }
        hAlignRightButton?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            setHAlignment(HorizontalAlignment.RIGHT)
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            listener?.slide?.currentClip?.apply {
                gadgets.text.hAlignment = getHAlignment()
                refresh()
            }
        }
        // Same pattern as the horizontal handlers, for the vertical group.
        vAlignTopButton?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            setVAlignment(VerticalAlignment.TOP)
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            listener?.slide?.currentClip?.apply {
                gadgets.text.vAlignment = getVAlignment()
                refresh()
            }
        }
        vAlignMiddleButton?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            setVAlignment(VerticalAlignment.MIDDLE)
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            listener?.slide?.currentClip?.apply {
                gadgets.text.vAlignment = getVAlignment()
                refresh()
            }
        }
        vAlignBottomButton?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            setVAlignment(VerticalAlignment.BOTTOM)
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            listener?.slide?.currentClip?.apply {
                gadgets.text.vAlignment = getVAlignment()
                refresh()
            }
        }

        // Binds the entry's label into the dropdown row or the closed view, depending on the view
        // type.
        fontSizeSpinner?.adapter = object: DataAdapter<TextWith<Float>>(requireContext(), R.layout.layout_font_size_spinner_item, R.layout.layout_font_size_spinner_dropdown_item, fontSizes) {
            override fun onBind(view: View, position: Int, type: ViewType) {
                val fontSize = safeGetItem(position)
                if (type == ViewType.DROP_DOWN_VIEW) {
                    view.findViewById<AutoScaleDownTextView>(R.id.font_size_spinner_dropdown_item_view)?.apply {
                        text = fontSize.text
                    }
                }
                else {
                    view.findViewById<AutoScaleDownTextView>(R.id.font_size_spinner_item_view)?.apply {
                        text = fontSize.text
                    }
                }
            }
        }
        // The listener is attached only after the adapter is set.
        fontSizeSpinner?.onItemSelectedListener = fontSizeChangedListener

        // Dropdown rows show the colour as a path swatch; the closed spinner shows it as text
        // colour.
        foreColorSpinner?.adapter = object: DataAdapter<Int>(requireContext(), R.layout.layout_color_spinner_item_text, R.layout.layout_color_spinner_doropdown_item, foreColors) {
            override fun onBind(view: View, position: Int, type: ViewType) {
                val color = safeGetItem(position)
                if (type == ViewType.DROP_DOWN_VIEW) {
                    view.findViewById<PathMarkupView>(R.id.color_spinner_dropdown_item_view)?.apply {
                        setPathColor(color, null)
                    }
                }
                else {
                    view.findViewById<AutoScaleDownTextView>(R.id.color_spinner_item_text_view)?.apply {
                        setTextColor(color)
                    }
                }
            }
        }
        foreColorSpinner?.onItemSelectedListener = foreColorChangedListener

        // Uses the same resumed and ClickBacklash guards as the done button.
        val addButton: View? = view.findViewById(R.id.text_tool_add_button)
        addButton?.setOnClickListener {
            if (!isResumed) return@setOnClickListener
            if (!ClickBacklash.accept()) return@setOnClickListener
            val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
            listener?.onTextToolAddButtonClicked()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // The observer is registered before onTextToolStarting, and onStop calls onTextToolStopped
        // before unregistering, so the observer is in place across both host calls.
        val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
        listener?.apply {
            registerSlideObserver(slideObserver)
            onTextToolStarting()
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here, in the reverse order of onStart, means stopped fragments receive no
        // clip changes.
        val listener = (parentFragment as? OnTextToolListener) ?: (activity as? OnTextToolListener)
        listener?.apply {
            onTextToolStopped()
            unregisterSlideObserver(slideObserver)
        }
    }
}
