/*
 * Stand-in for the school's note service: the data it keeps, in memory - schools, users, user
 * groups (classes), subjects, courses, document groups (material folders), notes, documents with
 * their thumbnails and layers, assets, submissions and the timeline - started from a seed file.
 */
package tv.dratenix.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class School(val id: Long, val code: String, val name: String, val teacherPassword: String?, val documentGroupId: Long)

class User(
    val id: Long, val schoolId: Long, val username: String, val password: String,
    val firstName: String?, val lastName: String?, val lang: String?,
    val isTeacher: Boolean, val isMaster: Boolean, val documentGroupId: Long
) {
    val name: String get() = listOfNotNull(lastName, firstName).joinToString(" ").ifBlank { username }
}

class UserGroup(val id: Long, val schoolId: Long, val name: String, val grade: String?, val code: String, val members: MutableSet<Long>, val folderId: Long)

class Subject(val id: Long, val schoolId: Long, val name: String)

class Course(val id: Long, val subjectId: Long, val userGroupId: Long, val teachers: MutableSet<Long>, val folderId: Long, var archived: Boolean = false) {
    val created = Date()
    val temporaryTeachers = mutableSetOf<Long>()
    var tunnelEnabled = false
    var screenLocked = false
    /** User id to the time their attendance runs out; "background" users are kept apart. */
    val attendance = mutableMapOf<Long, Long>()
    val background = mutableSetOf<Long>()
    var screenSharing: JsonObject? = null
    val screenSharingReady = mutableMapOf<Long, Boolean>()
    val readTimeline = mutableMapOf<Long, Long>()
}

class Folder(val id: Long, var name: String, var parentId: Long?, val courseId: Long?)

class Note(val id: Long, val ownerId: Long, var courseId: Long, var name: String, var version: Long, var data: ByteArray, var contentType: String?, var deleted: Boolean = false)

class Generated(val generation: Long, val bytes: ByteArray)

class Layer(val generation: Long, val json: JsonElement)

class Snapshot(val id: Long, val layers: Map<String, Map<Int, Layer>>, val thumbnails: Map<Int, Generated>, val annotationThumbnails: Map<Int, Generated>)

class Document(
    val id: Long, val courseId: Long, val authorId: Long, val kind: String,
    var name: String, val extension: String, val contentType: String?, val data: ByteArray,
    val pageCount: Int, val assets: List<String>
) {
    val timestamp = Date()
    var folderId: Long? = null
    /** Recipients of a share; null means the whole course. */
    var sharedWith: List<Long>? = null
    var submissionNumber: Long = 0
    var replyTo: Long? = null
    var deleted = false
    val readers = mutableSetOf<Long>()
    val thumbnails = mutableMapOf<Int, Generated>()
    val annotationThumbnails = mutableMapOf<Int, Generated>()
    val layers = mutableMapOf<String, MutableMap<Int, Layer>>()
    val snapshots = mutableMapOf<Long, Snapshot>()
    var replied = false
}

class Asset(val id: String, val data: ByteArray, val contentType: String?, val thumbnails: Map<Int, ByteArray>)

class Submission(val number: Long, val courseId: Long, val authorId: Long, var message: String, var expiry: String?, var hideAuthor: Boolean, var revealAnswer: Int) {
    val timestamp = Date()
    var deleted = false
}

class TimelineEntry(val id: Long, val courseId: Long, val type: String, val visibleTo: Set<Long>?, val payload: JsonObject) {
    val timestamp = Date()
}

class Store(seed: JsonObject) {
    private val ids = AtomicLong(1000)
    fun nextId() = ids.incrementAndGet()

    val apiVersion: Long = seed.get("api_version")?.asLong ?: 13
    val schools = LinkedHashMap<Long, School>()
    val users = LinkedHashMap<Long, User>()
    val userGroups = LinkedHashMap<Long, UserGroup>()
    val subjects = LinkedHashMap<Long, Subject>()
    val courses = LinkedHashMap<Long, Course>()
    val folders = LinkedHashMap<Long, Folder>()
    val notes = LinkedHashMap<Long, Note>()
    val documents = LinkedHashMap<Long, Document>()
    val assets = LinkedHashMap<String, Asset>()
    val submissions = LinkedHashMap<Long, Submission>()
    val timeline = ArrayList<TimelineEntry>()
    /** Auth token to user id; a token that is not here is refused with 401. */
    val tokens = HashMap<String, Long>()

    init {
        for (s in seed.getAsJsonArray("schools")) {
            val school = s.asJsonObject
            val schoolId = school.get("id")?.asLong ?: nextId()
            schools[schoolId] = School(schoolId, school.get("code").asString, school.get("name").asString,
                school.get("teacher_password")?.asString, folder("school", null, null).id)
            for (u in school.getAsJsonArray("users")) {
                val user = u.asJsonObject
                val id = user.get("id").asLong
                users[id] = User(id, schoolId, user.get("username").asString, user.get("password").asString,
                    user.get("first_name")?.asString, user.get("last_name")?.asString, user.get("lang")?.asString,
                    user.get("is_teacher")?.asBoolean ?: false, user.get("is_master")?.asBoolean ?: false,
                    folder(user.get("username").asString, null, null).id)
            }
            for (g in school.getAsJsonArray("user_groups")) {
                val group = g.asJsonObject
                val id = group.get("id").asLong
                userGroups[id] = UserGroup(id, schoolId, group.get("name").asString, group.get("grade")?.asString,
                    group.get("code")?.asString ?: newCode(), group.getAsJsonArray("members").map { it.asLong }.toMutableSet(),
                    folder(group.get("name").asString, null, null).id)
            }
            for (sub in school.getAsJsonArray("subjects")) {
                val subject = sub.asJsonObject
                val id = subject.get("id").asLong
                subjects[id] = Subject(id, schoolId, subject.get("name").asString)
            }
            for (c in school.getAsJsonArray("courses")) {
                val course = c.asJsonObject
                val id = course.get("id").asLong
                courses[id] = Course(id, course.get("subject_id").asLong, course.get("user_group_id").asLong,
                    course.getAsJsonArray("teachers").map { it.asLong }.toMutableSet(), folder("course", null, id).id,
                    course.get("archived")?.asBoolean ?: false)
            }
        }
    }

    fun folder(name: String, parentId: Long?, courseId: Long?): Folder = Folder(nextId(), name, parentId, courseId).also { folders[it.id] = it }

    fun newCode(): String = UUID.randomUUID().toString().replace("-", "").substring(0, 8).uppercase()

    fun newToken(user: User): String = UUID.randomUUID().toString().also { tokens[it] = user.id }

    fun schoolOf(user: User) = schools.getValue(user.schoolId)

    fun studentsOf(course: Course): List<User> =
        userGroups[course.userGroupId]?.members.orEmpty().mapNotNull { users[it] }.filter { !it.isTeacher && it.id !in course.teachers }

    fun teachersOf(course: Course): List<User> = course.teachers.mapNotNull { users[it] }

    fun isMember(user: User, course: Course) =
        user.id in course.teachers || user.id in course.temporaryTeachers || userGroups[course.userGroupId]?.members?.contains(user.id) == true

    companion object {
        fun load(file: File) = Store(parseJson(file.readText()).asJsonObject)
    }
}
