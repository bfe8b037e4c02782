/*
 * Guards note loading against newer formats by comparing only major version numbers. Reaching a
 * newer major logs a warning and throws IncompatibleNoteFormatException; every other case returns
 * quietly.
 */
package tv.dratenix.loilonote.model

import tv.dratenix.support.LoiLog
import tv.dratenix.support.Numbers

object NoteFormat {
    // サポートする現在のノートバージョン
    val CURRENT_VERSION = "2.0.0.0"

    /**
     * フォーマットバージョンからメジャーバージョンを取得する
     */
    private fun getMajorVersion(version: String?): Int {
        if (version != null && version.isNotEmpty()) {
            val index = version.indexOf(".")
            if (index < 0) {
                // A version with no dot, such as "3", is parsed whole; text that fails to parse
                // gives -1.
                return Numbers.tryParseInt(version) ?: -1
            }
            val major = version.substring(0, index)
            return Numbers.tryParseInt(major) ?: -1
        }
        return -1
    }

    /**
     * フォーマット互換性チェック
     */
    fun ensureCompatible(version: String?) {
        // バージョン番号のチェック
        val testMajor = getMajorVersion(version)
        // A null, empty or unparseable version is let through, not rejected.
        if (testMajor < 0) {
            return
        }
        val thisMajor = getMajorVersion(CURRENT_VERSION)
        if (thisMajor < 0) {
            return
        }
        if (testMajor > thisMajor) {
            LoiLog.w("Incompatible note format. suppoted version=" + CURRENT_VERSION + ", test version=" + version)
            throw IncompatibleNoteFormatException("Incompatible note format.")
        }
    }
}
