/*
 * Cleans and checks file names, and makes a name unique by adding a number in parentheses. Invalid
 * characters are either dropped or turned into spaces, after line breaks are first reduced to LF.
 * toUniqueFileName runs splitNameNumber on the candidate and on every existing name, finds the
 * highest number already used under the same base name (ignoring case), and picks one above it.
 * The regexes are compiled once, when the object is first used.
 */
package tv.dratenix.loilonote.util

import tv.dratenix.support.LoiLog
import tv.dratenix.support.Numbers

object RemoteFileNameUtils {
    val MAX_FILE_NAME_LENGTH = 255

    // 半角スペースに変換
    private val INVALID_FILE_NAME_CHARS_TO_SPACE = charArrayOf('\r', '\n', '\t')

    // 削除
    private val INVALID_FILE_NAME_CHARS_TO_REMOVE = charArrayOf('\\', '/', ':', ';', '?', '*', '<', '>', '"', '|')

    val INVALID_NAME_CHARS = charArrayOf('\r', '\n', '\t', '\\', '/', ':', ';', '?', '*', '<', '>', '"', '|')

    val INVALID_NAME_CHARS_RAW = """
        '\r', '\n', '\t', '\\', '/', ':', ';', '?', '*', '<', '>', '"', '|'
    """



    /**
     * Each character is quoted with Regex.escape, so characters like '*', '|' or '\\' match
     * literally inside the character class.
     */
    private fun createCharSearchPattern(chars: CharArray) = chars.joinToString("", "[", "]") { Regex.escape(it.toString()) }

    // コンパイルしとく
    private val INVALID_FILE_NAME_CHARS_TO_SPACE_SEARCH_PATTERN = Regex(createCharSearchPattern(INVALID_FILE_NAME_CHARS_TO_SPACE))
    private val INVALID_FILE_NAME_CHARS_TO_REMOVE_SEARCH_PATTERN = Regex(createCharSearchPattern(INVALID_FILE_NAME_CHARS_TO_REMOVE))
    private val INVALID_NAME_CHARS_SEARCH_PATTERN = Regex(createCharSearchPattern(INVALID_NAME_CHARS))


    /**
     * ファイル名として利用可能な文字列か
     */
    fun canUseFileName(name: String?): Boolean {
        if (name == null) return false
        if (name.isEmpty()) return false

        // A single invalid character anywhere in the name rejects it.
        return INVALID_NAME_CHARS_SEARCH_PATTERN.find(name) == null
    }

    /**
     * 改行をLFだけにする
     */
    fun unityNewLine(value: String): String {
        // CRLF must be replaced before lone CR, or each CRLF would become two LFs.
        return value.replace("\r\n", "\n").replace("\r", "\n")
    }

    /**
     * 使用できない文字列を除去する
     */
    fun escapeInvalidFileNameChars(name: String?): String {
        if (name == null) return ""

        // Line breaks are normalized first, so "a\r\nb" becomes "a b" with one space instead of
        // two.
        return unityNewLine(name)
            // 削除
            .replace(INVALID_FILE_NAME_CHARS_TO_REMOVE_SEARCH_PATTERN, "")
            // 半角スペースに変更
            .replace(INVALID_FILE_NAME_CHARS_TO_SPACE_SEARCH_PATTERN, " ")
    }

    /**
     * The greedy first group keeps the whitespace before "(", so "Doc (2)" splits into name "Doc "
     * and number 2. Whitespace after ")" is allowed.
     */
    private val NAME_NUMBER_PATTERN = Regex("(.*)\\s*\\((\\d+)\\)\\s*$")

    fun splitNameNumber(input: String?): NameNumber? {
        if (input == null) return null

        val result = NAME_NUMBER_PATTERN.find(input) ?: return null
        val namePart = result.groups[1] ?: return null
        val name = namePart.value

        val numberPart = result.groups[2] ?: return null
        val number = numberPart.value
        val numberInt = Numbers.tryParseInt(number) ?: return null
        return NameNumber(name, numberInt)
    }

    fun toUniqueFileName(input: String?, existNames: Iterable<String>): String {
        val nameNumber = splitNameNumber(input)
        LoiLog.d(nameNumber.toString())
        val nameToFind = nameNumber?.name ?: input ?: ""
        LoiLog.d(nameToFind)
        var max = 0
        existNames.forEach {
            var nn = splitNameNumber(it)
            // 数字が付いていない場合は1番として扱う
            if (nn == null) {
                nn = NameNumber(it, 1)
            }
            if (nameToFind.equals(nn.name, true)) {
                // Numbers below 1 count as 1, so "Doc(0)" still makes the next pick "Doc(2)".
                // Names match only exactly, apart from case, so "Doc " does not match "Doc".
                max = max.coerceAtLeast(nn.number.coerceAtLeast(1))
            }
        }

        // Example: input "Doc" with existing "Doc" and "Doc(2)" gives max 2, so the result is
        // "Doc(3)". Input "Doc(5)" keeps 5, because 5 is above 3. With no match, the input is
        // returned unchanged.
        if (max > 0) {
            val newMax = max + 1
            // 数字付ファイル名を追加した場合はその数字以降を使う。
            val number = if (nameNumber != null) newMax.coerceAtLeast(nameNumber.number) else newMax
            return "$nameToFind($number)"
        }
        return input ?: ""
    }

    data class NameNumber(val name: String, val number: Int)
}
