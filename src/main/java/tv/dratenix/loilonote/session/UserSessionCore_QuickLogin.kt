/*
 * Four UserSessionCore extensions each run one server call through promiseRunGenericUserFunction
 * with the session's client and token, then turn the JSON body into app models in a succeeded step
 * wrapped in defer. The grade list groups the account's user groups by their grade string and
 * sorts them. The member and teacher lists map each JSON user to a UserTag. Password validation
 * gives Unit for a true result and throws otherwise.
 */
package tv.dratenix.loilonote.session

import android.support.v4.util.ArrayMap
import java.util.Collections
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.Grade
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.napis.getExistingUserGroups
import tv.dratenix.napis.listTeachersInSchool
import tv.dratenix.napis.listUserGroupMembers
import tv.dratenix.napis.validateTeacherPassword
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

fun UserSessionCore.promiseGenericListGrades(): Promise<ArrayList<Grade>>
= promiseRunGenericUserFunction {
    it.value.client.getExistingUserGroups(it.value.token).asJsonArray().promise().get(it)
}.succeeded {
    defer<ArrayList<Grade>> {
        // Groups user groups by grade; groups without a grade (empty or "0") are skipped.
        val gradeMap = ArrayMap<String, Grade>()
        for (userGroup in it.value.body) {
            // Entries that are not JSON objects, have id 0 or have no usable grade are dropped
            // rather than failing the whole list.
            val userGroupObject = userGroup.safeAsJsonObject() ?: continue
            val userGroupId = userGroupObject.getNamedLong("id")
            if (userGroupId == 0L) continue
            val gradeString = userGroupObject.getNamedString("grade") ?: continue
            if (gradeString.isEmpty() || gradeString == "0") continue

            var userGroupName = userGroupObject.getNamedString("name") ?: ""
            userGroupName = ClassNameExtractor.extract(context, userGroupName)
            val userGroupTag = UserGroupTag(
                id = userGroupId,
                name = userGroupName)

            // The first group seen for a grade creates its Grade and later ones are appended, e.g.
            // groups A ("1"), B ("2"), C ("1") give two Grades, "1" holding [A, C] and "2" holding
            // [B].
            if (gradeMap.containsKey(gradeString)) {
                gradeMap[gradeString]!!.userGroups.add(userGroupTag)
            } else {
                val grade = Grade(grade = gradeString)
                grade.userGroups.add(userGroupTag)
                gradeMap.put(gradeString, grade)
            }
        }

        val grades = ArrayList<Grade>()
        for (grade in gradeMap.values) {
            grades.add(grade)
        }
        // Grades compare as strings, so "10" sorts before "2".
        grades.sortWith(Comparator { o1, o2 ->
            o1.grade.compareTo(o2.grade)
        })

        // Groups inside each grade are sorted by name only after grouping, so the result does not
        // depend on the order the server sent them in.
        for (grade in grades) {
            Collections.sort(grade.userGroups, Comparator { o1, o2 ->
                o1.name.compareTo(o2.name)
            })
        }

        grades
    }
}

fun UserSessionCore.promiseGenericListUserGroupMembers(userGroupId: Long): Promise<ArrayList<UserTag>>
= promiseRunGenericUserFunction {
    it.value.client.listUserGroupMembers(it.value.token, userGroupId).asJsonArray().promise().get(it)
}.succeeded {
    defer<ArrayList<UserTag>> {
        val tags = ArrayList<UserTag>()

        for (user in it.value.body) {
            // Users that are not objects or have id 0 are skipped; a missing name becomes an empty
            // string.
            val userObject = user.safeAsJsonObject() ?: continue
            val userId = userObject.getNamedLong("id")
            if (userId == 0L) continue
            val userName = userObject.getNamedString("name") ?: ""
            val userTag = UserTag(
                    id = userId,
                    name = userName)
            tags.add(userTag)
        }

        tags
    }
}

fun UserSessionCore.promiseGenericValidateTeacherPassword(teacherPassword: String): Promise<Unit>
= promiseRunGenericUserFunction {
    it.value.client.validateTeacherPassword(it.value.token, teacherPassword).asJsonObject().promise().get(it)
}.succeeded {
    defer<Unit> {
        val json = it.value.body

        val isCorrect = json.getNamedBoolean("result")
        // A false result becomes an IllegalArgumentException carrying the localized wrong-password
        // text, so callers get an error, not a flag.
        if (!isCorrect) throw IllegalArgumentException(context.getString(R.string.incorrect_password))
    }
}

fun UserSessionCore.promiseGenericListTeachersInSchool(): Promise<ArrayList<UserTag>>
= promiseRunGenericUserFunction {
    it.value.client.listTeachersInSchool(it.value.token).asJsonArray().promise().get(it)
}.succeeded {
    defer<ArrayList<UserTag>> {
        val list = ArrayList<UserTag>()

        for (userObject in it.value.body) {
            val userJson = userObject.safeAsJsonObject() ?: continue
            val userId = userJson.getNamedLong("id")
            if (userId == 0L) continue
            val userName = userJson.getNamedString("name") ?: ""
            // isTeacher is set on every entry here because the list comes from the teacher call,
            // unlike the group member list, which leaves it unset.
            val userTag = UserTag(
                    id = userId,
                    name = userName,
                    isTeacher = true
            )
            list.add(userTag)
        }

        list
    }
}
