/*
 * Shows a tool, stroke-width and color palette as a full-screen dialog and hands the chosen values
 * back to its host. The starting tool, width and color come from saved state or from the arguments
 * built by create, and are kept in three selected fields that onSaveInstanceState writes back
 * under the same keys. Each button click updates one field and reruns the matching apply method,
 * which unchecks that group's buttons and checks at most one. A touch outside the palette, or a
 * cancel, passes the selection to the parent fragment if it implements the listener, otherwise to
 * the activity.
 */
package tv.dratenix.loilonote.editor

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.ui.ManualToggleButton
import tv.dratenix.loilonote.ui.ManualToggleImageView
import tv.dratenix.loilonote.util.HsvUtils
import tv.dratenix.loilonote.util.ViewUtil
import tv.dratenix.loilonote.util.indexOfNearest
import tv.dratenix.rendering.ink.InkTool

class DrawPaletteFragment : AppCompatDialogFragment() {
    /**
     * Receives the final tool, width and color once the palette closes; the parent fragment is
     * tried first and the activity second.
     */
    interface OnDrawPaletteSelectionListener {
        fun onDrawPaletteToolsSelected(tool: InkTool, width: Float, color: Int)
    }

    companion object {
        /**
         * The tool is stored as its ordinal, so saved bundles and arguments are only read
         * correctly while the InkTool constant order stays the same.
         */
        fun create(tool: InkTool, width: Float, color: Int): DrawPaletteFragment {
            val fragment = DrawPaletteFragment()
            val args = Bundle()
            args.putInt(TOOL_TAG, tool.ordinal)
            args.putFloat(WIDTH_TAG, width)
            args.putInt(COLOR_TAG, color)
            fragment.arguments = args
            return fragment
        }

        private val TOOL_TAG = createTag("tool")
        private val WIDTH_TAG = createTag("width")
        private val COLOR_TAG = createTag("color")

        /**
         * Index i is the width of the button at position i of widthButtons, so these five values
         * must stay in the same order as the buttons listed in onCreateView.
         */
        private val WIDTH_PRESET = listOf(1.0f, 2.0f, 6.0f, 12.0f, 30.0f)
    }

    /**
     * Container whose bounds decide whether a touch on the surrounding view counts as outside the
     * palette.
     */
    private var palette: View? = null

    private var pencilButton: ManualToggleImageView? = null
    private var penButton: ManualToggleImageView? = null
    private var highlighterButton: ManualToggleImageView? = null
    private var brushButton: ManualToggleImageView? = null
    private var toolButtons: List<ManualToggleImageView?>? = null

    private var widthButton1: InkWidthManualToggleButton? = null
    private var widthButton2: InkWidthManualToggleButton? = null
    private var widthButton6: InkWidthManualToggleButton? = null
    private var widthButton12: InkWidthManualToggleButton? = null
    private var widthButton30: InkWidthManualToggleButton? = null
    /**
     * Null entries still take up a position, which keeps each button's index aligned with
     * WIDTH_PRESET even when a cast fails.
     */
    private var widthButtons: List<InkWidthManualToggleButton?>? = null

    private var colorButton1: ManualToggleButton? = null
    private var colorButton2: ManualToggleButton? = null
    private var colorButton3: ManualToggleButton? = null
    private var colorButton4: ManualToggleButton? = null
    private var colorButton5: ManualToggleButton? = null
    private var colorButton6: ManualToggleButton? = null
    private var colorButton7: ManualToggleButton? = null
    private var colorButton8: ManualToggleButton? = null
    private var colorButton9: ManualToggleButton? = null
    private var colorButton10: ManualToggleButton? = null
    private var colorButton11: ManualToggleButton? = null
    private var colorButton12: ManualToggleButton? = null
    private var colorButton13: ManualToggleButton? = null
    private var colorButton14: ManualToggleButton? = null
    private var colorButton15: ManualToggleButton? = null
    /**
     * Each button's tag is expected to hold a color string that Color.parseColor accepts; both the
     * click handler and applyColorSelection read it.
     */
    private var colorButtons: List<ManualToggleButton?>? = null

    private var selectedInkTool = InkTool.PENCIL
    private var selectedInkWidth = DrawPaletteFragment.WIDTH_PRESET.first()
    private var selectedInkColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_DrateNixNote_Dialog_DrawPalette)
        (savedInstanceState ?: arguments)?.let {
            // An ordinal outside the current enum range throws ArrayIndexOutOfBoundsException
            // here.
            selectedInkTool = InkTool.values()[it.getInt(TOOL_TAG)]
            selectedInkWidth = it.getFloat(WIDTH_TAG)
            selectedInkColor = it.getInt(COLOR_TAG)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(TOOL_TAG, selectedInkTool.ordinal)
        outState.putFloat(WIDTH_TAG, selectedInkWidth)
        outState.putInt(COLOR_TAG, selectedInkColor)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Not attached to the container; the dialog adds the view itself.
        val v = inflater.inflate(R.layout.fragment_draw_palette, container, false)

        palette = v.findViewById<View>(R.id.draw_palette_container)

        // The safe casts leave a field null when the view is missing or has another type, and
        // every later use goes through ?. so such buttons are skipped.
        pencilButton = v.findViewById<View>(R.id.draw_palette_pencil_button) as? ManualToggleImageView
        penButton = v.findViewById<View>(R.id.draw_palette_pen_button) as? ManualToggleImageView
        highlighterButton = v.findViewById<View>(R.id.draw_palette_highlighter_button) as? ManualToggleImageView
        brushButton = v.findViewById<View>(R.id.draw_palette_brush_button) as? ManualToggleImageView
        toolButtons = listOf(pencilButton, penButton, highlighterButton, brushButton)

        widthButton1 = v.findViewById<View>(R.id.draw_palette_width_1_button) as? InkWidthManualToggleButton
        widthButton2 = v.findViewById<View>(R.id.draw_palette_width_2_button) as? InkWidthManualToggleButton
        widthButton6 = v.findViewById<View>(R.id.draw_palette_width_6_button) as? InkWidthManualToggleButton
        widthButton12 = v.findViewById<View>(R.id.draw_palette_width_12_button) as? InkWidthManualToggleButton
        widthButton30 = v.findViewById<View>(R.id.draw_palette_width_30_button) as? InkWidthManualToggleButton
        widthButtons = listOf(widthButton1, widthButton2, widthButton6, widthButton12, widthButton30)

        colorButton1 = v.findViewById<View>(R.id.draw_palette_color_1_button) as? ManualToggleButton
        colorButton2 = v.findViewById<View>(R.id.draw_palette_color_2_button) as? ManualToggleButton
        colorButton3 = v.findViewById<View>(R.id.draw_palette_color_3_button) as? ManualToggleButton
        colorButton4 = v.findViewById<View>(R.id.draw_palette_color_4_button) as? ManualToggleButton
        colorButton5 = v.findViewById<View>(R.id.draw_palette_color_5_button) as? ManualToggleButton
        colorButton6 = v.findViewById<View>(R.id.draw_palette_color_6_button) as? ManualToggleButton
        colorButton7 = v.findViewById<View>(R.id.draw_palette_color_7_button) as? ManualToggleButton
        colorButton8 = v.findViewById<View>(R.id.draw_palette_color_8_button) as? ManualToggleButton
        colorButton9 = v.findViewById<View>(R.id.draw_palette_color_9_button) as? ManualToggleButton
        colorButton10 = v.findViewById<View>(R.id.draw_palette_color_10_button) as? ManualToggleButton
        colorButton11 = v.findViewById<View>(R.id.draw_palette_color_11_button) as? ManualToggleButton
        colorButton12 = v.findViewById<View>(R.id.draw_palette_color_12_button) as? ManualToggleButton
        colorButton13 = v.findViewById<View>(R.id.draw_palette_color_13_button) as? ManualToggleButton
        colorButton14 = v.findViewById<View>(R.id.draw_palette_color_14_button) as? ManualToggleButton
        colorButton15 = v.findViewById<View>(R.id.draw_palette_color_15_button) as? ManualToggleButton
        colorButtons = listOf(colorButton1, colorButton2, colorButton3, colorButton4, colorButton5,
                colorButton6, colorButton7, colorButton8, colorButton9, colorButton10, colorButton11,
                colorButton12, colorButton13, colorButton14, colorButton15)

        // Reflects the initial selection in the buttons before any listeners exist.
        applyToolSelection()
        applyWidthSelection()
        applyColorSelection()

        pencilButton?.setOnClickListener {
            selectedInkTool = InkTool.PENCIL
            applyToolSelection()
        }
        brushButton?.setOnClickListener {
            selectedInkTool = InkTool.BRUSH
            applyToolSelection()
        }
        penButton?.setOnClickListener {
            selectedInkTool = InkTool.PEN
            applyToolSelection()
        }
        highlighterButton?.setOnClickListener {
            selectedInkTool = InkTool.HIGHLIGHTER
            applyToolSelection()
        }

        widthButtons?.forEach { button ->
            button?.setOnClickListener {
                // Example: tapping widthButton12 gives index 3, so the width becomes
                // WIDTH_PRESET[3] = 12.0f.
                val index = widthButtons?.indexOf(button) ?: -1
                if (index >= 0) {
                    selectedInkWidth = WIDTH_PRESET[index]
                    applyWidthSelection()
                }
            }
        }
        
        colorButtons?.forEach { button ->
            button?.setOnClickListener {
                // Each color button carries its color string in its tag
                val colorInfo = (it as? View)?.tag as? String ?: return@setOnClickListener
                
                // Throws IllegalArgumentException if the tag string is not a color format
                // Color.parseColor recognises.
                selectedInkColor = Color.parseColor(colorInfo)
                applyColorSelection()
            }
        }

        // This view covers the whole window because of the layout set in onActivityCreated.
        // Returning true consumes an outside touch, while false lets touches inside the palette
        // reach its buttons.
        v.findViewById<View>(R.id.draw_palette_outside).setOnTouchListener { v, event ->
            if (!ViewUtil.bounds(palette).contains(event.x, event.y)) {
                // If neither host implements the listener, the selection is dropped, but the
                // dialog is still dismissed.
                sequenceOf(parentFragment as? OnDrawPaletteSelectionListener, activity as? OnDrawPaletteSelectionListener).firstOrNull { it != null }?.let {
                    it.onDrawPaletteToolsSelected(selectedInkTool, selectedInkWidth, selectedInkColor)
                }
                // dismiss does not trigger onCancel, so the listener is not notified a second
                // time.
                dismiss()
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog window fills the screen so that taps anywhere beyond the palette reach the
        // outside view.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Cancelling, for example with the back button, commits the current selection the same way an
     * outside touch does.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        sequenceOf(parentFragment as? OnDrawPaletteSelectionListener, activity as? OnDrawPaletteSelectionListener).firstOrNull { it != null }?.let {
            it.onDrawPaletteToolsSelected(selectedInkTool, selectedInkWidth, selectedInkColor)
        }
    }

    private fun applyToolSelection() {
        // Clearing every button first keeps at most one tool shown as checked.
        toolButtons?.forEach { it?.setChecked(false) }
        when (selectedInkTool) {
            InkTool.PENCIL -> pencilButton?.setChecked(true)
            InkTool.BRUSH -> brushButton?.setChecked(true)
            InkTool.PEN -> penButton?.setChecked(true)
            InkTool.HIGHLIGHTER -> highlighterButton?.setChecked(true)
            else -> {}
        }
    }

    private fun applyWidthSelection() {
        widthButtons?.forEach {
            it?.setChecked(false)
        }
        // The lambda gives each preset's distance from the current width. For 5.0f the distances
        // are 4, 3, 1, 7 and 25, so the 6.0f button at index 2 is nearest. A saved width outside
        // the presets still checks the closest button.
        val index = WIDTH_PRESET.indexOfNearest {
            Math.abs(it - selectedInkWidth)
        }
        // Guards against a negative index from indexOfNearest before it is used to index the
        // button list.
        if (index >= 0) {
            widthButtons?.get(index)?.setChecked(true)
        }
    }
    
    private fun applyColorSelection() {
        colorButtons?.forEach {
            it?.setChecked(false)
        }
        // Color.colorToHSV fills this array with hue in degrees (0 to 360) and saturation and
        // value each from 0 to 1.
        val hsv = floatArrayOf(0.0f, 0.0f, 0.0f)
        Color.colorToHSV(selectedInkColor, hsv)
        // Nearest button by HSV distance, with hue weighted most
        val index = colorButtons?.indexOfNearest {
            // A button without a String tag scores Float.MAX_VALUE, so it only wins when no button
            // has a tag.
            val colorInfo = (it as? View)?.tag as? String ?: return@indexOfNearest Float.MAX_VALUE
            val itColor = Color.parseColor(colorInfo)
            val itHsv = floatArrayOf(0.0f, 0.0f, 0.0f)
            Color.colorToHSV(itColor, itHsv)
            // Saturation and value differences are each at most 1, so the hue term scaled by 10
            // dominates. For example, a hueLength of 2 with saturation off by 0.1 and value by 0.2
            // scores 20.3.
            return@indexOfNearest HsvUtils.hueLength(itHsv[0], hsv[0]) * 10.0f + Math.abs(itHsv[1] - hsv[1]) + Math.abs(itHsv[2] - hsv[2])
        }
        // The index is null when colorButtons was never set, in which case nothing is checked.
        if (index != null && index >= 0) {
            colorButtons?.get(index)?.setChecked(true)
        }
    }
}
