/*
 * Reports an expiry as active only while server time is strictly before it; a null expiry counts
 * as inactive.
 */
package tv.dratenix.loilonote.model

import java.util.Date

object SubmissionUtils {

    fun checkActive(serverNow: Date, expiryDate: Date?): Boolean {
        if (expiryDate == null) {
            return false
        }

        return (serverNow < expiryDate)
    }

}
