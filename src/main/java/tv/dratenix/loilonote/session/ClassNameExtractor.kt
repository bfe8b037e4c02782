/*
 * Turns a user group name into a short class label using the class_format string resource. The
 * Japanese pattern is tried first, then the English grade pattern; when neither matches, the name
 * is returned unchanged.
 */
package tv.dratenix.loilonote.session

import android.content.Context

import tv.dratenix.loilonote.R
import tv.dratenix.support.Numbers

internal object ClassNameExtractor {
    /**
     * Group 1 is the token between ねん/年 and くみ/組, and group 2 is the rest; for example "3年 2組 A"
     * yields class_format("2", " A").
     */
    private val JA_PATTERN = "^\\s*\\S+\\s*(?:ねん|年)\\s*(\\S+)\\s*(?:くみ|組)\\s*(.*)\\s*$".toRegex()
    /**
     * Skips a grade prefix such as "3rd grade", "Grade 3" or "3-" and captures the remainder in
     * group 1.
     */
    private val OTHER_PATTERN = "^\\s*(?:(?:(?:(?:\\d*1st|\\d*2nd|\\d*3rd|\\d+th)\\s+(?:grade|Grade|GRADE))|(?:(?:grade|Grade|GRADE)\\s+\\d+))(?:(?:\\s*-)|(?:\\s+))|(?:(?:(?:\\d*1st|\\d*2nd|\\d*3rd|\\d+th)|\\d+)\\s*-))\\s*(.+)$".toRegex()

    fun extract(context: Context, userGroupName: String): String {
        JA_PATTERN.find(userGroupName)?.let { r ->
            val grade = r.groups[1]?.value
            if (grade != null) {
                val `class` = r.groups[2]?.value
                return if (`class` != null)
                    context.getString(R.string.class_format, grade, " ${`class`}")
                else
                    context.getString(R.string.class_format, grade, "")
            }
        }
        OTHER_PATTERN.find(userGroupName)?.let { r ->
            val grade = r.groups[1]?.value
            if (grade != null) {
                // A numeric remainder is formatted, so "Grade 3 - 2" gives class_format("2", "");
                // any other remainder is returned as is.
                return Numbers.tryParseInt(grade)?.let {
                    context.getString(R.string.class_format, it.toString(), "")
                } ?: grade
            }
        }
        return userGroupName
    }
}
