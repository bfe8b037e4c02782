/*
 * Restores a saved sign-in when the app starts, and resolves to a UserSessionCore, or to null when
 * no user was saved. It first reconciles the stored user's server record with the database and
 * saves the user again. Offline users and generic users that are not personalized get a session
 * straight from the stored data. Personalized generic users are revalidated through impersonate,
 * and each result runs through the fail and success callback chain. Individual users log in again
 * with their stored credentials, are renewed from the response, saved, and then wrapped in a
 * session.
 */
package tv.dratenix.loilonote.session

import android.content.Context

import com.squareup.otto.Bus

import tv.dratenix.loilonote.application_status.ApplicationStatus
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.ensureServerIdentity
import tv.dratenix.loilonote.model.InvalidUserTypeException
import tv.dratenix.loilonote.network.NetworkConnectionStatus
import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.napis.HttpClient
import tv.dratenix.napis.impersonate
import tv.dratenix.napis.login
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

/**
 * セッション復元
 */
internal class RestoreSessionStep(val preferences: ApplicationPreferences,
                                 val networkStatus: NetworkConnectionStatus,
                                 val context: Context,
                                 val bus: Bus,
                                 val applicationStatus: ApplicationStatus,
                                 val httpClient: HttpClient)
	: (WhenParams) -> Deferred<UserSessionCore?> {

	override fun invoke(params: WhenParams): Deferred<UserSessionCore?> {
		val user = preferences.restoreSignedInUser()
		if (user != null) {
			// サーバー情報を保存されているものと同期させる
			Database.open().use { connection ->
				connection.transaction {
					// The replacement and the save happen only when ensureServerIdentity returns a
					// server; otherwise the stored user stays as it was. The connection is closed
					// by use once the transaction ends.
					val server = connection.ensureServerIdentity(user.server)
					if (server != null) {
						user.replaceServer(server)
						preferences.saveSignedInUser(user)
					}
				}
			}

			// オフラインなら復元処理しない
			if (!networkStatus.isOnline) {
				// Offline, the session is built from the saved user without contacting the server,
				// so the saved token and user data are not checked.
				return deferSuccess(UserSessionCore(context, bus, preferences, applicationStatus, networkStatus, httpClient, user))
			}

			// 個人ユーザーなら trust済みの状態からの復元か検査
			if (user.isGenericUser) {
				// Only personalized generic users need a server round trip; the rest resume
				// locally, as when offline.
				if (!user.isPersonalized) {
					return deferSuccess(UserSessionCore(context, bus, preferences, applicationStatus, networkStatus, httpClient, user))
				}

				// Trust済み状態からの復元は impersonate

				return promiseWhen { httpClient.impersonate(user.genericToken, user.user.userId).asJsonObject().promise().get(it) }.failed(ReauthFailCallback(this, user)).succeeded(PersonalUserSuccessCallback(user)).succeeded(SaveUserSuccessCallback(this, user)).failed(SignedOutFailCallback(this, user)).get(params)
			} else {
				// 個別ユーザーは通常の復元
				return promiseWhen { httpClient.login(user.token.server, user.credential.signInId!!, user.credential.schoolId, user.credential.password!!).asJsonObject().promise().get(it) }.succeeded {
					// This first success step converts the login response into updated fields on
					// the existing user object; it mutates user and does not create a new one.
					defer {
						val body = it.value.body

						// 個別ユーザーと主アカウントのチェック
						if (body.getNamedBoolean("is_master"))
							// A master account cannot be restored through this path; throwing
							// fails the chain, which then reaches RenewalFailCallback.
							throw InvalidUserTypeException("Not personal user.")

						// 復元情報を取得
						val newUser = UserSessionCore.parseUser(body)!!
						// parseUser and token are force-unwrapped; a response without them fails
						// the chain and reaches RenewalFailCallback.
						val token = body.getNamedString("token")!!
						val apiVersion = body.getNamedLong("api_version")
						// A missing school name becomes an empty string, while the two group ids
						// stay nullable.
						val schoolName = body.getNamedString("school_name") ?: ""
						val schoolDocumentGroupId = body.getNamedLong("school_document_group_id")
						// The teacher group id is read only when the parsed user is a teacher; for
						// students it is always null, even if the response contains it.
						val teacherDocumentGroupId = if (newUser.isTeacher) body.getNamedLong("teacher_document_group_id") else null

						// SignedInUser を更新
						user.renewalUser(newUser, token, apiVersion, schoolName, schoolDocumentGroupId, teacherDocumentGroupId)
					}
				}.succeeded {
					// This step runs only after renewal has succeeded, so only a renewed user is
					// saved before the session is built.
					defer {
						// 保存
						preferences.saveSignedInUser(user)
						// セッションを変換
						UserSessionCore(context, bus, preferences, applicationStatus, networkStatus, httpClient, user)
					}
				}.failed(RenewalFailCallback(this, user)).get(params)
			}
		}
		// Having no saved user is not an error: the step resolves successfully with null.
		return deferSuccess(null)
	}
}
