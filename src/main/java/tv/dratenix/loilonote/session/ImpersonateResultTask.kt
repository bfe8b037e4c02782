/*
 * Turns an impersonate response into the signed-in session. It rejects IP-restricted responses,
 * failed responses and master accounts. It then replaces the core's signed-in user with the
 * returned user, token and school data, and saves that user to preferences.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.InvalidUserTypeException
import tv.dratenix.loilonote.model.RenewalAuthTokenException
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.http.ResponseUnit
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

internal class ImpersonateResultTask(
        private val outer: ImpersonateSuccessCallback,
        private val params: SuccessParams<ResponseJsonObject>
) : () -> Unit {
    override fun invoke() {
        val body = (params.value as ResponseJsonObject).body
        // This check runs before ensureSuccessStatusCode so that this 403 carries the localized
        // forbidden-network message; other 403s fall through to the status check.
        if (params.value.code == 403) {
            if (body.getNamedString("message") == "invalid IP address") {
                throw RenewalAuthTokenException(
                        false,
                        outer.core.context.getString(R.string.forbidden_network),
                        HttpResponseException(params.value.code)
                )
            }
        }

        HttpUtils.ensureSuccessStatusCode(params.value as ResponseUnit)

        // Only personal accounts are accepted; a response flagged is_master fails with
        // InvalidUserTypeException.
        if (body.getNamedBoolean("is_master")) {
            throw InvalidUserTypeException("Not personal user.")
        }

        // The !! asserts make a missing user or token throw before anything is stored; a missing
        // school_name becomes an empty string.
        val user = UserSessionCore.parseUser(body)!!
        val token = body.getNamedString("token")!!
        val apiVersion = body.getNamedLong("api_version")
        val schoolName = body.getNamedString("school_name") ?: ""
        val schoolDocumentGroupId = body.getNamedLong("school_document_group_id")
        // Only teachers read a teacher document group; everyone else gets null.
        val teacherDocumentGroupId = if (user.isTeacher) {
            body.getNamedLong("teacher_document_group_id")
        } else null

        outer.core.signedInUser.impersonate(
                user, token, apiVersion, schoolName, schoolDocumentGroupId, teacherDocumentGroupId
        )

        outer.core.preferences.saveSignedInUser(outer.core.signedInUser)
    }
}
