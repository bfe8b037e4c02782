/*
 * Runs one voice-narration take for a clip on the host's slide. From IDLE, the record button
 * starts VoiceRecorder writing a temporary .m4a file, capped at the clip's playback length.
 * Stopping the take, or the recorder's own completion, moves to RECORDED, where the file is
 * attached to the clip as a temporary narration for preview. From there, Use commits it, Retake
 * returns to IDLE, and Done or Delete close the tool. The fields state, clipId and outfile carry
 * the take between these steps; only a RECORDED take survives recreation through the saved bundle.
 * onStart wires the recorder callbacks and host observers, onStop removes them and aborts any
 * take, and modifyLayout redraws the controls after each state change.
 */
package tv.dratenix.loilonote.editor.recording

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import java.io.File
import kotlin.math.abs
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.FragmentIndex
import tv.dratenix.loilonote.core.SupportBackKey
import tv.dratenix.loilonote.createTag
import tv.dratenix.loilonote.dialog.ConfirmDialogFragment
import tv.dratenix.loilonote.dialog.MessageDialogFragment
import tv.dratenix.loilonote.editor.DurationPresetter
import tv.dratenix.loilonote.editor.PlayStateObserver
import tv.dratenix.loilonote.editor.SimpleSlideObserver
import tv.dratenix.loilonote.editor.SlideHost
import tv.dratenix.loilonote.getBackStackManager
import tv.dratenix.loilonote.getDrateNixActivity
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.handleException
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.MediaClip
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.ui.AutoScaleDownTextView
import tv.dratenix.loilonote.ui.DataAdapter
import tv.dratenix.loilonote.util.ClickBacklash
import tv.dratenix.loilonote.util.indexOfNearest
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.rendering.audio.AudioFile
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.TempFile
import tv.dratenix.utils.TextWith

/**
 * Dialog answers come back through onConfirmDialogConfirmed, keyed by the CODE_CONFIRM_* request
 * codes; back presses reach onBackPressed through SupportBackKey.
 */
class RecordingFragment : Fragment(), ConfirmDialogFragment.OnConfirmedListener, SupportBackKey {
    /**
     * The host gets these callbacks in a fixed order: PrepareRecording when back in IDLE, Starting
     * before the recorder runs, Started after it runs, Completing before it stops, Completed after
     * it stops, Restored when a saved RECORDED take is reattached; Started and Stopped pair with
     * onStart and onStop.
     */
    interface OnRecordingToolListener : SlideHost {
        fun onRecordingToolPrepareRecording()
        fun onRecordingToolRecordingStarting()
        fun onRecordingToolRecordingStarted()
        fun onRecordingToolDurationSelected(durationUs: Long)
        fun onRecordingToolRecordingCompleting()
        fun onRecordingToolRecordingCompleted()
        fun onRecordingToolRecordingRestored()
        fun onRecordingToolPlayButtonClicked()
        fun onRecordingToolStarted()
        fun onRecordingToolStopped()
    }

    companion object {
        /**
         * Bundle keys for onSaveInstanceState; the clip id and file path are written only when a
         * take is RECORDED.
         */
        private val TAG_IS_RECORDED  = createTag(this, "is_recorded")
        private val TAG_CLIP_ID      = createTag(this, "clip_id")
        private val TAG_OUTFILE_PATH = createTag(this, "out_file_path")

        /**
         * Request codes given to ConfirmDialogFragment and matched in onConfirmDialogConfirmed.
         */
        private const val CODE_CONFIRM_DELETE   = 1
        private const val CODE_CONFIRM_OVERRIDE = 2
        private const val CODE_CONFIRM_RETAKE   = 3
    }

    /**
     * Backs the duration spinner, so a spinner position indexes this list; each value is read as a
     * duration in microseconds.
     */
    private val durations: List<TextWith<Long>> = DurationPresetter.createDurationPreset()

    // Position set programmatically whose selection callback is still pending, or -1.
    private var programmaticSelection: Int = -1

    /**
     * Only RECORDED is saved; a take still RECORDING when the fragment is recreated comes back as
     * IDLE.
     */
    private var state: RecordingState = RecordingState.IDLE
    private val recorder: VoiceRecorder = VoiceRecorder()
    /**
     * Id of the clip the take belongs to, set in startRecording and cleared in prepareRecording;
     * later steps look the clip up by this id rather than currentClip, so the preview lands on the
     * recorded clip even if the current clip changes.
     */
    private var clipId: String? = null
    /**
     * The recorded audio file; deleteOutfile discards it when a new take starts or the tool
     * finishes.
     */
    private var outfile: File? = null
    /**
     * Non-null while a peak-meter tick is pending, which keeps scheduleUpdatePeakMeter from
     * starting a second loop.
     */
    private var canceller: Cancellable? = null

    /**
     * Token from takeOwnershipForBackKey, held from onStart until onStop releases it.
     */
    private var backKeyOwnership: FragmentIndex? = null

    private var beforeLayout: ViewGroup? = null
    private var afterLayout: ViewGroup? = null
    private var voiceLevelView: VoiceLevelView? = null
    private var doneButton: View? = null
    private var recordButton: Button? = null
    private var durationSpinner: Spinner? = null
    private var deleteButton: ImageButton? = null
    private var retakeButton: View? = null
    private var useButton: View? = null
    private var playButton: PathMarkupManualToggleButton? = null

    /**
     * Re-runs modifyLayout on a clip change so the delete button and duration spinner follow the
     * new current clip.
     */
    private val slideObserver = object : SimpleSlideObserver() {
        override fun onCurrentClipChanged(currentIndex: Int, currentClip: Clip?) {
            modifyLayout()
        }
    }

    /**
     * Keeps the play toggle in step with the host's playback.
     */
    private val playStateListener = object : PlayStateObserver {
        override fun onPlayStateChanged(isPlaying: Boolean) {
            playButton?.setChecked(isPlaying)
        }
    }

    /**
     * The lambda gives each preset's distance from durationUs; for example, with presets of 3 000
     * 000 and 5 000 000 and a durationUs of 4 200 000, the distances are 1 200 000 and 800 000. A
     * negative index is treated as no match and leaves the spinner unchanged.
     */
    fun selectDurationSpinnerItem(durationUs: Long) {
        // The pending position is remembered so this programmatic selection doesn't report a
        // duration change back to the host.
        durationSpinner?.onItemSelectedListener = null
        val index = durations.indexOfNearest { abs(it.value - durationUs) }
        if (index < 0) return
        programmaticSelection = index
        durationSpinner?.setSelection(index)
        durationSpinner?.onItemSelectedListener = durationSpinnerItemSelectedListener
    }

    private val durationSpinnerItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The pending mark is cleared on every callback, so the next selection made by the
            // user is reported even if this one was programmatic.
            val isProgrammatic = position == programmaticSelection
            programmaticSelection = -1
            if (isProgrammatic) return
            // Guards the list lookup against a position outside the preset.
            if (position < 0 || position >= durations.size) return
            val durationUs = durations[position].value

            // The host is looked up as the parent fragment first, then the activity; if neither
            // implements the interface, the call is skipped. Every method below uses the same
            // lookup.
            val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
            listener?.onRecordingToolDurationSelected(durationUs)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    /**
     * Only a RECORDED take's clip id and file are restored; any other saved state starts over as
     * IDLE.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LoiLog.d("onCreate")
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            state = if (savedInstanceState.getBoolean(TAG_IS_RECORDED)) RecordingState.RECORDED else RecordingState.IDLE
            if (state == RecordingState.RECORDED) {
                clipId = savedInstanceState.getString(TAG_CLIP_ID)
                outfile = File(savedInstanceState.getString(TAG_OUTFILE_PATH))
            }
            LoiLog.d("restore instance state. state=$state, clipId=$clipId, file=$outfile")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_recording_tool, container, false) as LinearLayout
        beforeLayout = view.findViewById(R.id.editor_tool_recording_before_layout) as? ViewGroup
        afterLayout = view.findViewById(R.id.editor_tool_recording_after_layout) as? ViewGroup
        voiceLevelView = view.findViewById(R.id.editor_tool_recording_voice_level_view) as? VoiceLevelView
        doneButton = view.findViewById(R.id.editor_tool_recording_done_button)
        doneButton?.setOnClickListener {
            // Clicks count only while the fragment is resumed and ClickBacklash.accept() returns
            // true; the other buttons use the same gate, except the play button.
            if (isResumed && ClickBacklash.accept()) {
                onDoneButtonClicked()
            }
        }
        recordButton = view.findViewById(R.id.editor_tool_recording_start_button) as? Button
        recordButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                onRecordButtonClicked()
            }
        }
        durationSpinner = view.findViewById(R.id.editor_tool_recording_duration_spinner) as? Spinner
        // Rows in both modes show the preset's text; drop-down rows use the font-size drop-down
        // layout and its view id.
        durationSpinner?.setAdapter(object : DataAdapter<TextWith<Long>>(
                requireContext(),
                R.layout.layout_duration_spinner_item,
                R.layout.layout_font_size_spinner_dropdown_item,
                durations
        ) {
            override fun onBind(view: View, position: Int, type: DataAdapter.ViewType) {
                val data = safeGetItem(position)
                if (type == DataAdapter.ViewType.DROP_DOWN_VIEW) {
                    view.findViewById<AutoScaleDownTextView>(R.id.font_size_spinner_dropdown_item_view)?.let {
                        it.text = data.text
                    }
                } else {
                    view.findViewById<AutoScaleDownTextView>(R.id.duration_spinner_item_view)?.let {
                        it.text = data.text
                    }
                }
            }
        })
        // Attached after the adapter is set.
        durationSpinner?.onItemSelectedListener = durationSpinnerItemSelectedListener
        deleteButton = view.findViewById(R.id.editor_tool_recording_delete_button) as ImageButton?
        deleteButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                onDeleteButtonClicked()
            }
        }
        retakeButton = view.findViewById(R.id.editor_tool_recording_retake_button)
        retakeButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                onRetakeButtonClicked()
            }
        }
        useButton = view.findViewById(R.id.editor_tool_recording_use_button)
        useButton?.setOnClickListener {
            if (isResumed && ClickBacklash.accept()) {
                onUseButtonClicked()
            }
        }
        playButton = view.findViewById(R.id.editor_tool_recording_play_button) as? PathMarkupManualToggleButton
        playButton?.setOnClickListener {
            // Only the resumed check applies here, without the ClickBacklash gate.
            if (isResumed) {
                onPlayButtonClicked()
            }
        }
        return view
    }

    override fun onStart() {
        LoiLog.d("onStart")
        super.onStart()
        // The null check keeps a repeated onStart from taking back-key ownership twice.
        if (backKeyOwnership == null) {
            backKeyOwnership = getDrateNixActivity()?.takeOwnershipForBackKey(this)
        }
        modifyLayout()
        // Captured once here; the error callback uses this value, and skips its dialog if it is
        // null.
        val context = context
        // If the error flag is true, the tool returns to IDLE and shows the failure message; if it
        // is false, it just returns to IDLE.
        recorder.setOnError { error ->
            if (error) {
                if (context != null) {
                    prepareRecording()
                    val message = context.getString(R.string.recording_failed)
                    MessageDialogFragment.newInstance(message).show(childFragmentManager, null)
                }
            } else {
                prepareRecording()
            }
        }
        // Fires when the recorder ends by itself, for example at the time limit; stopRecording
        // ignores it unless a take is RECORDING.
        recorder.setOnCompleted { stopRecording() }
        // IDLE re-arms the recorder, and RECORDED reattaches a restored take; any other state is
        // only logged.
        when (state) {
            RecordingState.IDLE      -> prepareRecording()
            RecordingState.RECORDED  -> restoreRecorded()
            else -> LoiLog.w("Unexpected. state=$state")
        }
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        if (listener != null) {
            listener.registerSlideObserver(slideObserver)
            listener.registerPlayStateObserver(playStateListener)
            // The observer reports only later changes, so the current play state is copied here
            // once.
            playButton?.setChecked(listener.isPlaying)
            listener.onRecordingToolStarted()
        }
    }

    override fun onStop() {
        super.onStop()
        LoiLog.d("onStop")
        // The callbacks are cleared before the abort, so nothing set in onStart runs during or
        // after it.
        recorder.setOnError(null)
        recorder.setOnCompleted(null)
        // A take still in progress becomes RECORDED here instead of being thrown away.
        abortRecording()
        if (backKeyOwnership != null) {
            getDrateNixActivity()?.releaseOwnershipForBackKey(backKeyOwnership)
            backKeyOwnership = null
        }
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        if (listener != null) {
            listener.onRecordingToolStopped()
            listener.unregisterSlideObserver(slideObserver)
            listener.unregisterPlayStateObserver(playStateListener)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LoiLog.d("onSaveInstanceState")
        super.onSaveInstanceState(outState)
        // Any state other than RECORDED is saved as not recorded.
        val isRecorded = if (state == RecordingState.RECORDED) true else false
        outState.putBoolean(TAG_IS_RECORDED, isRecorded)
        if (isRecorded) {
            outState.putString(TAG_CLIP_ID, clipId)
            outState.putString(TAG_OUTFILE_PATH, outfile?.absolutePath)
        }
    }

    override fun onDestroy() {
        LoiLog.d("onDestroy")
        super.onDestroy()
        // onStop only stops the recorder, so the same instance is reused across start and stop; it
        // is closed only here.
        recorder.close()
    }

    /**
     * A code not listed here is ignored.
     */
    override fun onConfirmDialogConfirmed(code: Int?, transit: Bundle?) {
        when (code) {
            CODE_CONFIRM_DELETE -> onDeleteConfirmed()
            CODE_CONFIRM_OVERRIDE -> onOverrideConfirmed()
            CODE_CONFIRM_RETAKE -> onRetakeConfirmed()
            null -> LoiLog.d("code is null")
        }
    }

    /**
     * Returns the tool to IDLE; the failure paths of startRecording, stopRecording,
     * restoreRecorded and the error callback all fall back to it.
     */
    private fun prepareRecording() {
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        // This undoes the mute and preview applied for the take and forgets the target clip; it is
        // skipped when no take was started.
        if (clipId != null) {
            listener?.slide?.findById(clipId)?.gadgets?.temporaryNarration = null
            (listener?.slide?.findById(clipId) as? MediaClip)?.isSystemMute = false
            clipId = null

            LoiLog.d("[volume] isSystemMute = false")
        }
        // Releases the lock that startRecording takes.
        getDrateNixActivity()?.unlockOrientation()

        // A true result from handleException is taken as failure: if re-arming the recorder fails,
        // the tool closes instead of entering IDLE.
        if (handleException(this, {
            recorder.idle()
        })) {
            finishRecordingFragment()
        } else {
            state = RecordingState.IDLE
            modifyLayout()
            // The level meter keeps ticking in IDLE, reading recorder.maxAmplitude.
            scheduleUpdatePeakMeter()

            listener?.onRecordingToolPrepareRecording()
        }
    }

    /**
     * Returns quietly when there is no host, slide or current clip.
     */
    private fun startRecording() {
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        val slide = listener?.slide ?: return
        val clip = slide.currentClip ?: return
        // The clip's length in microseconds becomes the recorder limit in milliseconds, at least
        // 1: a 4 500 000 µs clip gives 4500, and a 500 µs clip gives 0, which is raised to 1.
        val limitMilliseconds = Math.max(1, (clip.playbackRange.durationUs / 1000).toInt())
        getDrateNixActivity()?.lockOrientation()
        clipId = clip.id
        // Any existing narration and preview are cleared before the take, and a media clip's own
        // sound is muted while recording.
        clip.gadgets.temporaryNarration = null
        clip.gadgets.narration = null
        (clip as? MediaClip)?.isSystemMute = true

        LoiLog.d("[volume] isSystemMute = true")

        // Discards the previous take's file, if any.
        deleteOutfile()
        listener.onRecordingToolRecordingStarting()
        if (handleException(this, { context?.let {
            // outfile is set only after recorder.run returns, through detach(), before use closes
            // the TempFile wrapper.
            TempFile(LocalFileManager.createTempFile(it, "recording", ".m4a")).use { file ->
                recorder.run(file.file(), limitMilliseconds)
                outfile = file.detach()
            }
        }})) {
            prepareRecording()
        } else {
            state = RecordingState.RECORDING
            modifyLayout()
            scheduleUpdatePeakMeter()
            listener.onRecordingToolRecordingStarted()
        }
    }

    /**
     * Because of the state check, a second call, from the button plus onCompleted, does nothing.
     */
    private fun stopRecording() {
        if (state != RecordingState.RECORDING) return
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        listener?.onRecordingToolRecordingCompleting()
        if (handleException(this, {
            try {
                recorder.stop()
            } catch (e: Exception) {
                // The rethrown exception carries the recording_failed text as its message.
                throw RuntimeException(getString(R.string.recording_failed), e)
            }
        })) {
            prepareRecording()
        } else {
            state = RecordingState.RECORDED
            val clip = listener?.slide?.findById(clipId)
            // The take is previewed as a temporary narration that starts at the clip's in point.
            if (clip != null) outfile?.let { clip.gadgets.temporaryNarration = AudioFile(it, clip.playbackRange.inPointUs) }
            (clip as? MediaClip)?.isSystemMute = false

            LoiLog.d("[volume] isSystemMute = false")

            getDrateNixActivity()?.unlockOrientation()
            cancelScheduleUpdatePeakMeter()
            modifyLayout()
            if (listener != null) {
                listener.onRecordingToolRecordingCompleted()
            }
        }
    }

    /**
     * Used when onStart finds a RECORDED state from the saved bundle: the recorder is stopped and
     * the saved file is attached again as the preview.
     */
    private fun restoreRecorded() {
        if (state != RecordingState.RECORDED) return
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        if (handleException(this, { recorder.stop() })) {
            prepareRecording()
        } else {
            val clip = listener?.slide?.findById(clipId)
            LoiLog.d("restoreRecorded clipId=$clipId, clip=$clip, file=$outfile")
            if (clip != null) outfile?.let { clip.gadgets.temporaryNarration = AudioFile(it, clip.playbackRange.inPointUs) }
            (clip as? MediaClip)?.isSystemMute = false

            LoiLog.d("[volume] isSystemMute = false")

            getDrateNixActivity()?.unlockOrientation()
            cancelScheduleUpdatePeakMeter()
            modifyLayout()
            listener?.onRecordingToolRecordingRestored()
        }
    }

    /**
     * Called from onStop. Unlike stopRecording, it does not attach the file as a preview; in IDLE
     * it still stops the recorder and the meter.
     */
    private fun abortRecording() {
        val isRecording = state == RecordingState.RECORDING
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        if (isRecording) {
            listener?.onRecordingToolRecordingCompleting()
        }
        val result = handleException(this, { recorder.stop() })
        if (result) return
        if (isRecording) {
            state = RecordingState.RECORDED
            val clip = listener?.slide?.findById(clipId)
            (clip as? MediaClip)?.isSystemMute = false

            LoiLog.d("[volume] isSystemMute = false")

        }
        getDrateNixActivity()?.unlockOrientation()
        cancelScheduleUpdatePeakMeter()
        modifyLayout()
        if (isRecording && listener != null) {
            listener.onRecordingToolRecordingCompleted()
        }
    }

    private fun onDoneButtonClicked() {
        // Done works only in IDLE.
        if (state != RecordingState.IDLE) return
        finishRecordingFragment()
    }

    /**
     * The same button starts a take in IDLE and stops it while RECORDING; in RECORDED it does
     * nothing.
     */
    private fun onRecordButtonClicked() {
        if (state == RecordingState.IDLE) {
            val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
            val slide = listener?.slide
            val clip = slide?.currentClip
            val context = context
            // Confirmation is asked only when the current clip already has a narration asset;
            // otherwise recording starts at once.
            if (clip != null && clip.gadgets.hasNarrationAsset && context != null) {
                val message = context.getString(R.string.confirm_override_recording)
                ConfirmDialogFragment.newInstance(CODE_CONFIRM_OVERRIDE, message).show(childFragmentManager, null)
            } else {
                startRecording()
            }
        } else if (state == RecordingState.RECORDING) {
            stopRecording()
        }
    }

    private fun onOverrideConfirmed() {
        // The state is checked again because the dialog answer may arrive after the state has
        // changed.
        if (state != RecordingState.IDLE) return
        startRecording()
    }

    private fun onDeleteButtonClicked() {
        if (state != RecordingState.IDLE) return
        val message = getString(R.string.confirm_delete_narration)
        ConfirmDialogFragment.newInstance(CODE_CONFIRM_DELETE, message).show(childFragmentManager, null)
    }

    private fun onDeleteConfirmed() {
        if (state != RecordingState.IDLE) return
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        // Removes the current clip's saved narration, then closes the tool.
        listener?.slide?.currentClip?.gadgets?.narration = null
        finishRecordingFragment()
    }

    private fun onUseButtonClicked() {
        // Commits the file as the clip's permanent narration gadget, made by the user session at
        // the clip's in point, in place of the preview; then the tool closes.
        if (state != RecordingState.RECORDED) return
        outfile?.let {outfile ->
            val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
            val slide = listener?.slide
            slide?.findById(clipId)?.let { clip ->
                clip.gadgets.temporaryNarration = null
                clip.gadgets.narration = getDrateNixApp()?.userSession?.createNarrationGadget(outfile, clip.playbackRange.inPointUs)
            }
        }
        finishRecordingFragment()
    }

    private fun onPlayButtonClicked() {
        if (state != RecordingState.RECORDED) return
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        listener?.onRecordingToolPlayButtonClicked()
    }

    private fun onRetakeButtonClicked() {
        // After confirmation, onRetakeConfirmed returns to IDLE, and prepareRecording drops the
        // preview and forgets the clip.
        if (state != RecordingState.RECORDED) return
        val message = getString(R.string.confirm_retake)
        ConfirmDialogFragment.newInstance(CODE_CONFIRM_RETAKE, message).show(childFragmentManager, null)
    }

    private fun onRetakeConfirmed() {
        if (state != RecordingState.RECORDED) return
        prepareRecording()
    }

    /**
     * Clears the preview and mute on the take's clip and discards the file; the back stack is
     * popped only while the fragment is resumed.
     */
    private fun finishRecordingFragment() {
        val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
        val clip = listener?.slide?.findById(clipId)
        clip?.gadgets?.temporaryNarration = null
        (clip as? MediaClip)?.isSystemMute = false

        LoiLog.d("[volume] isSystemMute = false")

        deleteOutfile()
        if (isResumed) {
            handleException(this, { getBackStackManager()?.popBackStack() })
        }
    }

    private fun deleteOutfile() {
        if (outfile != null) {
            // Deletion is handed to FileUtils.delayDelete, and the field is cleared so a later
            // call does nothing.
            FileUtils.delayDelete(outfile!!, 5000, 3)
            outfile = null
        }
    }

    private fun updatePeakMeter() {
        voiceLevelView?.setPeakLevel(recorder.maxAmplitude)
    }

    // Refreshes the level meter every 100 ms until cancelled.
    private fun scheduleUpdatePeakMeter() {
        if (canceller != null) return
        // Each tick clears canceller before rescheduling; otherwise the guard above would stop the
        // loop after one update.
        canceller = postOnUiWithCancel({
            canceller = null
            updatePeakMeter()
            scheduleUpdatePeakMeter()
        }, 100L)
    }

    /**
     * Cancelling the pending tick ends the loop, and clearing the field lets a later schedule
     * start a new one.
     */
    private fun cancelScheduleUpdatePeakMeter() {
        canceller?.cancel()
        canceller = null
    }

    /**
     * Maps the state onto the controls; RECORDED only swaps the before layout for the after
     * layout.
     */
    private fun modifyLayout() {
        when (state) {
            RecordingState.IDLE -> {
                val listener = (parentFragment as? OnRecordingToolListener) ?: activity as? OnRecordingToolListener
                val clip = listener?.slide?.currentClip
                doneButton?.visibility = View.VISIBLE
                // Delete is offered only when the current clip already has a narration asset.
                deleteButton?.visibility = if (clip?.gadgets?.hasNarrationAsset == true) { View.VISIBLE } else { View.GONE }
                recordButton?.text = getString(R.string.record)
                // Goes through selectDurationSpinnerItem, so this sync is not reported to the host
                // as a duration choice.
                clip?.durationUs?.let { selectDurationSpinnerItem(it) }
                // Media clips hide the spinner; other clips show it.
                durationSpinner?.visibility = if (clip is MediaClip) { View.GONE } else { View.VISIBLE }
                beforeLayout?.visibility = View.VISIBLE
                afterLayout?.visibility = View.GONE
            }
            RecordingState.RECORDING -> {
                // INVISIBLE keeps the Done button's space in the layout, unlike GONE.
                doneButton?.visibility = View.INVISIBLE
                deleteButton?.visibility = View.GONE
                recordButton?.text = getString(R.string.stop)
                beforeLayout?.visibility = View.VISIBLE
                afterLayout?.visibility = View.GONE
            }
            RecordingState.RECORDED -> {
                beforeLayout?.visibility = View.GONE
                afterLayout?.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Returns false only in IDLE; in RECORDING, RECORDED or any other state it returns true.
     */
    override fun onBackPressed(): Boolean {
        return state != RecordingState.IDLE
    }
}
