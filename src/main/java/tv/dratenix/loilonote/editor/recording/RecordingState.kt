/*
 * Enumerates four recording states, from none through idle and recording to recorded.
 */
package tv.dratenix.loilonote.editor.recording

/**
 * 録音の状態を定義します。
 */
enum class RecordingState {
    NONE,
    IDLE,
    RECORDING,
    RECORDED
}
