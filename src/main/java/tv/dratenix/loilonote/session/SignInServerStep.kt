/*
 * Turns a sign-in HTTP response for a given server into a saved SignedInUser and a
 * UserSessionCore. The server's 403 "invalid IP address" reply is handled first, then any other
 * failing status is raised. After that the body is parsed into a user, token, API version and
 * group ids. Credentials and dependencies come from the outer SignInLambda, and the server
 * identity is resolved from the database. Any missing required field throws SignInException inside
 * defer.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.resolveServerIdentity
import tv.dratenix.loilonote.model.SignInException
import tv.dratenix.loilonote.model.SignedInUserFactory
import tv.dratenix.napis.ServerInformation
import tv.dratenix.napis.SignedInToken
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

internal class SignInServerStep(val outer: SignInLambda, val server: ServerInformation)
	: SuccessCallback<ResponseJsonObject, UserSessionCore> {
	override fun run(result: SuccessParams<ResponseJsonObject>): Deferred<UserSessionCore> {
		return defer {
			val response = (result.value as ResponseJsonObject)
			val body = response.body
			val statusCode = response.code

			// 403 の対処
			if (statusCode == 403 &&
				body.getNamedString("message") == "invalid IP address") {
				// This check comes before ensureSuccessStatusCode so that this particular 403 gets
				// the forbidden_network message; a 403 with any other message falls through to the
				// generic status check.
				throw SignInException(outer.context.getString(R.string.forbidden_network), HttpResponseException(statusCode))
			}

			HttpUtils.ensureSuccessStatusCode(result.value)

			val isMaster = body.getNamedBoolean("is_master")
			val newUser = UserSessionCore.parseUser(body)
			// A null parsed user means the body lacks the user data, and it is reported as an
			// invalid server response.
			if (newUser != null) {
				val token = body.getNamedString("token")
					?: throw SignInException(outer.context.getString(R.string.invalid_response_from_server))
				val apiVersion = body.getNamedLong("api_version")
				val schoolName = body.getNamedString("school_name") ?: ""
				val schoolId = body.getNamedLong("school_document_group_id")
				// Only teachers carry a teacher group id; for everyone else it is null.
				val teacherId =
					if (newUser.isTeacher)
						body.getNamedLong("teacher_document_group_id")
					else null
				val signedInToken =
					SignedInToken(Database.open().use { it.resolveServerIdentity(server) }, token, apiVersion)
				val signedInUser =
					SignedInUserFactory.create(
						isMaster,
						outer.credential.schoolId,
						outer.credential.password!!,
						newUser,
						signedInToken,
						schoolName,
						schoolId,
						teacherId)

				// ユーザー情報を保存
				outer.preferences.saveSignedInUser(signedInUser)
				// The constructed session is the last expression in defer, so it becomes the
				// resolved value.
				UserSessionCore(
					outer.context,
					outer.bus,
					outer.preferences,
					outer.applicationStatus,
					outer.networkStatus,
					outer.httpClient,
					signedInUser)
			} else {
				throw SignInException(outer.context.getString(R.string.invalid_response_from_server))
			}
		}
	}
}
