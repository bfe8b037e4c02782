/*
 * Builds a display name from first and last name, and falls back to the sign-in id when both are
 * null or empty.
 */
package tv.dratenix.loilonote.model

import java.util.Locale

import tv.dratenix.loilonote.util.StringUtil

object UserNameFormatter {
    private fun shouldReverseNameOrder(lang: String?): Boolean =
            if (StringUtil.isNullOrEmpty(lang)) Locale.getDefault() == Locale.JAPAN else "ja".equals(lang!!, ignoreCase = true)
    
    /**
     * With both names, lang "ja" puts the last name first, as does no lang on a Japan default
     * locale: Taro and Yamada give "Yamada Taro", otherwise "Taro Yamada".
     */
    fun formatName(signInId: String, firstName: String?, lastName: String?, lang: String?): String {
        val isFirstNameEmpty = StringUtil.isNullOrEmpty(firstName)
        val isLastNameEmpty = StringUtil.isNullOrEmpty(lastName)
        
        return if (isFirstNameEmpty && isLastNameEmpty) {
            signInId
        } else if (isFirstNameEmpty) {
            lastName!!
        } else if (isLastNameEmpty) {
            firstName!!
        } else {
            if (shouldReverseNameOrder(lang)) {
                "${lastName!!} ${firstName!!}"
            } else {
                "${firstName!!} ${lastName!!}"
            }
        }
    }
}
