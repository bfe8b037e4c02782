/*
 * Fetches the teacher status array for one course and turns it into a list of UserInfo, as one
 * step in a promise chain. With a token whose API version is below 11 it resolves at once with an
 * empty list. Otherwise it sends the request through core.promiseRunUserFunction and walks the
 * JSON body with promiseForEach, appending each kept entry to one shared list. It resolves with
 * that list once the loop's promise succeeds.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonObject
import tv.dratenix.loilonote.model.SimpleAccount
import tv.dratenix.loilonote.model.User
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.napis.getTeacherStatusInCourse
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

/**
 * Builds the course's teacher list with status, dropping entries without a usable user id or
 * account. Groups are read and sorted, but UserInfo holds only the user and status, so they are
 * not kept.
 */
internal class ListTeacherStatusFunction(private val core: UserSessionCore, private val courseId: Long, private val withoutMe: Boolean) : (WhenParams) -> Deferred<ArrayList<UserInfo>> {
  override fun invoke(params: WhenParams): Deferred<ArrayList<UserInfo>> {
    // Servers older than API version 11 do not provide teacher status
    if (core.signedInUser.token.apiVersion < 11) {
      return defer {
        ArrayList<UserInfo>()
      }
    }

    return core.promiseRunUserFunction {
      // it.value supplies the client and token for the request.
      it.value.client.getTeacherStatusInCourse(it.value.token, courseId)
          .asJsonArray()
          .promise()
          .get(it)
    }.succeeded { response ->
      val body = response.value.body
      val result = ArrayList<UserInfo>()
      // Read once before the loop and compared with each entry's user_id for the withoutMe check.
      val signedInUserId = core.signedInUser.user.userId

      promiseForEach(body) { p ->
        val el = p.value
        if (el !is JsonObject) return@promiseForEach deferSuccess(Unit)

        val userId = el.getNamedLong("user_id")
        // An id of 0 counts as no usable user, so the entry is skipped.
        if (userId == 0L) return@promiseForEach deferSuccess(Unit)

        // withoutMe が true なら自分自身の情報は入れない
        if (userId == signedInUserId && withoutMe) return@promiseForEach deferSuccess(Unit)

        val status = el.getNamedUserStatus("status")
        val groups = ArrayList<UserTag>()

        el.getNamedArray("groups")?.let { ar ->
          ar.mapNotNull { it.safeAsJsonObject() }.forEach { el ->
            groups.add(UserTag(el.getNamedLong("id"), el.getNamedString("name") ?: ""))
          }
        }

        groups.sortBy { it.name }

        // A null account skips the entry even though its status and groups were already read.
        val user = SimpleAccount.from(el.getNamedObject("user")) ?: return@promiseForEach deferSuccess(Unit)

        result.add(UserInfo(user, status))

        // Each element resolves with Unit; the only output is what was appended to result.
        deferSuccess(Unit)
      }.succeeded { deferSuccess(result) }.get(response)
    }.get(params)
  }
}
