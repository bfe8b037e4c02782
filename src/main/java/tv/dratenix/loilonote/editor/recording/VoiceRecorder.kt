/*
 * Records mono AAC audio in MPEG-4 from the microphone through a single MediaRecorder. idle()
 * starts it writing to /dev/null so amplitude can be read without keeping audio. run() records to
 * a file with a duration limit of at least 128 ms. start() reuses the existing instance through
 * reset, while stop, an error or close releases it, so the next call builds a new one.
 * _isRecording separates idle from real recording: it is passed to onError and decides whether a
 * limit-reached event counts as completion.
 */
package tv.dratenix.loilonote.editor.recording

import android.media.MediaRecorder
import java.io.Closeable
import java.io.File
import tv.dratenix.support.LoiLog

class VoiceRecorder : Closeable {
    companion object {
        /**
         * Idle output goes here so the encoder runs and maxAmplitude has data while the audio is
         * discarded.
         */
        private val NULL_OUTPUT = File("/dev/null")

        private const val SAMPLES_PER_SEC = 44100
        private const val BITS_PER_SEC = 96000
        /**
         * run raises smaller limits to this value, so 0 or 50 becomes 128.
         */
        private const val MIN_DURATION_MILLIS = 128

        /**
         * 最大音量を定義します。
         */
        private const val MAX_AMPLITUDE = 32767f
    }

    /**
     * 録音が完了したときに呼び出されます。これは、最大録音時間に達した場合にも呼び出されます。
     */
    var onCompleted: (() -> Unit)? = null
    /**
     * 録音に失敗したときに呼び出されます。ブーリアン値は、録音中に失敗したかを示します。
     */
    var onError: ((Boolean) -> Unit)? = null
    /**
     * The property setters already take these JVM signatures, so these functions are exposed to
     * Java as changeOnCompleted and changeOnError.
     */
    @JvmName("changeOnCompleted") fun setOnCompleted(listener: (() -> Unit)?) { onCompleted = listener }
    @JvmName("changeOnError") fun setOnError(listener: ((Boolean) -> Unit)?) { onError = listener }

    private var _recorder: MediaRecorder? = null
    /**
     * Set to true only after run's start succeeds; releaseRecorder clears it.
     */
    private var _isRecording = false

    /**
     * 録音中の音量の最大値を取得します。録音開始時にインスタンスを生成するようなアーキテクチャの場合、録音していないときは常に 0 を返します。
     */
    val maxAmplitude: Float
        get() = _recorder?.let {
            // MediaRecorder reports the peak since the previous read, so each read starts a new
            // window; for example, 16384 gives about 0.5.
            Math.abs(it.maxAmplitude) / MAX_AMPLITUDE
        } ?: 0f

    /**
     * 録音の準備をします。
     */
    fun idle() {
        start(NULL_OUTPUT)
        // Set after start, so a failed start leaves the flag as releaseRecorder left it.
        _isRecording = false
    }

    /**
     * 音声の録音を開始します。
     *
     * @param output ソースの出力先
     * @param maxDurationMillis 最大録音時間 (ミリ秒)
     */
    fun run(output: File, maxDurationMillis: Int) {
        start(output, Math.max(maxDurationMillis, MIN_DURATION_MILLIS))
        _isRecording = true
    }

    /**
     * 音声の録音を開始します。
     *
     * @param output ソースの出力先
     * @param maxDurationMillis 最大録音時間 (ミリ秒)
     */
    private fun start(output: File, maxDurationMillis: Int = 0) {
        try {
            // MediaRecorder needs the source before the format, and the format before the output
            // file and encoder; prepare must come before start.
            resetRecorder().run {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(output.absolutePath)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(SAMPLES_PER_SEC)
                setAudioEncodingBitRate(BITS_PER_SEC)
                setAudioChannels(1) // mono

                // idle passes 0, which leaves no duration limit.
                if (maxDurationMillis > 0) setMaxDuration(maxDurationMillis)

                prepare()
                start()
            }
        } catch (e: Exception) {
            // Dropping the broken instance makes the next start build a new one; the exception
            // still reaches the caller.
            releaseRecorder()
            throw e
        }
    }

    /**
     * 実行中の録音を終了します。
     */
    fun stop() {
        _recorder?.let {
            it.stop()
            // After release, maxAmplitude returns 0 and the next idle or run creates a new
            // instance.
            releaseRecorder()
        }
    }

    /**
     * 録音のインスタンスを初期化します。
     *
     * @return MediaRecorder のインスタンス
     */
    private fun resetRecorder(): MediaRecorder {
        _recorder?.let {
            // reset returns the instance to its initial state but keeps the listeners attached
            // below.
            it.reset()
            return it
        }

        return MediaRecorder().apply {
            setOnErrorListener(object : MediaRecorder.OnErrorListener {
                override fun onError(recorder: MediaRecorder?, what: Int, extra: Int) {
                    when (what) {
                        MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN -> LoiLog.e("Failed to record voice. cause=MEDIA_RECORDER_ERROR_UNKNOWN")
                        MediaRecorder.MEDIA_ERROR_SERVER_DIED -> LoiLog.e("Failed to record voice. cause=MEDIA_ERROR_SERVER_DIED")
                        else -> LoiLog.e("Failed to record voice. cause=unknown")
                    }

                    // Read before releaseRecorder, which clears the flag.
                    val recording = _isRecording
                    releaseRecorder()
                    onError?.invoke(recording)
                }
            })

            setOnInfoListener(object : MediaRecorder.OnInfoListener {
                override fun onInfo(recorder: MediaRecorder?, what: Int, extra: Int) {
                    // Read before stop, which releases the recorder and clears the flag.
                    val recording = _isRecording
                    when (what) {
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                            LoiLog.d("Voice recording completed. reason=MEDIA_RECORDER_INFO_MAX_DURATION_REACHED")
                            this@VoiceRecorder.stop()
                            // When the limit is hit while only idle, the event is reported as an
                            // error with false.
                            if (recording) onCompleted?.invoke()
                            else onError?.invoke(recording)
                        }
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                            LoiLog.d("Voice recording completed. reason=MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED")
                            this@VoiceRecorder.stop()
                            if (recording) onCompleted?.invoke()
                            else onError?.invoke(recording)
                        }
                        MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN -> {
                            LoiLog.e("Failed to record voice. cause=MEDIA_RECORDER_INFO_UNKNOWN")
                            this@VoiceRecorder.stop()
                            onError?.invoke(recording)
                        }
                    }
                }
            })
        }.also { _recorder = it }
    }

    /**
     * 録音のインスタンスを破棄します。
     */
    private fun releaseRecorder() {
        _recorder?.let { recorder ->
            _recorder = null
            recorder.run {
                reset()
                // Listeners are detached before release so no callback arrives for a released
                // instance.
                setOnErrorListener(null)
                setOnInfoListener(null)
                release()
            }
            _isRecording = false
        }
    }

    /**
     * Closeable の実装です。
     */
    override fun close() {
        // Does not call MediaRecorder.stop; it only resets and releases any current instance, and
        // does nothing if none exists.
        releaseRecorder()
    }
}
