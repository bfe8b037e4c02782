/*
 * Extension functions on UserSessionCore that make course-related server calls and turn their JSON
 * replies into Course, PortableCourseInfo, UserTag and ArchivedCourses values, each wrapped in a
 * Promise chain. Many of them go through promiseRunUserFunction, which hands the signed-in user's
 * client and token to the request. They then parse the body in a later succeeded/defer stage.
 * Entry points for listing and archives check signedInUser.user.isTeacher and pick a teacher or
 * student variant. Lists of other teachers' courses are built by subtracting one response's
 * courses from another's with removeOwnCourses. Archived courses are bucketed by the year of their
 * timestamp through getArchivedYear and addOrGetArchivedCourses.
 */
package tv.dratenix.loilonote.session

import android.support.v4.util.SparseArrayCompat
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.Date
import kotlin.Pair
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.ArchivedCourses
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.CourseChannel
import tv.dratenix.loilonote.model.CourseInfoNotLoadedException
import tv.dratenix.loilonote.model.CourseMemberList
import tv.dratenix.loilonote.model.CourseSerializer
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxRoot
import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.model.UserNameFormatter
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.util.dateToCalendar
import tv.dratenix.napis.clearUnreadSharedFilesInCourse
import tv.dratenix.napis.createCourseAsync
import tv.dratenix.napis.createSubjectAndCourseAsync
import tv.dratenix.napis.deleteCourse
import tv.dratenix.napis.enableTunnelInCourse
import tv.dratenix.napis.getCourseInfo
import tv.dratenix.napis.getTemporaryTeachersInCourse
import tv.dratenix.napis.getUnreadSharedFilesInCourse
import tv.dratenix.napis.getUnreadTimelineEntriesCount
import tv.dratenix.napis.joinToSubject
import tv.dratenix.napis.leaveSubject
import tv.dratenix.napis.listSubjectSuggestionNames
import tv.dratenix.napis.lockScreenInCourse
import tv.dratenix.napis.unlockScreenInCourse
import tv.dratenix.promise.AutoResetEvent
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.promiseWhenAll
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.Json
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedDateTimeISO8601
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject
import tv.dratenix.utils.kotlin.safeAsString

/**
 * Runs CoursesForTeacherLoader through promiseWhen. The promise itself carries only Unit, so the
 * loaded course lists reach the caller through the onProgress callback.
 */
private fun UserSessionCore.promiseListCoursesForTeacher(onProgress: (Transfer<List<Course>>) -> Unit): Promise<Unit> {
    return promiseWhen(CoursesForTeacherLoader(this, onProgress))
}

/**
 * Student counterpart of the teacher loader above, with the same callback-based delivery of
 * results.
 */
private fun UserSessionCore.promiseListCoursesForStudent(onProgress: (Transfer<List<Course>>) -> Unit): Promise<Unit> {
    return promiseWhen(CoursesForStudentLoader(this, onProgress))
}

/**
 * Chooses the teacher or student loader from the signed-in user's isTeacher flag, read once when
 * the call is made.
 */
fun UserSessionCore.promiseListCourses(onProgress: (Transfer<List<Course>>) -> Unit): Promise<Unit> {
    if (signedInUser.user.isTeacher) {
        return promiseListCoursesForTeacher(onProgress)
    } else {
        return promiseListCoursesForStudent(onProgress)
    }
}

// Removes the own courses from allCourses in place and returns the same list.
internal fun removeOwnCourses(allCourses: List<Course>, ownCourses: List<Course>): ArrayList<Course> {
    // The cast succeeds only when the caller passes a real ArrayList. The call sites here pass an
    // ArrayList copy, a filter result or a list built as an ArrayList. Any other List
    // implementation makes this throw ClassCastException, and the caller's list object is the one
    // changed.
    val result = allCourses as ArrayList<Course>
    // ArrayList.remove drops the first element equal to each own course under Course's equals. If
    // allCourses held the same course twice, one copy survives.
    ownCourses.forEach { ownCourse ->
        result.remove(ownCourse)
    }
    // Every course left after the subtraction is flagged as not the user's own, even if its flag
    // was set before.
    result.forEach { c ->
        c.isMyCourse = false
    }
    return result
}

/**
 * Reorders the list in place: grouped by userGroupId, each group sorted by subjectName, and groups
 * sorted by the name of their first course. Example: [(B, math), (A, music), (A, art)] becomes
 * [(A, art), (A, music), (B, math)]. An empty list stays empty.
 */
internal fun groupAndSortByUserGroup(courses: ArrayList<Course>) {
    // 1. 学級ごとにグループ化
    val classGroups = LinkedHashMap<Long, ArrayList<Course>>()
    courses.forEach { course ->
        val key = course.userGroupId
        // The LinkedHashMap keeps groups in first-seen order. Because sortedWith is stable, that
        // order still decides among groups whose names compare equal.
        val group = classGroups.getOrPut(key) { ArrayList() }
        group.add(course)
    }

    // 2. 授業科目名で並べ替え
    val orderedGroups = classGroups.map { entry ->
        val groupName = entry.value.first().userGroupName
        val orderedGroup = entry.value.sortedWith { lhs, rhs -> compareValues(lhs.subjectName, rhs.subjectName) }
        return@map Pair(groupName, orderedGroup)
    }
    // 3. 学級名で並べ替え
    val sortedGroups = orderedGroups.sortedWith { lhs, rhs -> compareValues(lhs.first, rhs.first) }

    // 4. コレクションを更新
    courses.clear()
    // The caller's list is refilled group by group, so the same list object now holds the sorted
    // order.
    sortedGroups.forEach { group ->
        courses.addAll(group.second)
    }
}

/**
 * Delegates to NotOwnCoursesLoad. As with the course loaders, the results travel through
 * onProgress and the promise carries only Unit.
 */
fun UserSessionCore.promiseListNotOwnCourses(ownCourses: List<Course>, onProgress: (Transfer<List<Course>>) -> Unit): Promise<Unit> {
    return promiseWhen(NotOwnCoursesLoad(this, ownCourses, onProgress))
}

/**
 * Waits for both requests through promiseWhenAll. result.value keeps the order the promises were
 * given in: index 0 holds the teacher request's body and index 1 the school request's body.
 */
fun UserSessionCore.promiseListNotOwnCourseByUserGroup(groupId: Long): Promise<ArrayList<Course>> {
    return promiseWhenAll(
            promiseRunUserFunction(NotOwnCourseByUserGroupTeacherRequest()).succeeded { defer { it.value.body } },
            promiseRunUserFunction(NotOwnCourseByUserGroupSchoolRequest()).succeeded { defer { it.value.body } }
    ).succeeded { result ->
        defer {
            val teacherCourses = CourseSerializer.deserializeCoursesGroupBySubject(result.value[0])
            // Courses from the first response that belong to the requested user group count as the
            // user's own and are subtracted below.
            val ownCourses = teacherCourses.filter { it.userGroupId == groupId }

            val schoolCourses = CourseSerializer.deserializeCoursesGroupBySubject(result.value[1])
            // The filtered list is copied into an ArrayList, so removeOwnCourses can cast it and
            // remove entries in place.
            val targetCourses = ArrayList(schoolCourses.filter{ it.userGroupId == groupId })

            val notOwnCourses = removeOwnCourses(targetCourses, ownCourses)
            // Sorting is skipped for an empty or single-element list, which is already in order.
            if (notOwnCourses.size > 1) {
                notOwnCourses.sortWith(NotOwnCourseBySubjectComparator())
            }
            return@defer notOwnCourses
        }
    }
}

/**
 * Same two-request pattern as the user-group variant, but it filters on subjectId. The result is
 * always sorted by user group name.
 */
private fun UserSessionCore.promiseListNotOwnCourseBySubject(subjectId: Long): Promise<ArrayList<Course>> {
    return promiseWhenAll(
            promiseRunUserFunction(NotOwnCourseBySubjectTeacherRequest()).succeeded { defer { it.value.body } },
            promiseRunUserFunction(NotOwnCourseBySubjectSchoolRequest()).succeeded { defer { it.value.body } }
    ).succeeded { result ->
        defer {
            val teacherCourses = CourseSerializer.deserializeCoursesGroupBySubject(result.value[0])
            val ownCourses = teacherCourses.filter { it.subjectId == subjectId }

            val schoolCourses = CourseSerializer.deserializeCoursesGroupBySubject(result.value[1])
            // The filter result is handed straight to removeOwnCourses, whose ArrayList cast
            // relies on the stdlib filter building an ArrayList.
            val targetCourses = schoolCourses.filter { it.subjectId == subjectId }
            val notOwnCourses = removeOwnCourses(targetCourses, ownCourses)
            notOwnCourses.sortWith (kotlin.Comparator { o1, o2 -> compareValues(o1.userGroupName, o2.userGroupName) })
            return@defer notOwnCourses
        }
    }
}

/**
 * Fetches one course's details, records every teacher and student through storeUser and builds a
 * PortableCourseInfo. The material box tree is included only when the reply has a document_groups
 * object.
 */
fun UserSessionCore.promiseGetCourseInfo(courseId: Long): Promise<PortableCourseInfo> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.getCourseInfo(safeUser.value.token, courseId)
                .asJsonObject().promise().get(safeUser)
    }.succeeded { info ->
        val body = info.value.body
        // A missing course or group name becomes an empty string, while user_group_code stays
        // nullable.
        val courseName = body.getNamedString("name") ?: ""
        val userGroupName = body.getNamedString("user_group_name") ?: ""
        val userGroupCode = body.getNamedString("user_group_code")

        val teachers = ArrayList<UserTag>()
        body.getNamedArray("teachers")?.forEach { je ->
            val teacher = je.safeAsJsonObject() ?: return@forEach
            val userName = teacher.getNamedString("username") ?: ""
            val firstName = teacher.getNamedString("first_name")
            val lastName = teacher.getNamedString("last_name")
            val timeZoneCode = teacher.getNamedString("lang")
            val name = UserNameFormatter.formatName(userName, firstName, lastName, timeZoneCode)
            val id = teacher.getNamedLong("id")
            // The last argument is true for teachers; the student loop below passes false.
            teachers.add(UserTag(id, name, userName, true))
        }
        // Each user is stored only after the whole array has been parsed.
        teachers.forEach {
            storeUser(it)
        }

        val students = ArrayList<UserTag>()
        body.getNamedArray("students")?.forEach { je ->
            val student = je.safeAsJsonObject() ?: return@forEach
            val userName = student.getNamedString("username") ?: ""
            val firstName = student.getNamedString("first_name")
            val lastName = student.getNamedString("last_name")
            val timeZoneCode = student.getNamedString("lang")
            val name = UserNameFormatter.formatName(userName, firstName, lastName, timeZoneCode)
            val id = student.getNamedLong("id")
            students.add(UserTag(id, name, userName, false))
        }
        students.forEach {
            storeUser(it)
        }

        val documentGroups = body.getNamedObject("document_groups")
        // run is called through ?., so materialBoxRoot is null when document_groups is absent.
        // When it is present, the home folder comes from common_group_id and one class folder
        // comes from each object in class_group_ids.
        val materialBoxRoot = documentGroups?.run {
            val homeFolderCommonId = getNamedLong("common_group_id")
            // The folder label is a localized format string filled with the course name, which is
            // empty if the name was missing.
            val homeFolderName: String = context.getString(R.string.material_box_format, courseName)
            val homeFolder = MaterialBoxFolder.createHomeFolder(homeFolderName, homeFolderCommonId)
            val classFolders = ArrayList<MaterialBoxFolder>()
            getNamedArray("class_group_ids")?.forEach { je ->
                val classFolderJson = je.safeAsJsonObject() ?: return@forEach
                val id = classFolderJson.getNamedLong("id")
                val name = classFolderJson.getNamedString("name") ?: ""
                val classFolderName = context.getString(R.string.user_group_folder_format, name)
                val classFolder = MaterialBoxFolder.createClassFolder(classFolderName, id)
                classFolders.add(classFolder)
            }
            return@run MaterialBoxRoot(homeFolder, classFolders)
        }

        val isTunnelEnabled = body.getNamedBoolean("is_tunnel_enabled")
        val isScreenLocked = body.getNamedBoolean("is_screen_locked")

        // This stage returns deferSuccess directly instead of wrapping its work in defer.
        return@succeeded deferSuccess(PortableCourseInfo(courseName, userGroupName, userGroupCode, teachers, students, materialBoxRoot, isTunnelEnabled, isScreenLocked))
    }
}

/**
 * Delegates to RefreshCourseInfoFunction with the given course channel.
 */
fun UserSessionCore.promiseRefreshCourseInfo(currentCourse: SafeCourseChannel): Promise<PortableCourseInfo> {
    return promiseWhen(RefreshCourseInfoFunction(this, currentCourse))
}

/**
 * Delegates to EnsureCourseInfoLambda with the given course channel.
 */
fun UserSessionCore.promiseEnsureCourseInfo(currentCourse: SafeCourseChannel): Promise<PortableCourseInfo> {
    return promiseWhen(EnsureCourseInfoLambda(this, currentCourse))
}

/**
 * Delegates to RequestUnlockScreenFunction, whose Boolean result is passed through unchanged.
 */
fun UserSessionCore.promiseRequestUnlockScreen(currentCourse: SafeCourseChannel): Promise<Boolean> {
    return promiseWhen(RequestUnlockScreenFunction(this, currentCourse))
}

/**
 * Parses the temporary teachers of a course into UserTags marked as teachers. Each one is stored
 * through storeUser before the list is returned.
 */
private fun UserSessionCore.promiseListTemporaryTeachersInCourse(courseId: Long): Promise<List<UserTag>> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.getTemporaryTeachersInCourse(safeUser.value.token, courseId)
                .asJsonArray().promise().get(safeUser)
    }.succeeded { element ->
        defer {
            val body = element.value.body
            ArrayList<UserTag>().apply {
                body.forEach { je ->
                    val teacherJson = je.safeAsJsonObject() ?: return@forEach
                    val id = teacherJson.getNamedLong("id")
                    // Entries whose id reads as 0 are dropped and not stored.
                    if (id == 0L) {
                        return@forEach
                    }
                    val userName = teacherJson.getNamedString("username") ?: ""
                    val firstName = teacherJson.getNamedString("first_name")
                    val lastName = teacherJson.getNamedString("last_name")
                    val timeZoneCode = teacherJson.getNamedString("lang")
                    val name = UserNameFormatter.formatName(userName, firstName, lastName, timeZoneCode)
                    this.add(UserTag(id, name, userName, true))
                }
            }.apply {
                // apply returns its receiver, so the same list is stored user by user and then
                // becomes the defer result.
                forEach { storeUser(it) }
            }
        }
    }
}

fun UserSessionCore.promiseListCurrentCourseMembers(currentCourse: CourseChannel): Promise<CourseMemberList> {
    return promiseWhen {
        // Throws CourseInfoNotLoadedException inside promiseWhen when the channel has no cached
        // courseInfo, before any request is made.
        val courseInfo = currentCourse.courseInfo ?: throw CourseInfoNotLoadedException()
        // The temporary-teacher chain is resolved with get(it), and its CourseMemberList, built
        // from the cached info, the signed-in user and the fetched teachers, becomes the outer
        // result.
        return@promiseWhen promiseListTemporaryTeachersInCourse(currentCourse.courseId).succeeded { temporaryTeachers ->
            deferSuccess(CourseMemberList(courseInfo, signedInUser.user, temporaryTeachers.value))
        }.get(it)
    }
}

/**
 * Any failure, including a network error, resolves to 0, so callers cannot tell an error apart
 * from having no unread files.
 */
fun UserSessionCore.promiseGetUnreadSharedFilesCount(courseId: Long): Promise<Int> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.getUnreadSharedFilesInCourse(safeUser.value.token, courseId)
                .asJsonObject().promise().get(safeUser)
    }.succeeded { actionValue ->
        deferSuccess(actionValue.value.body.getNamedInt("unread_shared_files_count"))
    }.failed { _ ->
        deferSuccess(0)
    }
}

/**
 * exchange(Unit) discards the response body, leaving only success or failure.
 */
fun UserSessionCore.promiseClearUnreadSharedFiles(courseId: Long): Promise<Unit> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.clearUnreadSharedFilesInCourse(safeUser.value.token, courseId)
                .asJsonObject().promise().get(safeUser)
    }.exchange(Unit)
}

/**
 * Same fallback as the shared-files count: any failure yields 0 unread timeline entries.
 */
fun UserSessionCore.promiseGetUnreadTimelineEntriesCount(courseId: Long): Promise<Int> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.getUnreadTimelineEntriesCount(safeUser.value.token, courseId)
                .asJsonObject().promise().get(safeUser)
    }.succeeded { actionValue ->
        deferSuccess(actionValue.value.body.getNamedInt("count"))
    }.failed { _ ->
        deferSuccess(0)
    }
}

/**
 * Delegates to ServeNotificationsBody. Note that the adapter is passed before the offline event,
 * which is the reverse of this function's parameter order.
 */
fun UserSessionCore.promiseServeNotifications(courseSubscriptions: CourseSubscriptions, onOfflineEvent: AutoResetEvent, networkAdapterAcceralator: NetworkAdapterAcceralator): Promise<Unit> {
    return promiseWhen(ServeNotificationsBody(this, courseSubscriptions, networkAdapterAcceralator, onOfflineEvent))
}

/**
 * Elements that are not strings are dropped by mapNotNull, so the list can be shorter than the
 * JSON array.
 */
fun UserSessionCore.promiseListSubjectSuggestionNames(userGroupId: Long): Promise<List<String>> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.listSubjectSuggestionNames(safeUser.value.token, userGroupId)
                .asJsonArray().promise().get(safeUser)
    }.succeeded { result ->
        deferSuccess(result.value.body.mapNotNull { it.safeAsString() })
    }
}

/**
 * The first stage throws a localized RuntimeException if a course already exists for this user
 * group and subject name. When none matches, the chain continues into the SameNameSubjectsLookup
 * stage.
 */
fun UserSessionCore.promiseGetSameNameSubjects(userGroup: UserGroupTag, subjectName: String): Promise<SameNameSubjects> {
    return promiseRunUserFunction(SameNameSubjectsRequest).succeeded { momentResult ->
        defer {
            val allCoursesList = CourseSerializer.deserializeCoursesGroupBySubject(momentResult.value.body)
            val existCourses = allCoursesList.filter {
                it.userGroupId == userGroup.id && it.subjectName == subjectName
            }
            if (existCourses.isNotEmpty()) {
                throw RuntimeException(context.getString(R.string.already_belong_to_class_format, userGroup.name, subjectName))
            }
        }
    }.succeeded(SameNameSubjectsLookup(this, userGroup, subjectName))
}

/**
 * Creates a subject and a course in one call. The Course is assembled locally: only course_id and
 * subject_id come from the reply, and the group and name come from the arguments. Example: group
 * (7, "1-A") with "Science" and a reply {course_id: 40, subject_id: 9} gives Course(40, 7, "1-A",
 * 9, "Science").
 */
fun UserSessionCore.promiseCreateSubjectAndCourse(userGroup: UserGroupTag, subjectName: String): Promise<Course> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.createSubjectAndCourseAsync(safeUser.value.token, userGroup.id, subjectName)
                .asJsonObject().promise().get(safeUser)
    }.succeeded { result ->
        defer {
            val body = result.value.body
            val courseId = body.getNamedLong("course_id")
            val subjectId = body.getNamedLong("subject_id")
            val course = Course(
                    id = courseId,
                    userGroupId = userGroup.id,
                    userGroupName = userGroup.name,
                    subjectId = subjectId,
                    subjectName = subjectName
            )
            return@defer course
        }
    }
}

/**
 * Like promiseCreateSubjectAndCourse, but with an existing subject, so only course_id is read from
 * the reply.
 */
fun UserSessionCore.promiseCreateCourse(userGroup: UserGroupTag, subject: SubjectTag): Promise<Course> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.createCourseAsync(safeUser.value.token, userGroup.id, subject.id)
                .asJsonObject().promise().get(safeUser)
    }.succeeded { result ->
        defer {
            val body = result.value.body
            val courseId = body.getNamedLong("course_id")
            val course = Course(
                    id = courseId,
                    userGroupId = userGroup.id,
                    userGroupName = userGroup.name,
                    subjectId = subject.id,
                    subjectName = subject.name
            )
            return@defer course
        }
    }
}

/**
 * Builds a Course for each entry in the reply's courses array, using the given subject's id and
 * name. Entries that are not objects, or whose id or user_group_id reads as 0, are skipped. A
 * missing array gives an empty list.
 */
fun UserSessionCore.promiseJoinToSubject(subject: SubjectTag): Promise<List<Course>> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.joinToSubject(safeUser.value.token, subject.id)
                .asJsonObject().promise().get(safeUser)
    }.succeeded { result ->
        defer {
            val body = result.value.body
            body.getNamedArray("courses")?.map { je ->
                val courseJson = je.safeAsJsonObject() ?: return@map null
                val courseId = courseJson.getNamedLong("id")
                if (courseId == 0L) {
                    return@map null
                }
                val userGroupId = courseJson.getNamedLong("user_group_id")
                if (userGroupId == 0L) {
                    return@map null
                }
                val userGroupName = courseJson.getNamedString("user_group_name") ?: ""
                return@map Course(
                        id = courseId,
                        userGroupId = userGroupId,
                        userGroupName = userGroupName,
                        subjectId = subject.id,
                        subjectName = subject.name
                )
            }?.filterNotNull() ?: emptyList()
        }
    }
}

/**
 * Every result already shares the course's subjectId, so the removeAll effectively drops entries
 * from the course's own user group.
 */
fun UserSessionCore.promiseListOtherCoursesBySubject(course: Course): Promise<ArrayList<Course>> {
    return promiseListNotOwnCourseBySubject(course.subjectId).succeeded { actionValue ->
        return@succeeded defer {
            actionValue.value.apply {
                removeAll { it.subjectId == course.subjectId && it.userGroupId == course.userGroupId }
            }
        }
    }
}

/**
 * Deletes a course and translates a 400 reply's error.code. Code 0 throws
 * CourseUsedByOtherTeachersException, codes 1 and 2 throw localized messages, and code 3 is logged
 * and treated as success. Every other case falls through to HttpUtils.ensureSuccessStatusCode.
 */
fun UserSessionCore.promiseDeleteCourse(course: Course): Promise<Unit> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.deleteCourse(safeUser.value.token, course.id)
                .asString(true).promise().get(safeUser)
    }.succeeded { result ->
        defer {
            if (result.value.code == 400) {
                (Json.parse(result.value.body) as? JsonObject)?.run {
                    // A body that is not an object, or that lacks error or code, yields -1, which
                    // matches no branch and falls through to the status check.
                    val errorCode = getNamedObject("error")?.getNamedInt("code", -1) ?: -1
                    when (errorCode) {
                        0 -> throw CourseUsedByOtherTeachersException()
                        1 -> throw RuntimeException(context.getString(R.string.can_not_delete_course_because_exist_submission))
                        2 -> throw RuntimeException(context.getString(R.string.can_not_delete_course_because_exist_notes))
                        3 -> {
                            LoiLog.w("The course was already deleted.")
                            return@defer
                        }
                    }
                }
            }
            HttpUtils.ensureSuccessStatusCode(result.value)
        }
    }.failed(DeleteCourseFailCallback<Unit>(this, course))
}

/**
 * The request is sent with noBody and only its outcome is kept, through exchange(Unit).
 */
fun UserSessionCore.promiseLeaveSubject(subjectId: Long): Promise<Unit> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.leaveSubject(safeUser.value.token, subjectId)
                .noBody()
                .promise()
                .get(safeUser)
    }.exchange(Unit)
}

/**
 * Same no-body, outcome-only pattern as promiseLeaveSubject, applied to locking the course screen.
 */
fun UserSessionCore.promiseLockScreen(courseId: Long): Promise<Unit> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.lockScreenInCourse(safeUser.value.token, courseId)
                .noBody()
                .promise()
                .get(safeUser)
    }.exchange(Unit)
}

/**
 * Mirror of promiseLockScreen that calls the unlock endpoint.
 */
fun UserSessionCore.promiseUnlockScreen(courseId: Long): Promise<Unit> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.unlockScreenInCourse(safeUser.value.token, courseId)
                .noBody()
                .promise()
                .get(safeUser)
    }.exchange(Unit)
}

/**
 * Locking the tunnel is expressed as enableTunnelInCourse with enabled = false.
 */
fun UserSessionCore.promiseLockTunnel(courseId: Long): Promise<Unit> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.enableTunnelInCourse(safeUser.value.token, courseId, enabled = false)
                .asJsonObject().promise().get(safeUser)
    }.exchange(Unit)
}

/**
 * Unlocking sends enabled = true to the same endpoint used by promiseLockTunnel.
 */
fun UserSessionCore.promiseUnlockTunnel(courseId: Long): Promise<Unit> {
    return promiseRunUserFunction { safeUser ->
        safeUser.value.client.enableTunnelInCourse(safeUser.value.token, courseId, enabled = true)
                .asJsonObject().promise().get(safeUser)
    }.exchange(Unit)
}

/**
 * Returns the calendar year of the timestamp as converted by dateToCalendar. A null timestamp
 * returns the fixed fallback year 2014, so undated archived courses are filed under that year.
 */
internal fun getArchivedYear(timestamp: Date?): Int {
    timestamp?.run {
        return dateToCalendar(this).get(Calendar.YEAR)
    } ?: run {
        // タイムスタンプが無い場合のフォールバック
        return 2014
    }
}

/**
 * Get-or-create for a year bucket. A new bucket starts with an empty course list and is stored, so
 * later calls with the same year add to the same object.
 */
internal fun addOrGetArchivedCourses(map: SparseArrayCompat<ArchivedCourses>, year: Int): ArchivedCourses {
    var entry = map[year]
    if (entry == null) {
        entry = ArchivedCourses(year, ArrayList())
        map.put(year, entry)
    }
    return entry
}

/**
 * Makes two requests in sequence. The first reply only creates empty year buckets from its
 * timestamps. The second reply fills the buckets with courses. Years that appear only in the first
 * reply therefore show up with no courses.
 */
private fun UserSessionCore.promiseGetArchivedCoursesForTeacher(): Promise<ArrayList<ArchivedCourses>> {
    return promiseRunUserFunction(FetchArchivedCoursesForTeacher).succeeded { momentResult ->
        val map = SparseArrayCompat<ArchivedCourses>()
        val responseJsonArray = momentResult.value.body
        responseJsonArray.forEach { je ->
            val jo = je.safeAsJsonObject() ?: return@forEach
            val courseArray = jo.getNamedArray("courses") ?: return@forEach
            courseArray.forEach co@ { courseElement ->
                val courseJson = courseElement.safeAsJsonObject() ?: return@co
                val year = getArchivedYear(courseJson.getNamedDateTimeISO8601("timestamp"))
                addOrGetArchivedCourses(map, year)
            }
        }
        return@succeeded promiseRunUserFunction(ArchivedCoursesForTeacherRequest).succeeded { momentResult2 ->
            val response = momentResult2.value.body
            response.forEach { je ->
                val jo = je.safeAsJsonObject() ?: return@forEach
                val subjectName = jo.getNamedString("subject_name") ?: ""
                // Ids are read as Int and then widened to Long, so they must fit in Int.
                val subjectId = jo.getNamedInt("subject_id")
                val courseArray = jo.getNamedArray("courses") ?: return@forEach
                courseArray.forEach co@ { courseElement ->
                    val courseJson = courseElement.safeAsJsonObject() ?: return@co
                    val year = getArchivedYear(courseJson.getNamedDateTimeISO8601("timestamp"))
                    val entry = addOrGetArchivedCourses(map, year)
                    val courseId = courseJson.getNamedInt("course_id")
                    val userGroupName = courseJson.getNamedString("user_group_name") ?: ""
                    val userGroupId = courseJson.getNamedInt("user_group_id")
                    entry.courses.add(Course(id = courseId.toLong(), userGroupId = userGroupId.toLong(), userGroupName = userGroupName, subjectId = subjectId.toLong(), subjectName = subjectName, isArchived = true, archivedYear = year))
                }
            }
            val archivedCourses = ArrayList<ArchivedCourses>()
            // SparseArrayCompat keeps its keys sorted in ascending order, so the resulting list
            // runs from the oldest year to the newest.
            for (i in 0 until map.size()) {
                archivedCourses.add(map.valueAt(i))
            }
            return@succeeded deferSuccess(archivedCourses)
        }.get(momentResult)
    }
}

/**
 * In the student reply, the user group sits at the outer level and the subject sits on each
 * course, the reverse of the teacher reply. There is only one request, so only years that actually
 * have courses get buckets.
 */
private fun UserSessionCore.promiseGetArchivedCoursesForStudent(): Promise<ArrayList<ArchivedCourses>> {
    return promiseRunUserFunction(FetchArchivedCoursesForStudent).succeeded { momentResult ->
        val map = SparseArrayCompat<ArchivedCourses>()
        val response = momentResult.value.body
        response.forEach { je ->
            val jo = je.safeAsJsonObject() ?: return@forEach
            val userGroupName = jo.getNamedString("user_group_name") ?: ""
            val userGroupId = jo.getNamedInt("user_group_id")
            val courseArray = jo.getNamedArray("courses") ?: return@forEach
            courseArray.forEach co@ { courseElement ->
                val courseJson = courseElement.safeAsJsonObject() ?: return@co
                val courseId = courseJson.getNamedInt("course_id")
                val subjectName = courseJson.getNamedString("subject_name") ?: ""
                val subjectId = courseJson.getNamedInt("subject_id")
                val year = getArchivedYear(courseJson.getNamedDateTimeISO8601("timestamp"))
                val entry = addOrGetArchivedCourses(map, year)
                entry.courses.add(Course(
                        id = courseId.toLong(),
                        userGroupId = userGroupId.toLong(),
                        userGroupName = userGroupName,
                        subjectId = subjectId.toLong(),
                        subjectName = subjectName,
                        isArchived = true,
                        archivedYear = year
                ))
            }
        }
        val archivedCourses = ArrayList<ArchivedCourses>()
        for (i in 0 until map.size()) {
            archivedCourses.add(map.valueAt(i))
        }
        return@succeeded deferSuccess(archivedCourses)
    }
}

fun UserSessionCore.promiseGetArchivedCourses(): Promise<ArrayList<ArchivedCourses>> {
    if (signedInUser.user.isTeacher) {
        return promiseGetArchivedCoursesForTeacher()
    } else {
        return promiseGetArchivedCoursesForStudent()
    }
}

/**
 * Returns the courses whose timestamp year equals the given year. Courses without a timestamp
 * match only when year is the fallback value from getArchivedYear.
 */
private fun UserSessionCore.promiseGetArchiveCoursesOfYearForTeacher(year: Int): Promise<ArrayList<Course>> {
    return promiseRunUserFunction(FetchArchiveCoursesOfYearForTeacher).succeeded { momentResult ->
        defer {
            ArrayList<Course>().run {
                val response = momentResult.value.body
                response.forEach subject@ { je ->
                    val jo = je.safeAsJsonObject() ?: return@subject
                    val subjectName = jo.getNamedString("subject_name") ?: ""
                    val subjectId = jo.getNamedInt("subject_id")
                    val array = jo.getNamedArray("courses") ?: return@subject
                    array.forEach co@ { courseElement ->
                        val courseJson = courseElement.safeAsJsonObject() ?: return@co
                        val courseId = courseJson.getNamedInt("course_id")
                        val userGroupName = courseJson.getNamedString("user_group_name") ?: ""
                        val userGroupId = courseJson.getNamedInt("user_group_id")
                        val courseYear = getArchivedYear(courseJson.getNamedDateTimeISO8601("timestamp"))
                        if (courseYear == year) {
                            this.add(Course(
                                    id = courseId.toLong(),
                                    userGroupId = userGroupId.toLong(),
                                    userGroupName = userGroupName,
                                    subjectId = subjectId.toLong(),
                                    subjectName = subjectName,
                                    isArchived = true,
                                    archivedYear = year
                            ))
                        }
                    }
                }
                return@defer this
            }
        }
    }
}

/**
 * Student variant of the year filter, reading the user group from the outer object and the subject
 * from each course.
 */
private fun UserSessionCore.promiseGetArchiveCoursesOfYearForStudent(year: Int): Promise<ArrayList<Course>> {
    return promiseRunUserFunction(FetchArchiveCoursesOfYearForStudent).succeeded { momentResult ->
        defer {
            ArrayList<Course>().run {
                val response = momentResult.value.body
                response.forEach subject@ { je ->
                    val jo = je.safeAsJsonObject() ?: return@subject
                    val userGroupName = jo.getNamedString("user_group_name") ?: ""
                    val userGroupId = jo.getNamedInt("user_group_id")
                    val array = jo.getNamedArray("courses") ?: return@subject
                    array.forEach co@ { courseElement ->
                        val courseJson = courseElement.safeAsJsonObject() ?: return@co
                        val courseId = courseJson.getNamedInt("course_id")
                        val subjectId = courseJson.getNamedInt("subject_id")
                        val subjectName = courseJson.getNamedString("subject_name") ?: ""
                        val courseYear = getArchivedYear(courseJson.getNamedDateTimeISO8601("timestamp"))
                        if (courseYear == year) {
                            this.add(Course(
                                    id = courseId.toLong(),
                                    userGroupId = userGroupId.toLong(),
                                    userGroupName = userGroupName,
                                    subjectId = subjectId.toLong(),
                                    subjectName = subjectName,
                                    isArchived = true,
                                    archivedYear = year
                            ))
                        }
                    }
                }
                return@defer this
            }
        }
    }
}

fun UserSessionCore.promiseGetArchivedCoursesOfYear(year: Int): Promise<ArrayList<Course>> {
    if (signedInUser.user.isTeacher) {
        return promiseGetArchiveCoursesOfYearForTeacher(year)
    } else {
        return promiseGetArchiveCoursesOfYearForStudent(year)
    }
}

/**
 * Collects the archived courses of the given year, subtracts ownCourses, which also clears
 * isMyCourse on the rest, and then groups and sorts what is left by user group and subject name.
 */
fun UserSessionCore.promiseGetArchivedNotOwnCoursesOfYear(year: Int, ownCourses: List<Course>): Promise<ArrayList<Course>> {
    return promiseRunUserFunction(ArchivedNotOwnCoursesOfYearRequest).succeeded { momentResult ->
        defer {
            ArrayList<Course>().run {
                val response = momentResult.value.body
                response.forEach subject@ { je ->
                    val jo = je.safeAsJsonObject() ?: return@subject
                    val subjectName = jo.getNamedString("subject_name") ?: ""
                    val subjectId = jo.getNamedInt("subject_id")
                    val array = jo.getNamedArray("courses") ?: return@subject
                    array.forEach co@ { courseElement ->
                        val courseJson = courseElement.safeAsJsonObject() ?: return@co
                        val courseId = courseJson.getNamedInt("course_id")
                        val userGroupName = courseJson.getNamedString("user_group_name") ?: ""
                        val userGroupId = courseJson.getNamedInt("user_group_id")
                        val courseYear = getArchivedYear(courseJson.getNamedDateTimeISO8601("timestamp"))
                        if (courseYear == year) {
                            this.add(Course(
                                    id = courseId.toLong(),
                                    userGroupId = userGroupId.toLong(),
                                    userGroupName = userGroupName,
                                    subjectId = subjectId.toLong(),
                                    subjectName = subjectName,
                                    isArchived = true,
                                    archivedYear = year
                            ))
                        }
                    }
                }
                // The ArrayList built by run is passed in, so the in-place cast in
                // removeOwnCourses succeeds.
                removeOwnCourses(this, ownCourses)
                groupAndSortByUserGroup(this)
                return@defer this
            }
        }
    }
}
