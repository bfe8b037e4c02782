/*
 * Drives the card editor's toolbar: it shows or hides each tool button to suit the card on screen
 * and forwards taps to a host, resolved on every use as the parent fragment if it implements
 * OnEditorToolListener, otherwise the activity. Between onStart and onStop it is registered as a
 * slide observer on that host. Each current-clip change then resets visibilities, checked states,
 * both spinner selections and the guidance popup. The spinners map positions to shared duration
 * presets and background colors. Copy-all and delete pass through a confirm dialog whose result
 * arrives in onConfirmDialogConfirmed.
 */
package tv.dratenix.loilonote.editor

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.PopupWindow
import android.widget.Spinner
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.DrawnClip
import tv.dratenix.loilonote.model.clip.MapClip
import tv.dratenix.loilonote.model.clip.TextClip
import tv.dratenix.loilonote.model.clip.WebClip
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.path_markup.PathMarkupView
import tv.dratenix.loilonote.ui.AutoScaleDownTextView
import tv.dratenix.loilonote.ui.DataAdapter
import tv.dratenix.loilonote.ui.ManualToggleButton
import tv.dratenix.loilonote.ui.ManualToggleImageView
import tv.dratenix.loilonote.ui.SyncCountView
import tv.dratenix.loilonote.ui.WrapLayout
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.indexOfNearest
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.TextWith

/**
 * カード編集用のツールボタン群を表示するEditorToolFragment
 */
class EditorToolFragment : Fragment(), ConfirmDialogFragment.OnConfirmedListener {
    /**
     * EditorToolFragmentを内包できるコンポーネントが実装すべきインターフェース
     */
    interface OnEditorToolListener : SlideHost {
        /** もどるボタンがタップされたとき */
        fun onEditorToolBackButtonClicked()
        /** フリーハンドカードを追加するボタンがタップされたとき */
        fun onEditorToolAddDrawCardButtonClicked()
        /** テキストカードを追加するボタンがタップされたとき */
        fun onEditorToolAddTextCardButtonClicked()
        /** このカードのみコピーするボタンがタップされたとき */
        fun onEditorToolCopyThisCardOnlyButtonClicked()
        /** すべてのカードをコピーするボタンがタップされたとき */
        fun onEditorToolCopyAllCardButtonClicked()
        /** 写真カードを追加するボタンがタップされたとき */
        fun onEditorToolPhotoButtonClicked()
        /** ビデオカードを追加するボタンがタップされたとき */
        fun onEditorToolVideoButtonClicked()
        /** Pickカードを追加するボタンがタップされたとき */
        fun onEditorToolPickButtonClicked()
        /** ウェブカードを追加するボタンがタップされたとき */
        fun onEditorToolAddWebCardButtonClicked()
        /** 地図カードを追加するボタンがタップされたとき */
        fun onEditorToolAddMapCardButtonClicked()
        /** フリーハンドの書き込みを編集するボタンがタップされたとき */
        fun onEditorToolDrawButtonClicked()
        /** テキストを編集するボタンがタップされたとき */
        fun onEditorToolTextButtonClicked()
        /** 録音ボタンがタップされたとき */
        fun onEditorToolRecordingButtonClicked()
        /** アニメーションの種類を選択するボタンがタップされたとき */
        fun onEditorToolAnimationButtonClicked()
        /** 背景色が選択されたとき */
        fun onEditorToolBackColorSelected(color: Int)
        /** Music曲選択ボタンがタップされたとき */
        fun onEditorToolMusicButtonClicked()
        /** 表示時間が変更されたとき */
        fun onEditorToolDurationSelected(durationUs: Long)
        /** ウェブカード編集ボタンがタップされたとき */
        fun onEditorToolWebButtonClicked()
        /** 注釈トグルボタンがタップされたとき */
        fun onEditorToolToggleAnnotationButtonClicked()
        /** 削除ボタンがタップされたとき */
        fun onEditorToolDeleteButtonClicked()
        /** 書き出しボタンがタップされたとき */
        fun onEditorToolExportButtonClicked()
        /** 画面共有ボタンがタップされたとき */
        fun onEditorToolScreenSharingButtonClicked()
        /** 追加/その他ポップアップが開いたとき */
        fun onEditorToolPopupShowing()
        /** 開始時 */
        fun onEditorToolStarted()
        /** 停止時 */
        fun onEditorToolStopped()
    }

    /**
     * Root of the button row; it is passed, with the anchor button, to the guide view's
     * requestOffsetLayout call.
     */
    private var wrapLayout: WrapLayout? = null
    private var drawButton: View? = null
    private var textButton: View? = null
    /**
     * Checked state mirrors whether the current card has a narration asset. It is re-synced on
     * every clip change, even in the screen-sharing branch where the button is then hidden.
     */
    private var recordingButton: PathMarkupManualToggleButton? = null
    private var animationButton: View? = null
    /**
     * Positions index backColors. It is shown only for audio, drawn and text cards, the types
     * whose content color is synced into it.
     */
    private var backgroundSpinner: Spinner? = null
    private var musicButton: View? = null
    /**
     * Positions index durations. It is hidden for video, audio and screen-sharing cards, and left
     * at its last position for video and audio because those branches do not sync it.
     */
    private var durationSpinner: Spinner? = null
    // Positions last set from a card; the deferred selection callback for each is ignored once.
    private var syncedDurationIndex = -1
    /**
     * A value of -1 means no sync is pending; no list index equals it, so nothing is suppressed in
     * that state.
     */
    private var syncedBackColorIndex = -1
    /**
     * Checked only while the current web card already has a URI; unchecked and hidden for every
     * other card type.
     */
    private var webButton: PathMarkupManualToggleButton? = null
    private var mapButton: View? = null
    /**
     * Visible only when the card has an annotation asset. Its checked state is never taken from
     * the clip; only setAnnotationButtonChecked changes it.
     */
    private var toggleAnnotationButton: ManualToggleImageView? = null
    private var addButton: View? = null
    /**
     * Non-null only while the add menu is on screen. Both the dismiss listener and dismissAddPopup
     * clear it, so the next tap builds a new window.
     */
    private var addPopup: PopupWindow? = null
    private var moreButton: View? = null
    private var morePopup: PopupWindow? = null
    /**
     * Export submenu, kept in its own field because it is opened just as morePopup closes and
     * stays up after it.
     */
    private var morePopupSubmenu: PopupWindow? = null
    /**
     * Hint bubble that points at the tool which fills an empty card. Its text and anchor are
     * replaced on each clip change.
     */
    private var editorToolGuideView: EditorToolGuideView? = null
    private var screenSharingButton: ManualToggleButton? = null
    /**
     * Ready/receiver counter for screen sharing; only showScreenSharingSyncCount and
     * hideScreenSharingSyncCount touch it.
     */
    private var screenSharingSyncCount: SyncCountView? = null

    /**
     * The marker is compared and then cleared before anything else, so at most one callback per
     * sync is swallowed and the next callback for any position is reported.
     */
    private val durationSpinnerItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val synced = position == syncedDurationIndex
            syncedDurationIndex = -1
            if (synced) return
            // The range check keeps a stray position from indexing durations; with an empty preset
            // list the range 0..-1 is empty and nothing is sent. The value is in microseconds, as
            // onEditorToolDurationSelected expects.
            if (position in 0..(durations.size - 1)) {
                val us = durations[position].value
                // The host is looked up on every event instead of being cached. If neither the
                // parent fragment nor the activity implements the interface, the ?. call skips the
                // notification.
                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolDurationSelected(us)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Same one-shot suppression as the duration listener, keyed on syncedBackColorIndex. What
     * reaches the host is the preset ARGB value at that position, not the card's original color.
     */
    private val backgroundSpinnerItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val synced = position == syncedBackColorIndex
            syncedBackColorIndex = -1
            if (synced) return
            if (position in 0..(backColors.size - 1)) {
                val backColor = backColors[position]
                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolBackColorSelected(backColor)
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Registered with the host in onStart and removed in onStop, so clip changes reconfigure the
     * toolbar only while the fragment is started.
     */
    private val slideObserver = object : SimpleSlideObserver() {
        override fun onCurrentClipChanged(position: Int, currentClip: Clip?) {
            // スライドなし
            if (currentClip == null) {
                // The early return also skips showGuide at the end, so only button visibility
                // changes on this path.
                this@EditorToolFragment.hideAllButtons()
                return
            }

            // スライド表示中
            val slideHost = this@EditorToolFragment.parentFragment as? SlideHost ?: this@EditorToolFragment.activity as? SlideHost
            if (slideHost?.isScreenSharing ?: false) { // 画面共有カードの場合
                // A screen-sharing card leaves only the draw button and the checked screen-sharing
                // button visible. The narration state and duration are still synced while hidden,
                // and the return skips the teacher check and showGuide.
                drawButton?.visibility = View.VISIBLE
                textButton?.visibility = View.GONE
                recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                recordingButton?.visibility = View.GONE
                backgroundSpinner?.visibility = View.GONE
                selectDurationSpinnerItem(currentClip.durationUs)
                durationSpinner?.visibility = View.GONE
                webButton?.visibility = View.GONE
                toggleAnnotationButton?.visibility = View.GONE
                addButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE

                screenSharingButton?.setChecked(true)
                screenSharingButton?.visibility = View.VISIBLE
                return
            } else { // 画面共有カード以外の場合
                // Every non-sharing card unchecks the button here; its visibility is decided per
                // type below.
                screenSharingButton?.setChecked(false)
            }

            // 先生アカウントでコースが設定されている場合に共有ボタンを表示する
            val drateNixApp = this@EditorToolFragment.getDrateNixApp()
            // Any null along the session chain counts as not a teacher or as no course.
            val userSession = drateNixApp?.userSession
            val isTeacher = userSession?.signedInUser?.user?.isTeacher ?: false
            val course = userSession?.note?.course
            // A course id of 0 is treated like no course. Example: a teacher whose note has no
            // course gets course?.id ?: 0L = 0 and the button is GONE; a student with course id 12
            // also gets GONE because isTeacher is false.
            val showScreenSharingButton = if (isTeacher && (course?.id ?: 0L) != 0L) View.VISIBLE else View.GONE


            // Every listed type shows draw, text, recording, add and more, and sets the sharing
            // button from the check above. They differ in whether the background and duration
            // spinners appear and whether the web button is shown.
            when (currentClip.type) {
                Clip.Type.PICTURE -> { // 写真カードの場合
                    drawButton?.visibility = View.VISIBLE
                    textButton?.visibility = View.VISIBLE
                    recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                    recordingButton?.visibility = View.VISIBLE

                    backgroundSpinner?.visibility = View.GONE

                    // Syncing through selectDurationSpinnerItem marks the position, so the
                    // resulting selection callback is ignored instead of being written back to the
                    // card.
                    selectDurationSpinnerItem(currentClip.durationUs)
                    durationSpinner?.visibility = View.VISIBLE

                    webButton?.visibility = View.GONE
                    webButton?.setChecked(false)
                    toggleAnnotationButton?.visibility = getToggleAnnotationButtonVisibility(currentClip)
                    addButton?.visibility = View.VISIBLE
                    moreButton?.visibility = View.VISIBLE
                    screenSharingButton?.visibility = showScreenSharingButton
                }
                // Video cards hide the duration spinner without syncing it, so it keeps the
                // position the previous card left.
                Clip.Type.VIDEO -> { // ビデオカードの場合
                    drawButton?.visibility = View.VISIBLE
                    textButton?.visibility = View.VISIBLE
                    recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                    recordingButton?.visibility = View.VISIBLE

                    animationButton?.visibility = View.GONE
                    backgroundSpinner?.visibility = View.GONE
                    durationSpinner?.visibility = View.GONE
                    webButton?.visibility = View.GONE
                    webButton?.setChecked(false)
                    toggleAnnotationButton?.visibility = getToggleAnnotationButtonVisibility(currentClip)
                    addButton?.visibility = View.VISIBLE
                    moreButton?.visibility = View.VISIBLE
                    screenSharingButton?.visibility = showScreenSharingButton
                }
                Clip.Type.AUDIO -> { // オーディオカードの場合
                    drawButton?.visibility = View.VISIBLE
                    textButton?.visibility = View.VISIBLE
                    recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                    recordingButton?.visibility = View.VISIBLE

                    animationButton?.visibility = View.GONE
                    // The cast assumes a clip of type AUDIO is an AudioClip, or it throws
                    // ClassCastException. The content color is matched to the nearest preset, so a
                    // color not in backColors still selects a position.
                    val color = (currentClip as AudioClip).content.color
                    selectBackgroundSpinnerColor(color)
                    backgroundSpinner?.visibility = View.VISIBLE
                    durationSpinner?.visibility = View.GONE
                    webButton?.visibility = View.GONE
                    webButton?.setChecked(false)
                    toggleAnnotationButton?.visibility = getToggleAnnotationButtonVisibility(currentClip)
                    addButton?.visibility = View.VISIBLE
                    moreButton?.visibility = View.VISIBLE
                    screenSharingButton?.visibility = showScreenSharingButton
                }
                // PDF cards get the same controls as picture cards: the duration spinner but no
                // background spinner.
                Clip.Type.PDF -> { // PDFカードの場合
                    drawButton?.visibility = View.VISIBLE
                    textButton?.visibility = View.VISIBLE
                    recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                    recordingButton?.visibility = View.VISIBLE

                    backgroundSpinner?.visibility = View.GONE

                    selectDurationSpinnerItem(currentClip.durationUs)
                    durationSpinner?.visibility = View.VISIBLE

                    webButton?.visibility = View.GONE
                    webButton?.setChecked(false)
                    toggleAnnotationButton?.visibility = getToggleAnnotationButtonVisibility(currentClip)
                    addButton?.visibility = View.VISIBLE
                    moreButton?.visibility = View.VISIBLE
                    screenSharingButton?.visibility = showScreenSharingButton
                }
                // Drawn and text cards are the types that show both spinners. The background
                // spinner starts at the preset nearest to the content color.
                Clip.Type.DRAWN -> { // フリーハンドカードの場合
                    drawButton?.visibility = View.VISIBLE
                    textButton?.visibility = View.VISIBLE
                    recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                    recordingButton?.visibility = View.VISIBLE

                    val color = (currentClip as DrawnClip).content.color
                    selectBackgroundSpinnerColor(color)
                    backgroundSpinner?.visibility = View.VISIBLE
                    selectDurationSpinnerItem(currentClip.durationUs)
                    durationSpinner?.visibility = View.VISIBLE
                    webButton?.visibility = View.GONE
                    webButton?.setChecked(false)
                    toggleAnnotationButton?.visibility = getToggleAnnotationButtonVisibility(currentClip)
                    addButton?.visibility = View.VISIBLE
                    moreButton?.visibility = View.VISIBLE
                    screenSharingButton?.visibility = showScreenSharingButton
                }
                Clip.Type.TEXT -> { // テキストカードの場合
                    drawButton?.visibility = View.VISIBLE
                    textButton?.visibility = View.VISIBLE
                    recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                    recordingButton?.visibility = View.VISIBLE

                    val color = (currentClip as TextClip).content.color
                    selectBackgroundSpinnerColor(color)
                    backgroundSpinner?.visibility = View.VISIBLE
                    selectDurationSpinnerItem(currentClip.durationUs)
                    durationSpinner?.visibility = View.VISIBLE
                    webButton?.visibility = View.GONE
                    webButton?.setChecked(false)
                    toggleAnnotationButton?.visibility = getToggleAnnotationButtonVisibility(currentClip)
                    addButton?.visibility = View.VISIBLE
                    moreButton?.visibility = View.VISIBLE
                    screenSharingButton?.visibility = showScreenSharingButton
                }
                // Only web cards show webButton. It is checked when a page is already set, the
                // reverse of the guide condition in showGuide, which hints only while uri is null.
                Clip.Type.WEB -> { // ウェブカードの場合
                    drawButton?.visibility = View.VISIBLE
                    textButton?.visibility = View.VISIBLE
                    recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                    recordingButton?.visibility = View.VISIBLE

                    backgroundSpinner?.visibility = View.GONE

                    selectDurationSpinnerItem(currentClip.durationUs)
                    durationSpinner?.visibility = View.VISIBLE
                    webButton?.visibility = View.VISIBLE
                    webButton?.setChecked((currentClip as WebClip).content.uri != null)
                    toggleAnnotationButton?.visibility = getToggleAnnotationButtonVisibility(currentClip)
                    addButton?.visibility = View.VISIBLE
                    moreButton?.visibility = View.VISIBLE
                    screenSharingButton?.visibility = showScreenSharingButton
                }
                // Map cards get the same controls as picture and PDF cards.
                Clip.Type.MAP -> { // 地図カードの場合
                    drawButton?.visibility = View.VISIBLE
                    textButton?.visibility = View.VISIBLE
                    recordingButton?.setChecked(currentClip.gadgets.hasNarrationAsset)
                    recordingButton?.visibility = View.VISIBLE

                    backgroundSpinner?.visibility = View.GONE

                    selectDurationSpinnerItem(currentClip.durationUs)
                    durationSpinner?.visibility = View.VISIBLE

                    webButton?.visibility = View.GONE
                    webButton?.setChecked(false)
                    toggleAnnotationButton?.visibility = getToggleAnnotationButtonVisibility(currentClip)
                    addButton?.visibility = View.VISIBLE
                    moreButton?.visibility = View.VISIBLE
                    screenSharingButton?.visibility = showScreenSharingButton
                }
                else -> {
                    // Any other type hides everything and still reaches showGuide below, which
                    // dismisses the guide for types it does not handle.
                    this@EditorToolFragment.hideAllButtons()
                }
            }
            // Reached only for the listed types and the else branch; both early returns above skip
            // it.
            showGuide(currentClip)
        }
    }

    fun selectDurationSpinnerItem(durationUs: Long) {
        // The listener is detached and the position marked as synced while the spinner is moved to
        // match the current card, so the programmatic selection, whose callback may come after the
        // next layout, is not reported back to the host as if the user had chosen a new duration.
        durationSpinner?.onItemSelectedListener = null
        // The distance given to indexOfNearest is the absolute difference in microseconds.
        // Example: with presets of 3 000 000 and 5 000 000 and a card of 4 600 000, the distances
        // are 1 600 000 and 400 000, so the second position is chosen.
        val position = durations.indexOfNearest { item ->
            Math.abs(item.value - durationUs)
        }
        // A negative index means no nearest item was found; the method returns before touching the
        // marker or the selection.
        if (position < 0) {
            return
        }
        // The marker is set before setSelection, so the selection callback sees it whether it runs
        // at once or after a later layout.
        syncedDurationIndex = position
        durationSpinner?.setSelection(position)
        durationSpinner?.onItemSelectedListener = durationSpinnerItemSelectedListener
    }

    fun selectBackgroundSpinnerColor(color: Int) {
        // As with the duration spinner, the listener is detached and the position marked so that
        // matching the card's color is not sent back to the host as a user choice.
        backgroundSpinner?.onItemSelectedListener = null
        // The card color and each preset are compared in HSV: hue in degrees from 0 to 360,
        // saturation and value from 0 to 1. colorToHSV ignores alpha.
        val hsv = FloatArray(3, { 0f })
        Color.colorToHSV(color, hsv)
        // The distance is the plain sum of the three absolute component differences, so hue
        // differences outweigh the others. Example: gray (200,200,200) has H 0, S 0, V about
        // 0.784. Its distance to white (0,0,1) is about 0.216 and to black about 0.784, so white
        // is selected.
        val position = backColors.indexOfNearest { item ->
            val hsvItem = FloatArray(3, { 0f })
            Color.colorToHSV(item, hsvItem)
            var del: Float = 0f
            hsvItem.forEachIndexed { hIndex, dv ->
                del += Math.abs(hsv[hIndex] - dv)
            }
            del
        }
        if (position < 0) {
            return
        }
        // Same order as the duration spinner: marker first, then the selection, then the listener
        // is reattached.
        syncedBackColorIndex = position
        backgroundSpinner?.setSelection(position)
        backgroundSpinner?.onItemSelectedListener = backgroundSpinnerItemSelectedListener
    }

    /**
     * Used by every card branch; it changes visibility only and leaves the checked state alone.
     */
    private fun getToggleAnnotationButtonVisibility(currentClip: Clip): Int {
        if (currentClip.gadgets.hasAnnotationAsset) {
            return View.VISIBLE
        } else {
            return View.GONE
        }
    }

    /**
     * Changes only the checked state, so a state set while the button is hidden is kept until it
     * is shown again.
     */
    fun setAnnotationButtonChecked(isChecked: Boolean) {
        toggleAnnotationButton?.setChecked(isChecked)
    }

    /**
     * Picks the hint text for the card type, then passes the anchor button and whether the card is
     * still empty to the private overload. A null clip or an unhandled type dismisses the popup
     * instead.
     */
    fun showGuide(clip: Clip?) {
        if (clip == null) {
            editorToolGuideView?.dismissPopup()
            return
        }
        when (clip.type) {
            Clip.Type.DRAWN -> {
                val drawnClip = clip as DrawnClip
                val drawnGadget = drawnClip.gadgets
                editorToolGuideView?.textView?.setText(getString(R.string.draw_guide))
                val drawnAsset = drawnGadget.drawn
                // For drawn cards the hint is wanted only when the drawn asset is null and
                // drawnStoring is false.
                showGuide(drawButton, drawnAsset?.asset == null && !drawnGadget.drawnStoring)
            }
            Clip.Type.TEXT -> {
                editorToolGuideView?.textView?.setText(getString(R.string.edit_text_guide))
                val textPart = clip.gadgets.text
                // Whitespace-only text counts as empty after trim, so a text of spaces and
                // newlines still gets the hint.
                showGuide(textButton, textPart.text.trim().isEmpty())
            }
            Clip.Type.WEB -> {
                editorToolGuideView?.textView?.setText(getString(R.string.search_web_guide))
                val webClip = clip as WebClip
                showGuide(webButton, webClip.content.uri == null)
            }
            Clip.Type.MAP -> {
                editorToolGuideView?.textView?.setText(getString(R.string.search_map_guide))
                val mapClip = clip as MapClip
                // Map cards get the hint until a region is set.
                showGuide(mapButton, mapClip.content.region == null)
            }
            else -> {
                editorToolGuideView?.dismissPopup()
            }
        }
    }

    /**
     * The anchor is given to the guide view both as its text click target and as the layout
     * reference. The view is made INVISIBLE first, and requestOffsetLayout receives show to decide
     * the rest.
     */
    private fun showGuide(button: View?, show: Boolean) {
        editorToolGuideView?.setOnTextViewClickListener(button)
        editorToolGuideView?.visibility = View.INVISIBLE
        editorToolGuideView?.requestOffsetLayout(button, wrapLayout, show)
    }

    /**
     * Lets the host close the hint without a clip change.
     */
    fun dismissGuide() {
        editorToolGuideView?.dismissPopup()
    }

    /**
     * Called at view creation, for a null clip and for unhandled types. It changes visibility
     * only; checked states, spinner positions and the sharing counter keep their values.
     */
    private fun hideAllButtons() {
        drawButton?.visibility = View.GONE
        textButton?.visibility = View.GONE
        recordingButton?.visibility = View.GONE
        animationButton?.visibility = View.GONE

        backgroundSpinner?.visibility = View.GONE
        musicButton?.visibility = View.GONE

        durationSpinner?.visibility = View.GONE
        webButton?.visibility = View.GONE
        mapButton?.visibility = View.GONE
        toggleAnnotationButton?.visibility = View.GONE
        addButton?.visibility = View.GONE
        moreButton?.visibility = View.GONE

        screenSharingButton?.visibility = View.GONE
    }

    /**
     * Each lookup uses as?, so a view of an unexpected class leaves its field null. Later uses all
     * go through ?., so that control is simply inactive.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_editor_tool, container, false)

        wrapLayout = view.findViewById<View>(R.id.editor_tool_button_root) as? WrapLayout
        drawButton = view.findViewById<View>(R.id.editor_tool_draw_button)
        textButton = view.findViewById<View>(R.id.editor_tool_text_button)
        recordingButton = view.findViewById<View>(R.id.editor_tool_recording_button) as? PathMarkupManualToggleButton
        animationButton = view.findViewById<View>(R.id.editor_tool_animation_button)
        backgroundSpinner = view.findViewById<View>(R.id.editor_tool_background_spinner) as? Spinner
        musicButton = view.findViewById<View>(R.id.editor_tool_music_button)
        durationSpinner = view.findViewById<View>(R.id.editor_tool_duration_spinner) as? Spinner
        webButton = view.findViewById<View>(R.id.editor_tool_web_button) as? PathMarkupManualToggleButton
        mapButton = view.findViewById<View>(R.id.editor_tool_map_button)
        toggleAnnotationButton = view.findViewById<View>(R.id.editor_tool_toggle_annotation_button) as? ManualToggleImageView
        addButton = view.findViewById<View>(R.id.editor_tool_add_button)
        moreButton = view.findViewById<View>(R.id.editor_tool_more_button)
        screenSharingSyncCount = view.findViewById<View>(R.id.editor_tool_screen_sharing_sync_count) as? SyncCountView
        screenSharingButton = view.findViewById<View>(R.id.editor_tool_screen_sharing_button) as? ManualToggleButton

        editorToolGuideView = view.findViewById<View>(R.id.editor_tool_draw_guidance_popup) as? EditorToolGuideView

        // Everything starts hidden until the first current-clip callback arrives after onStart
        // registers the observer.
        hideAllButtons()

        // Dropdown rows reuse the font-size dropdown layout and its view ID, while the closed
        // spinner uses the duration layout. Rows show TextWith.text; the listener reads value.
        val durationAdapter = object : DataAdapter<TextWith<Long>>(requireContext(), R.layout.layout_duration_spinner_item, R.layout.layout_font_size_spinner_dropdown_item, durations) {
            override fun onBind(view: View, position: Int, type: ViewType) {
                val item = safeGetItem(position)

                if (type == ViewType.DROP_DOWN_VIEW) {
                    val itemView = view.findViewById<AutoScaleDownTextView>(R.id.font_size_spinner_dropdown_item_view)
                    itemView?.text = item.text
                } else {
                    val itemView = view.findViewById<AutoScaleDownTextView>(R.id.duration_spinner_item_view)
                    itemView?.text = item.text
                }
            }
        }
        durationSpinner?.adapter = durationAdapter
        durationSpinner?.onItemSelectedListener = durationSpinnerItemSelectedListener

        // Both the closed rectangle and the dropdown rows draw the preset through
        // PathMarkupView.setPathColor; row positions line up with backColors.
        val backColorAdapter = object : DataAdapter<Int>(requireContext(), R.layout.layout_color_spinner_item_rect, R.layout.layout_color_spinner_doropdown_item, backColors) {
            override fun onBind(view: View, position: Int, type: ViewType) {
                val color = safeGetItem(position)
                if (type == ViewType.DROP_DOWN_VIEW) {
                    val itemView = view.findViewById<PathMarkupView>(R.id.color_spinner_dropdown_item_view)
                    itemView?.setPathColor(color, null)
                } else {
                    val itemView = view.findViewById<PathMarkupView>(R.id.color_spinner_item_rect_view)
                    itemView?.setPathColor(color, null)
                }
            }
        }
        backgroundSpinner?.adapter = backColorAdapter
        backgroundSpinner?.onItemSelectedListener = backgroundSpinnerItemSelectedListener


        // Each handler below first drops taps unless the fragment is resumed, and most then pass
        // ClickBacklash.accept() before notifying the host.
        view.findViewById<View>(R.id.editor_tool_back_button)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                val host: OnEditorToolListener? = this@EditorToolFragment.parentFragment as? OnEditorToolListener ?: this@EditorToolFragment.activity as? OnEditorToolListener
                host?.onEditorToolBackButtonClicked()
            }
        })
        drawButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolDrawButtonClicked()
            }
        })
        textButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolTextButtonClicked()
            }
        })
        recordingButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolRecordingButtonClicked()
            }
        })
        animationButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolAnimationButtonClicked()
            }
        })
        musicButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolMusicButtonClicked()
            }
        })
        webButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolWebButtonClicked()
            }
        })
        // 地図ボタンはタップを受け付けるだけで、リスナーへは通知しない
        mapButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                ClickBacklash.accept()
            }
        })
        // No ClickBacklash check here. This listener does not flip the checked state;
        // setAnnotationButtonChecked is the method in this class that does.
        toggleAnnotationButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolToggleAnnotationButtonClicked()
            }
        })
        // The add button opens a local popup instead of calling the host directly; the host hears
        // about it through onEditorToolPopupShowing inside showAddPopup.
        addButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                showAddPopup()
            }
        })
        moreButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                showMorePopup()
            }
        })
        // Like the annotation toggle, this skips the ClickBacklash check. The checked state is set
        // only from the slide observer.
        screenSharingButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick( v:View) {
                if (!isResumed) { return }

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolScreenSharingButtonClicked()
            }
        })

        return view
    }

    /**
     * The host hears onEditorToolStarted before the observer is registered. Registration is what
     * lets later clip changes reach this fragment.
     */
    override fun onStart() {
        super.onStart()
        val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
        host?.onEditorToolStarted()
        host?.registerSlideObserver(slideObserver)
    }

    /**
     * Popups are closed first through methods that detach their dismiss listeners. The observer is
     * then unregistered before the host hears onEditorToolStopped, the reverse of onStart.
     */
    override fun onStop() {
        super.onStop()
        dismissAddPopup()
        dismissMorePopup()
        dismissMorePopupSubmenu()

        var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
        host?.unregisterSlideObserver(slideObserver)
        host?.onEditorToolStopped()
    }

    /**
     * A tap while the menu is showing is ignored. A null context, as when the fragment is
     * detached, aborts before the host is notified.
     */
    private fun showAddPopup() {
        if (addPopup?.isShowing ?: false) { return }

        val context = context ?: return

        var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
        host?.onEditorToolPopupShowing()

        val view = View.inflate(context, R.layout.layout_add_popup, null)
        // Each item closes the popup before notifying the host, and each repeats the resumed and
        // ClickBacklash checks of its own.
        view.findViewById<View>(R.id.add_popup_copy_this_card_only_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()
                var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolCopyThisCardOnlyButtonClicked()
            }
        })
        view.findViewById<View>(R.id.add_popup_text_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()
                var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolAddTextCardButtonClicked()
            }
        })
        view.findViewById<View>(R.id.add_popup_draw_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()
                var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolAddDrawCardButtonClicked()
            }
        })
        view.findViewById<View>(R.id.add_popup_web_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()

                var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolAddWebCardButtonClicked()
            }
        })
        view.findViewById<View>(R.id.add_popup_map_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()

                var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolAddMapCardButtonClicked()
            }
        })
        view.findViewById<View>(R.id.add_popup_pick_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()
                var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolPickButtonClicked()
            }
        })
        view.findViewById<View>(R.id.add_popup_photo_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()
                var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolPhotoButtonClicked()
            }
        })
        view.findViewById<View>(R.id.add_popup_video_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()
                var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolVideoButtonClicked()
            }
        })
        // Copy-all is not sent directly. It opens a confirm dialog tagged CONFIRM_CODE_COPY_ALL
        // under childFragmentManager, and the host hears of it only from onConfirmDialogConfirmed.
        view.findViewById<View>(R.id.add_popup_copy_all_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                addPopup?.dismiss()
                val dialog = ConfirmDialogFragment.newInstance(CONFIRM_CODE_COPY_ALL, getString(R.string.confirm_copy_all))
                dialog.show(childFragmentManager, null)
            }
        })

        // A focusable window with a background and outside touch enabled closes when touched
        // outside, which runs the dismiss listener below.
        val popup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_background_mtrl_mult))
        popup.setOutsideTouchable(true)
        popup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                // The listener clears itself and the field, so addPopup is null whenever the menu
                // is not showing.
                addPopup?.setOnDismissListener(null)
                addPopup = null
            }
        })
        addPopup = popup
        addPopup?.showAsDropDown(addButton)
    }

    /**
     * The listener is removed first so dismiss() does not run it, and the field is cleared here
     * instead. With no popup, each ?. call does nothing.
     */
    private fun dismissAddPopup() {
        addPopup?.setOnDismissListener(null)
        addPopup?.dismiss()
        addPopup = null
    }

    /**
     * Same guards and host notification as showAddPopup.
     */
    private fun showMorePopup() {
        if (morePopup?.isShowing ?: false) { return }

        val context = context ?: return
        var host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
        host?.onEditorToolPopupShowing()

        val view = View.inflate(context, R.layout.layout_more_popup_editor_tool, null)

        view.findViewById<View>(R.id.more_popup_delete_button)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (!isResumed) { return }
                if (!ClickBacklash.accept()) { return }

                morePopup?.dismiss()
                // Delete, like copy-all, is reported only after confirmation, under
                // CONFIRM_CODE_DELETE.
                val dialog = ConfirmDialogFragment.newInstance(CONFIRM_CODE_DELETE, getString(R.string.confirm_delete_card))
                dialog.show(childFragmentManager, null)
            }
        })

        val documentFrameExportButton = view.findViewById<View>(R.id.more_popup_export_button)
        // On API 19 and below the export entry is hidden and gets no listener.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            documentFrameExportButton.visibility = View.GONE
        } else {
            documentFrameExportButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    if (!isResumed) { return }
                    if (!ClickBacklash.accept()) { return }

                    // The submenu opens before morePopup is dismissed. morePopup's dismiss
                    // listener clears only morePopup, so the submenu stays up.
                    showMorePopupSubmenu()
                    morePopup?.dismiss()
                }
            })
        }

        val popup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_background_mtrl_mult))
        popup.setOutsideTouchable(true)
        popup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                morePopup?.setOnDismissListener(null)
                morePopup = null
            }
        })
        morePopup = popup
        morePopup?.showAsDropDown(moreButton)
    }

    private fun dismissMorePopup() {
        morePopup?.setOnDismissListener(null)
        morePopup?.dismiss()
        morePopup = null
    }

    /**
     * Unlike the other two popups, this one does not call onEditorToolPopupShowing.
     */
    private fun showMorePopupSubmenu() {
        if (morePopupSubmenu?.isShowing ?: false) { return }

        val context = context ?: return

        val view = View.inflate(context, R.layout.layout_more_popup_document_frame_submenu, null)

        view.findViewById<View>(R.id.export_to_pdf_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                morePopupSubmenu?.dismiss()

                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolExportButtonClicked()
            }
        })

        val popup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_background_mtrl_mult))
        popup.setOutsideTouchable(true)
        popup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                morePopupSubmenu?.setOnDismissListener(null)
                morePopupSubmenu = null
            }
        })
        morePopupSubmenu = popup
        // Anchored to the same moreButton as the menu it replaces, with its own animation style.
        morePopupSubmenu?.setAnimationStyle(R.style.MorePopUpWindowSubmenu)
        morePopupSubmenu?.showAsDropDown(moreButton)
    }

    private fun dismissMorePopupSubmenu() {
        morePopupSubmenu?.setOnDismissListener(null)
        morePopupSubmenu?.dismiss()
        morePopupSubmenu = null
    }

    fun showScreenSharingSyncCount(readied: Int, receivers: Int) {
        screenSharingSyncCount?.setCount(readied, receivers)
        screenSharingSyncCount?.visibility = View.VISIBLE
    }

    /**
     * The view is hidden first and its counts are then reset to 0 of 0.
     */
    fun hideScreenSharingSyncCount() {
        screenSharingSyncCount?.visibility = View.GONE
        screenSharingSyncCount?.setCount(0, 0)
    }

    /**
     * Any code other than the two constants or null passes through the when with no effect. The
     * codes are private, so they match only dialogs opened from this fragment.
     */
    override fun onConfirmDialogConfirmed(code: Int?, transit: Bundle?) {
        when(code) {
            CONFIRM_CODE_COPY_ALL -> {
                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolCopyAllCardButtonClicked()
            }
            CONFIRM_CODE_DELETE -> {
                val host: OnEditorToolListener? = parentFragment as? OnEditorToolListener ?: activity as? OnEditorToolListener
                host?.onEditorToolDeleteButtonClicked()
            }
            null -> {
                LoiLog.d("code is null")
            }
        }
    }

    /**
     * The two codes tell apart the confirm dialogs this fragment opens.
     */
    companion object {
        private const val CONFIRM_CODE_COPY_ALL = 1
        private const val CONFIRM_CODE_DELETE = 2

        /**
         * Filled once in the init block below and shared by every instance. The adapter and the
         * nearest-match search both index it by spinner position.
         */
        private val durations: List<TextWith<Long>>
        /**
         * Ten opaque colors. The adapter and selectBackgroundSpinnerColor both index this list, so
         * spinner order follows list order.
         */
        private val backColors: List<Int> = listOf(
            Color.argb(255, 255, 212, 220), // パステルピンク
            Color.argb(255, 255, 241, 128), // パステルイエロー
            Color.argb(255, 202, 238, 209), // パステルグリーン
            Color.argb(255, 202, 231, 241), // パステルブルー
            Color.argb(255, 159, 28, 47), // 深赤
            Color.argb(255, 255, 246, 0), // 黄
            Color.argb(255, 0, 121, 87), // 緑
            Color.argb(255, 0, 97, 146), // 青
            Color.argb(255, 255, 255, 255), // 白
            Color.argb(255, 0, 0, 0) // 黒
        )

        /**
         * Assigns the val that is declared without an initializer; it runs when the companion
         * object is first initialized.
         */
        init {
            durations = DurationPresetter.createDurationPreset()
        }
    }
}
