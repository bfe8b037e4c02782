/*
 * Wraps the user, user-group and course-status calls of the API client in promises, as extensions
 * on UserSessionCore. Each request runs inside promiseRunUserFunction, whose it.value supplies the
 * client and token. A later succeeded stage turns the raw response into UserGroupTag, UserTag or
 * UserInfo values, or checks its status, and some error responses are turned into localized
 * RuntimeExceptions built from context strings. Single-user lookups check restoreUser first, and a
 * fetched user is stored with storeUser. Status listings send the student and teacher requests
 * together and merge their results.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonObject
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.model.UserInfo
import tv.dratenix.loilonote.model.UserNameFormatter
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.napis.attendCourse
import tv.dratenix.napis.createUserGroup
import tv.dratenix.napis.deleteUserGroup
import tv.dratenix.napis.getStudentStatusInCourse
import tv.dratenix.napis.getTeacherStatusInCourse
import tv.dratenix.napis.getUserGroupByCode
import tv.dratenix.napis.getUserGroupCode
import tv.dratenix.napis.getUserInfo
import tv.dratenix.napis.joinToUserGroup
import tv.dratenix.napis.listUserGroupMembers
import tv.dratenix.napis.getExistingUserGroups
import tv.dratenix.promise.Promise
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.promiseWhenAll
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.Json
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString

/**
 * Array elements that are not JSON objects are dropped, and a missing name becomes an empty
 * string, so such groups sort first.
 */
fun UserSessionCore.promiseListUserGroups(): Promise<List<UserGroupTag>> =
    promiseRunUserFunction {
        it.value.client.getExistingUserGroups(it.value.token).asJsonArray().promise().get(it)
    }.succeeded { params ->
        defer {
            // sortedBy uses String ordering, which is case-sensitive: uppercase sorts before
            // lowercase, so "Zeta" comes before "alpha".
            params.value.body.mapNotNull { it as? JsonObject }.map {
                UserGroupTag(
                    it.getNamedLong("id"),
                    it.getNamedString("name") ?: "",
                    it.getNamedString("code")
                )
            }.sortedBy { it.name }
        }
    }
/**
 * The returned tag uses the name passed in rather than one from the response; only id and code are
 * read from the body.
 */
fun UserSessionCore.promiseCreateUserGroup(name: String): Promise<UserGroupTag> =
    promiseRunUserFunction {
        it.value.client.createUserGroup(it.value.token, name).asJsonObject().promise().get(it)
    }.succeeded { params ->
        defer {
            params.value.body.let {
                UserGroupTag(
                    it.getNamedLong("id"),
                    name,
                    it.getNamedString("code")
                )
            }
        }
    }
/**
 * The body is read as text so that a 400 response can be examined here before the generic status
 * check at the end decides the outcome.
 */
fun UserSessionCore.promiseDeleteUserGroup(id: Long): Promise<Unit> =
    promiseRunUserFunction {
        it.value.client.deleteUserGroup(it.value.token, id).asString(true).promise().get(it)
    }.succeeded { params ->
        defer {
            if (params.value.code == 400) {
                // A body that is not valid JSON is logged and treated as having no error object,
                // so it falls through to the generic status check.
                val root = try {
                    Json.parse(params.value.body) as? JsonObject
                } catch (e: Exception) {
                    LoiLog.w("Failed to parse as json.", e)
                    null
                }
                root?.getNamedObject("error")?.let {
                    // Codes 1-3 mean the group is already gone, so the deletion counts as done.
                    when (it.getNamedInt("code", -1)) {
                        // Codes 0 and 4 fail the promise with a localized message. Any other code,
                        // including the -1 used when "code" is missing, falls through to the
                        // generic status check.
                        0 ->
                            throw RuntimeException(
                                context.getString(R.string.can_not_delete_as_students_are_registered)
                            )
                        1 -> {
                            LoiLog.w("The user group was already deleted.")
                            return@defer
                        }
                        2 -> {
                            LoiLog.w("The user group was already archived.")
                            return@defer
                        }
                        3 -> {
                            LoiLog.w("The user group was already unusable.")
                            return@defer
                        }
                        4 ->
                            throw RuntimeException(
                                context.getString(R.string.can_not_delete_as_subject_is_allocated)
                            )
                    }
                }
            }
            // Reached for every status other than 400, and for a 400 whose error code is not
            // handled above.
            HttpUtils.ensureSuccessStatusCode(params.value)
        }
    }
/**
 * Resolves an invite code to a group tag; a missing name becomes an empty string.
 */
fun UserSessionCore.promiseGetUserGroupByCode(code: String): Promise<UserGroupTag> =
    promiseRunUserFunction {
        it.value.client.getUserGroupByCode(it.value.token, code).asJsonObject().promise().get(it)
    }.succeeded { params ->
        defer {
            params.value.body.let {
                UserGroupTag(
                    it.getNamedLong("id"),
                    it.getNamedString("name") ?: "",
                    it.getNamedString("code")
                )
            }
        }
    }.failed { params ->
        val e = params.exception as? HttpResponseException
        // The safe cast means only HTTP errors with status 404 are turned into the invalid-code
        // message; every other failure is passed on unchanged by asDeferred.
        if (e != null && e.code == 404) {
            LoiLog.d("Invalid group code", e)
            deferFail(RuntimeException(context.getString(R.string.invalid_group_code)))
        } else {
            params.asDeferred()
        }
    }
fun UserSessionCore.promiseJoinToUserGroup(groupId: Long): Promise<Unit> =
    promiseRunUserFunction {
        it.value.client.joinToUserGroup(it.value.token, groupId).asJsonObject(true).promise().get(it)
    }.succeeded { params ->
        defer {
            // Only a 400 whose "error" string is exactly "already a member" gets the localized
            // message; any other 400 goes to the generic status check.
            if (params.value.code == 400) {
                val error = params.value.body.getNamedString("error")
                if (error != null && error == "already a member") {
                    LoiLog.d("Already a member(400)")
                    throw RuntimeException(
                        context.getString(R.string.user_group_already_belongs)
                    )
                }
            }
            HttpUtils.ensureSuccessStatusCode(params.value)
        }
    }

/**
 * Fetches one user, builds the display name through UserNameFormatter, and caches the tag with
 * storeUser before returning it, so a later promiseRetrieveUser call can resolve from restoreUser
 * without a request.
 */
private fun UserSessionCore.promiseGetUser(userId: Long): Promise<UserTag> =
    promiseRunUserFunction {
        it.value.client.getUserInfo(it.value.token, userId).asJsonObject().promise().get(it)
    }.succeeded { params ->
        defer {
            val body = params.value.body
            UserNameFormatter.formatName(
                body.getNamedString("username") ?: "",
                body.getNamedString("first_name"),
                body.getNamedString("last_name"),
                body.getNamedString("lang")
            ).let {
                UserTag(
                    userId,
                    it,
                    body.getNamedString("username") ?: "",
                    body.getNamedBoolean("is_teacher")
                )
            }.also {
                // also returns the same UserTag after storing it, so the caller receives exactly
                // what was cached.
                storeUser(it)
            }
        }
    }
/**
 * Cache first: a hit from restoreUser resolves at once; on a miss, promiseGetUser fetches the user
 * and fills the cache.
 */
fun UserSessionCore.promiseRetrieveUser(userId: Long): Promise<UserTag> =
    promiseWhen { whenParams ->
        restoreUser(userId)?.let {
            deferSuccess(it)
        } ?: promiseGetUser(userId).get(whenParams)
    }
fun UserSessionCore.promiseReportUserStatus(courseId: String): Promise<Unit> =
    promiseWhen { whenParams ->
        if (applicationStatus.isActive) {
            promiseRunUserFunction {
                LoiLog.d("Attend course. (id=$courseId)")
                // noBody means only the status code matters here, and it is checked in the
                // succeeded stage below.
                it.value.client.attendCourse(it.value.token, courseId, ATTEND_COURSE_TIMEOUT_MINUTES)
                    .noBody()
                    .promise()
                    .succeeded { params ->
                        defer {
                            HttpUtils.ensureSuccessStatusCode(params.value)
                        }
                    }
                    .get(it)
            }.get(whenParams)
        } else {
            promiseRunUserFunction(ReportUserStatusFunction)
                .get(whenParams)
        }
    }
/**
 * Every entry from the student endpoint is tagged as a non-teacher, whatever the response says;
 * entries that are not JSON objects are skipped.
 */
private fun UserSessionCore.promiseListStudentStatus(
    courseId: Long,
    withoutMe: Boolean
): Promise<ArrayList<UserInfo>> =
    promiseRunUserFunction {
        it.value.client.getStudentStatusInCourse(it.value.token, courseId).asJsonArray().promise().get(it)
    }.succeeded { params ->
        defer {
            val list = ArrayList<UserInfo>()
            params.value.body.forEach { element ->
                val root = element as? JsonObject ?: return@forEach
                val id = root.getNamedLong("id")
                // With withoutMe set, the signed-in user's own entry is dropped: for example, if
                // signedInUser.user.userId is 42, an entry with id 42 is skipped and all others
                // are kept.
                if (withoutMe && id == signedInUser.user.userId) return@forEach
                val username = root.getNamedString("username") ?: ""
                val tag = UserTag(
                    id,
                    UserNameFormatter.formatName(
                        username,
                        root.getNamedString("first_name"),
                        root.getNamedString("last_name"),
                        root.getNamedString("lang")
                    ),
                    username,
                    false
                )
                // The status comes from each entry's "status" field via getNamedUserStatus.
                list.add(UserInfo(tag, root.getNamedUserStatus("status")))
            }
            list
        }
    }
/**
 * Mirrors promiseListStudentStatus against the teacher endpoint, tagging every entry as a teacher.
 */
private fun UserSessionCore.promiseListTeacherStatus(
    courseId: Long,
    withoutMe: Boolean
): Promise<ArrayList<UserInfo>> = promiseWhen { whenParams ->
    promiseRunUserFunction {
        it.value.client.getTeacherStatusInCourse(it.value.token, courseId).asJsonArray().promise().get(it)
    }.succeeded { params ->
        defer {
            val list = ArrayList<UserInfo>()
            params.value.body.forEach { element ->
                val root = element as? JsonObject ?: return@forEach
                val id = root.getNamedLong("id")
                if (withoutMe && id == signedInUser.user.userId) return@forEach
                val username = root.getNamedString("username") ?: ""
                val tag = UserTag(
                    id,
                    UserNameFormatter.formatName(
                        username,
                        root.getNamedString("first_name"),
                        root.getNamedString("last_name"),
                        root.getNamedString("lang")
                    ),
                    username,
                    true
                )
                list.add(UserInfo(tag, root.getNamedUserStatus("status")))
            }
            list
        }
    }.get(whenParams)
}
fun UserSessionCore.promiseListUserStatus(
    courseId: Long,
    withoutMe: Boolean = false
): Promise<ArrayList<UserInfo>> {
    // Both requests run together, and the result fails if either one fails.
    return promiseWhen { whenParams ->
        promiseWhenAll(
            promiseListStudentStatus(courseId, withoutMe),
            promiseListTeacherStatus(courseId, withoutMe)
        ).get(whenParams)
    }.succeeded { params ->
        defer {
            val newList = ArrayList<UserInfo>()
            // The lists are concatenated in the order the combined promise yields them, with no
            // removal of duplicates, so a user returned by both endpoints appears twice.
            params.value.forEach { newList.addAll(it) }
            newList
        }
    }
}
/**
 * Same two requests as promiseListUserStatus, but indexed by user id.
 */
fun UserSessionCore.promiseQueryUserStatus(
    courseId: Long,
    withoutMe: Boolean = false
): Promise<Map<Long, UserInfo>> =
    promiseWhenAll(
        promiseListStudentStatus(courseId, withoutMe),
        promiseListTeacherStatus(courseId, withoutMe)
    ).succeeded { params ->
        defer {
            val map = HashMap<Long, UserInfo>()
            // When the same id appears more than once, the entry visited last replaces the earlier
            // one in the map.
            params.value.forEach { list ->
                list.forEach { map[it.user.id] = it }
            }
            map
        }
    }
fun UserSessionCore.promiseGetUserGroupCode(userGroupId: Long): Promise<String> =
    promiseRunUserFunction {
        it.value.client.getUserGroupCode(it.value.token, userGroupId).asJsonObject().promise().get(it)
    }.succeeded { params ->
        defer {
            // A missing "code" field makes !! throw inside the deferred block, which fails the
            // promise.
            params.value.body.getNamedString("code")!!
        }
    }
/**
 * Unlike the course status lists, each member's teacher flag is read from "is_teacher"; elements
 * that are not objects are dropped, and a missing username becomes an empty string.
 */
fun UserSessionCore.promiseListUserGroupMembers(userGroupId: Long): Promise<ArrayList<UserTag>> =
    promiseRunUserFunction {
        it.value.client.listUserGroupMembers(it.value.token, userGroupId).asJsonArray().promise().get(it)
    }.succeeded { params ->
        defer {
            ArrayList(params.value.body.mapNotNull { it as? JsonObject }.map { root ->
                val username = root.getNamedString("username") ?: ""
                UserTag(
                    root.getNamedLong("id"),
                    UserNameFormatter.formatName(
                        username,
                        root.getNamedString("first_name"),
                        root.getNamedString("last_name"),
                        root.getNamedString("lang")
                    ),
                    username,
                    root.getNamedBoolean("is_teacher")
                )
            })
        }
    }
