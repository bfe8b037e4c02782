/*
 * Turns an impersonation response into a renewed personal-user session on the shared SignedInUser.
 * run reads the JSON body, rejects master accounts, and parses the user and token. It then passes
 * them, with the school fields, to renewalUser, whose return value becomes the deferred
 * SignedInToken.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.InvalidUserTypeException
import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

/**
 * Renews the signed-in personal user from the impersonation response.
 */
internal class PersonalUserSuccessCallback(
        private val signedInUser: SignedInUser
): SuccessCallback<Any?, Any?> {
    override fun run(params: SuccessParams<Any?>): Deferred<SignedInToken> = defer {
        // Casts the success value to ResponseJsonObject, so any other type throws here, inside the
        // defer block.
        val json = (params.value as ResponseJsonObject).body
        // A master account is the generic sign-in, so it cannot be renewed as a personal user.
        if(json.getNamedBoolean("is_master")) {
            throw InvalidUserTypeException("Not personal user.")
        }

        // The user and the token are required: a null from parseUser or a missing "token" throws
        // at `!!`.
        val user = UserSessionCore.parseUser(json)!!
        val token = json.getNamedString("token")!!
        val apiVersion = json.getNamedLong("api_version")
        // A missing school name is stored as an empty string, not null.
        val schoolName = json.getNamedString("school_name") ?: ""
        val schoolDocumentGroupId = json.getNamedLong("school_document_group_id")
        // Only teachers get a teacher document group id; for other users it is null even if the
        // response contains one.
        val teacherDocumentGroupId =
                if(user.isTeacher) {
                    json.getNamedLong("teacher_document_group_id")
                }
                else {
                    null
                }
        signedInUser.renewalUser(
                user,
                token,
                apiVersion,
                schoolName,
                schoolDocumentGroupId,
                teacherDocumentGroupId
        )
    }
}
