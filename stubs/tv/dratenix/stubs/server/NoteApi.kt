/*
 * Stand-in for the school's note service: the endpoints under /api that
 * tv.dratenix.napis.DrateNixNoteApi calls, plus /health_check and the /notification websocket,
 * answered from the data in Store with the JSON that the app's parsers (model/, session/) read.
 * Sign-in is a plain stand-in: it signs in the users it holds, with their passwords, and refuses
 * others with 401 and a JSON "message".
 */
package tv.dratenix.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class NoteApi(private val store: Store, private val faye: Faye) : Dispatcher() {
    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: Ctx.() -> MockResponse)

    inner class Ctx(val call: Call, private val groups: List<String>, private val signedIn: User?) {
        val me: User get() = signedIn!!
        fun id(index: Int): Long = groups[index].toLong()
        fun str(index: Int): String = groups[index]
    }

    private val routes = ArrayList<Route>()

    private fun route(method: String, path: String, auth: Boolean = true, handler: Ctx.() -> MockResponse) {
        routes.add(Route(method, Regex(path.replace("{id}", "(\\d+)").replace("{s}", "([^/]+)")), auth, handler))
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val call = Call(request)
        val path = "/" + call.url.pathSegments().joinToString("/")
        if (path == "/notification") return MockResponse().withWebSocketUpgrade(faye.listener())
        synchronized(store) {
            for (route in routes) {
                if (route.method != call.method && !(route.method == "GET" && call.method == "HEAD")) continue
                val match = route.pattern.matchEntire(path) ?: continue
                val user = if (!route.auth) null else store.tokens[call.param("auth_token")]?.let { store.users[it] }
                    ?: return error(401, "invalid auth token")
                val response = try {
                    route.handler(Ctx(call, match.groupValues.drop(1), user))
                } catch (e: HttpError) {
                    error(e.code, e.message ?: "")
                } catch (e: Exception) {
                    e.printStackTrace()
                    error(400, e.toString())
                }
                // HEAD gets the headers of GET and no body.
                return if (call.method == "HEAD") response.setBody(Buffer()) else response
            }
        }
        return error(404, "not found")
    }

    // Helpers.

    private fun notFound(what: String): Nothing = throw HttpError(404, "$what not found")

    private fun course(ctx: Ctx, id: Long): Course {
        val course = store.courses[id] ?: notFound("course")
        if (!store.isMember(ctx.me, course) && !(ctx.me.isTeacher && store.userGroups[course.userGroupId]?.schoolId == ctx.me.schoolId)) throw HttpError(403, "forbidden")
        return course
    }

    private fun document(id: Long): Document = store.documents[id]?.takeIf { !it.deleted } ?: notFound("document")

    private fun publish(courseId: Long, action: String, vararg pairs: Pair<String, Any?>) =
        faye.publish("/course/$courseId", obj("action" to action, *pairs))

    private fun userJson(u: User) = obj(
        "id" to u.id, "user_id" to u.id, "username" to u.username, "name" to u.name, "first_name" to u.firstName,
        "last_name" to u.lastName, "lang" to u.lang, "is_teacher" to u.isTeacher
    )

    private fun signInBody(u: User): JsonObject {
        val school = store.schoolOf(u)
        return userJson(u).apply {
            add("token", toJson(store.newToken(u)))
            add("api_version", toJson(store.apiVersion))
            add("school_name", toJson(school.name))
            add("school_document_group_id", toJson(school.documentGroupId))
            if (u.isTeacher) add("teacher_document_group_id", toJson(u.documentGroupId))
            add("is_master", toJson(u.isMaster))
        }
    }

    private fun groupName(c: Course) = store.userGroups[c.userGroupId]?.name ?: ""
    private fun subjectName(c: Course) = store.subjects[c.subjectId]?.name ?: ""

    private fun bySubject(courses: List<Course>) = courses.groupBy { it.subjectId }.map { (subjectId, list) ->
        obj("subject_id" to subjectId, "subject_name" to subjectName(list[0]), "courses" to list.map {
            obj("course_id" to it.id, "id" to it.id, "user_group_id" to it.userGroupId, "user_group_name" to groupName(it), "timestamp" to it.created)
        })
    }

    private fun byUserGroup(courses: List<Course>) = courses.groupBy { it.userGroupId }.map { (groupId, list) ->
        obj("user_group_id" to groupId, "user_group_name" to groupName(list[0]), "courses" to list.map {
            obj("course_id" to it.id, "id" to it.id, "subject_id" to it.subjectId, "subject_name" to subjectName(it), "timestamp" to it.created)
        })
    }

    private fun schoolCourses(u: User) = store.courses.values.filter { store.userGroups[it.userGroupId]?.schoolId == u.schoolId }
    private fun teacherCourses(u: User) = store.courses.values.filter { u.id in it.teachers || u.id in it.temporaryTeachers }
    private fun studentCourses(u: User) = store.courses.values.filter { store.userGroups[it.userGroupId]?.members?.contains(u.id) == true && u.id !in it.teachers }

    private fun groupJson(g: UserGroup) = obj("id" to g.id, "name" to g.name, "code" to g.code, "grade" to g.grade)

    private fun newCourse(u: User, subjectId: Long, groupId: Long): Course {
        store.userGroups[groupId] ?: notFound("user group")
        store.subjects[subjectId] ?: notFound("subject")
        store.courses.values.firstOrNull { it.subjectId == subjectId && it.userGroupId == groupId && !it.archived }?.let {
            it.teachers.add(u.id)
            return it
        }
        val id = store.nextId()
        return Course(id, subjectId, groupId, mutableSetOf(u.id), store.folder("course", null, id).id).also { store.courses[id] = it }
    }

    private fun thumbnailUrls(ctx: Ctx, d: Document, page: Int, annotation: Boolean): JsonObject? {
        val thumb = (if (annotation) d.annotationThumbnails else d.thumbnails)[page] ?: return null
        val base = "${ctx.call.base}/api/documents/${d.id}" +
            (if (annotation) "/annotation_layers" else "") + "/thumbnail/$page"
        val access = "?auth_token=${ctx.call.param("auth_token")}"
        return obj("generation" to thumb.generation, "small" to "$base/small$access", "medium" to "$base/medium$access")
    }

    /** Reads the parts every document upload shares: data, page_count, assets, page thumbnails and annotations. */
    private fun upload(ctx: Ctx, courseId: Long, kind: String, name: String? = null): Document {
        val data = ctx.call.parts["data"] ?: throw HttpError(400, "data missing")
        val fileName = data.fileName ?: "document"
        val extension = fileName.substring(fileName.lastIndexOf('.').coerceAtLeast(0)).takeIf { it.startsWith(".") } ?: ""
        val d = Document(store.nextId(), courseId, ctx.me.id, kind, name ?: fileName, extension, data.contentType, data.bytes,
            ctx.call.param("page_count")?.toIntOrNull() ?: 1, ctx.call.jsonList("assets").map { it.asString })
        readPages(ctx, d)
        store.documents[d.id] = d
        return d
    }

    /** Page thumbnails (thumbnail_index) and annotation layers with their thumbnails (annotation_index, annotation_thumbnail_index). */
    private fun readPages(ctx: Ctx, d: Document) {
        ctx.call.jsonList("thumbnail_index").forEachIndexed { page, key ->
            if (key.isJsonNull) return@forEachIndexed
            ctx.call.parts[key.asString]?.let { d.thumbnails[page] = Generated((d.thumbnails[page]?.generation ?: 0) + 1, it.bytes) }
        }
        val annotations = ctx.call.jsonList("annotation_index")
        val annotationThumbs = ctx.call.jsonList("annotation_thumbnail_index")
        annotations.forEachIndexed { page, key ->
            if (key.isJsonNull) return@forEachIndexed
            val layers = d.layers.getOrPut("annotation_layers") { mutableMapOf() }
            ctx.call.parts[key.asString]?.let { layers[page] = merge(null, parseJson(it.text) as? JsonObject ?: JsonObject(), layers[page]?.generation ?: 0) }
            val thumbKey = annotationThumbs.getOrNull(page)?.takeIf { !it.isJsonNull }?.asString
            ctx.call.parts[thumbKey]?.let { d.annotationThumbnails[page] = Generated((d.annotationThumbnails[page]?.generation ?: 0) + 1, it.bytes) }
        }
    }

    private fun snapshot(d: Document): Snapshot {
        val s = Snapshot(store.nextId(), d.layers.mapValues { it.value.toMap() }, d.thumbnails.toMap(), d.annotationThumbnails.toMap())
        d.snapshots[s.id] = s
        return s
    }

    private fun docRef(d: Document) = obj("id" to d.id, "extension" to d.extension, "page_count" to d.pageCount)

    private fun addTimeline(courseId: Long, type: String, visibleTo: Set<Long>?, payload: JsonObject) {
        store.timeline.add(TimelineEntry(store.nextId(), courseId, type, visibleTo, payload))
    }

    private fun visibleTimeline(u: User, course: Course) = store.timeline.filter {
        it.courseId == course.id && (u.id in course.teachers || it.visibleTo == null || u.id in it.visibleTo)
    }

    private fun sharedFiles(u: User, course: Course) = store.documents.values.filter {
        it.courseId == course.id && !it.deleted && (it.kind == "share") &&
            (it.authorId == u.id || it.sharedWith == null || u.id in it.sharedWith!! || u.id in course.teachers)
    }

    private fun sharedFileJson(d: Document, u: User) = obj(
        "id" to d.id, "author_id" to d.authorId, "timestamp" to d.timestamp, "is_read" to (u.id in d.readers),
        "page_count" to d.pageCount, "shared_with" to (d.sharedWith ?: emptyList<Long>()), "extension" to d.extension
    )

    private fun submittedJson(ctx: Ctx, d: Document) = obj(
        "id" to d.id, "page_count" to d.pageCount, "author_id" to d.authorId, "timestamp" to d.timestamp,
        "extension" to d.extension,
        "document_url" to "${ctx.call.base}/api/documents/${d.id}?auth_token=${ctx.call.param("auth_token")}",
        "document_thumbnail" to thumbnailUrls(ctx, d, 0, false), "annotation_thumbnail" to thumbnailUrls(ctx, d, 0, true),
        "reply_status" to obj("done" to d.replied, "annotation_layer_updated" to d.layers.containsKey("annotation_layers"),
            "extension_layer_updated" to d.layers.containsKey("extension_layers"))
    )

    private fun submissionDocuments(number: Long) =
        store.documents.values.filter { it.kind == "submission" && it.submissionNumber == number && !it.deleted }

    private fun submissionJson(s: Submission, u: User): JsonObject {
        val mine = submissionDocuments(s.number).filter { it.authorId == u.id }
        return obj(
            "submission_number" to s.number, "timestamp" to s.timestamp, "message" to s.message, "hide_author" to s.hideAuthor,
            "reveal_answer" to s.revealAnswer, "submitted" to mine.isNotEmpty(), "submit_date" to mine.lastOrNull()?.timestamp,
            "expiry" to s.expiry
        )
    }

    private fun revealAnswer(value: String?) = value?.toIntOrNull() ?: 0

    private fun folderContents(f: Folder) = obj(
        "id" to f.id, "name" to f.name,
        "subfolders" to store.folders.values.filter { it.parentId == f.id }.map { obj("id" to it.id, "name" to it.name) },
        "documents" to store.documents.values.filter { it.folderId == f.id && !it.deleted }.map {
            obj("id" to it.id, "name" to it.name, "extension" to it.extension, "timestamp" to it.timestamp,
                "asset_proxy" to it.assets.firstOrNull()?.takeIf { _ -> it.extension != ".lnfragment" }, "author_id" to it.authorId, "page_count" to it.pageCount)
        }
    )

    private fun copyFolder(f: Folder, parentId: Long) {
        val copy = store.folder(f.name, parentId, f.courseId)
        store.documents.values.filter { it.folderId == f.id && !it.deleted }.toList().forEach { copyDocument(it, copy.id) }
        store.folders.values.filter { it.parentId == f.id }.toList().forEach { copyFolder(it, copy.id) }
    }

    private fun copyDocument(d: Document, folderId: Long) {
        val copy = Document(store.nextId(), d.courseId, d.authorId, d.kind, d.name, d.extension, d.contentType, d.data, d.pageCount, d.assets)
        copy.folderId = folderId
        copy.thumbnails.putAll(d.thumbnails)
        store.documents[copy.id] = copy
    }

    private fun ids(text: String?): List<Long> = (text?.let { parseJson(it) } as? JsonArray)?.map { it.asLong }
        ?: text?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()

    private fun screenSharing(ctx: Ctx, courseId: Long, id: String): Course {
        val course = course(ctx, courseId)
        if (course.screenSharing?.get("id")?.asString != id) notFound("screen sharing")
        return course
    }

    init {
        // Server, sign-in and status.
        route("GET", "/health_check", auth = false) { respond(200).setBody("OK") }
        route("GET", "/api", auth = false) { json(obj("api_version" to store.apiVersion, "version" to store.apiVersion)) }
        route("POST", "/api/tokens", auth = false) {
            val school = store.schools.values.firstOrNull { it.code == call.param("school_code") }
            val user = store.users.values.firstOrNull { it.schoolId == school?.id && it.username == call.param("user") }
            if (user == null || user.password != call.param("password")) error(401, "invalid user or password")
            else json(signInBody(user))
        }
        route("DELETE", "/api/tokens") {
            store.tokens.remove(call.param("auth_token"))
            json(obj())
        }
        route("POST", "/api/tokens_by_master") {
            val user = store.users[call.long("user")]?.takeIf { it.schoolId == me.schoolId } ?: notFound("user")
            if (!me.isMaster) throw HttpError(403, "forbidden")
            json(signInBody(user))
        }
        route("GET", "/api/status/ping") { json(obj()) }
        route("GET", "/api/status/enter_background") {
            store.courses.values.forEach { if (it.attendance.remove(me.id) != null) {
                it.background.add(me.id)
                publish(it.id, "user_status_change", "user_id" to me.id, "status" to "is_client_background")
            } }
            json(obj())
        }

        // Schools and users.
        route("GET", "/api/users/{id}") { json(userJson(store.users[id(0)] ?: notFound("user"))) }
        route("GET", "/api/schools/teachers") { json(store.users.values.filter { it.schoolId == me.schoolId && it.isTeacher }.map { userJson(it) }) }
        route("POST", "/api/schools/master_teacher_password_validation") {
            json(obj("result" to (store.schoolOf(me).teacherPassword?.let { it == call.param("password") } ?: false)))
        }

        // User groups.
        route("GET", "/api/user_groups") { json(store.userGroups.values.filter { it.schoolId == me.schoolId }.map { groupJson(it) }) }
        route("POST", "/api/user_groups") {
            val name = call.param("name") ?: throw HttpError(400, "name missing")
            val group = UserGroup(store.nextId(), me.schoolId, name, null, store.newCode(), mutableSetOf(me.id), store.folder(name, null, null).id)
            store.userGroups[group.id] = group
            json(groupJson(group))
        }
        route("GET", "/api/user_groups/by_code/{s}") {
            json(groupJson(store.userGroups.values.firstOrNull { it.code == str(0) && it.schoolId == me.schoolId } ?: notFound("user group")))
        }
        route("GET", "/api/user_groups/{id}/code") { json(obj("code" to (store.userGroups[id(0)] ?: notFound("user group")).code)) }
        route("POST", "/api/user_groups/{id}/join") {
            val group = store.userGroups[id(0)] ?: notFound("user group")
            if (!group.members.add(me.id)) json(obj("error" to "already a member"), 400) else json(groupJson(group))
        }
        route("GET", "/api/user_groups/{id}") {
            json((store.userGroups[id(0)] ?: notFound("user group")).members.mapNotNull { store.users[it] }.map { userJson(it) })
        }
        route("DELETE", "/api/user_groups/{id}") {
            val group = store.userGroups[id(0)] ?: return@route json(obj("error" to obj("code" to 1)), 400)
            if (group.members.any { store.users[it]?.isTeacher == false }) json(obj("error" to obj("code" to 0)), 400)
            else {
                store.userGroups.remove(group.id)
                store.courses.values.removeIf { it.userGroupId == group.id }
                json(obj())
            }
        }

        // Subjects.
        route("GET", "/api/subjects") { json(store.subjects.values.filter { it.schoolId == me.schoolId }.map { obj("id" to it.id, "name" to it.name) }) }
        route("GET", "/api/subjects/suggested_names") {
            val taken = store.courses.values.filter { it.userGroupId == call.long("user_group_id") }.map { subjectName(it) }.toSet()
            json(store.subjects.values.filter { it.schoolId == me.schoolId && it.name !in taken }.map { it.name }.distinct())
        }
        route("GET", "/api/subjects/suggestion") {
            val named = store.subjects.values.filter { it.schoolId == me.schoolId && it.name == call.param("name") }
            fun subjectJson(s: Subject): JsonObject {
                val courses = store.courses.values.filter { it.subjectId == s.id && !it.archived }
                return obj("id" to s.id, "name" to s.name,
                    "courses" to courses.map { obj("id" to it.id, "user_group_id" to it.userGroupId, "user_group_name" to groupName(it)) },
                    "teachers" to courses.flatMap { it.teachers }.distinct().mapNotNull { store.users[it] }.map { obj("id" to it.id, "name" to it.name) })
            }
            val (mine, others) = named.partition { s -> store.courses.values.any { it.subjectId == s.id && me.id in it.teachers } }
            json(obj("mine" to mine.map { subjectJson(it) }, "others" to others.map { subjectJson(it) }))
        }
        route("POST", "/api/subjects/add") {
            val subject = Subject(store.nextId(), me.schoolId, call.param("name") ?: throw HttpError(400, "name missing"))
            store.subjects[subject.id] = subject
            json(obj("id" to subject.id, "name" to subject.name, "subject_id" to subject.id))
        }
        route("POST", "/api/subjects/{id}/rename") { json(obj("id" to (store.subjects[id(0)] ?: notFound("subject")).id)) }
        route("GET", "/api/subjects/{id}/courses") {
            json(store.courses.values.filter { it.subjectId == id(0) && !it.archived }.map {
                obj("course_id" to it.id, "user_groups" to listOf(obj("user_group_id" to it.userGroupId, "user_group_name" to groupName(it))))
            })
        }
        route("POST", "/api/subjects/{id}/join") {
            val courses = store.courses.values.filter { it.subjectId == id(0) && !it.archived }
            courses.forEach { it.teachers.add(me.id) }
            json(obj("courses" to courses.map { obj("id" to it.id, "user_group_id" to it.userGroupId, "user_group_name" to groupName(it)) }))
        }
        route("POST", "/api/subjects/{id}/leave") {
            store.courses.values.filter { it.subjectId == id(0) }.forEach { it.teachers.remove(me.id) }
            json(obj())
        }
        route("DELETE", "/api/subjects/{id}") {
            if (store.courses.values.any { it.subjectId == id(0) }) throw HttpError(400, "subject has courses")
            store.subjects.remove(id(0)) ?: notFound("subject")
            json(obj())
        }

        // Courses.
        route("GET", "/api/courses/student") { json(byUserGroup(studentCourses(me).filter { !it.archived })) }
        route("GET", "/api/courses/teacher") { json(bySubject(teacherCourses(me).filter { !it.archived })) }
        route("GET", "/api/courses/school") { json(bySubject(schoolCourses(me).filter { !it.archived })) }
        route("GET", "/api/courses/archive/student") { json(byUserGroup(studentCourses(me).filter { it.archived })) }
        route("GET", "/api/courses/archive/teacher") { json(bySubject(teacherCourses(me).filter { it.archived })) }
        route("GET", "/api/courses/archive/school") { json(bySubject(schoolCourses(me).filter { it.archived })) }
        route("POST", "/api/courses/add") {
            val c = newCourse(me, call.long("subject_id") ?: 0, call.long("user_group_id") ?: 0)
            json(obj("course_id" to c.id, "subject_id" to c.subjectId, "id" to c.id))
        }
        route("POST", "/api/courses") {
            val subjectId = call.long("subject_id") ?: call.param("subject_name")?.let { name ->
                (store.subjects.values.firstOrNull { it.schoolId == me.schoolId && it.name == name }
                    ?: Subject(store.nextId(), me.schoolId, name).also { store.subjects[it.id] = it }).id
            } ?: throw HttpError(400, "subject missing")
            val c = newCourse(me, subjectId, call.long("user_group_id") ?: 0)
            json(obj("course_id" to c.id, "subject_id" to c.subjectId, "id" to c.id))
        }
        route("GET", "/api/courses/{id}") {
            val c = course(this, id(0))
            val group = store.userGroups[c.userGroupId]
            json(obj(
                "id" to c.id, "name" to subjectName(c), "subject_id" to c.subjectId, "subject_name" to subjectName(c),
                "user_group_id" to c.userGroupId, "user_group_name" to group?.name, "user_group_code" to group?.code,
                "teachers" to store.teachersOf(c).map { userJson(it) }, "students" to store.studentsOf(c).map { userJson(it) },
                "document_groups" to obj("common_group_id" to c.folderId,
                    "class_group_ids" to listOfNotNull(group).map { obj("id" to it.folderId, "name" to it.name) }),
                "is_tunnel_enabled" to c.tunnelEnabled, "is_screen_locked" to c.screenLocked
            ))
        }
        route("DELETE", "/api/courses/{id}") {
            val c = store.courses[id(0)] ?: return@route json(obj("error" to obj("code" to 3)), 400)
            when {
                c.teachers.any { it != me.id } -> json(obj("error" to obj("code" to 0)), 400)
                store.submissions.values.any { it.courseId == c.id && !it.deleted } -> json(obj("error" to obj("code" to 1)), 400)
                store.notes.values.any { it.courseId == c.id && !it.deleted } -> json(obj("error" to obj("code" to 2)), 400)
                else -> { store.courses.remove(c.id); json(obj()) }
            }
        }
        route("GET", "/api/courses/{id}/temporary_teachers") { json(course(this, id(0)).temporaryTeachers.mapNotNull { store.users[it] }.map { userJson(it) }) }
        route("POST", "/api/courses/{id}/tunnel_enabled") {
            val c = course(this, id(0))
            c.tunnelEnabled = call.bool("enabled") ?: false
            publish(c.id, "enable_tunnel", "enabled" to c.tunnelEnabled)
            json(obj("enabled" to c.tunnelEnabled))
        }
        route("POST", "/api/courses/{id}/lock_screen") {
            val c = course(this, id(0)).apply { screenLocked = true }
            publish(c.id, "screen_lock", "value" to true)
            json(obj("value" to true))
        }
        route("POST", "/api/courses/{id}/unlock_screen") {
            val c = course(this, id(0)).apply { screenLocked = false }
            publish(c.id, "screen_lock", "value" to false)
            json(obj("value" to false))
        }
        route("POST", "/api/courses/{s}/attend") {
            // Self-study ("self-study", or course 0) is attended nowhere.
            val c = store.courses[str(0).toLongOrNull()] ?: return@route json(obj())
            val minutes = call.long("timeout") ?: 60
            val wasActive = (c.attendance[me.id] ?: 0) > System.currentTimeMillis()
            c.attendance[me.id] = System.currentTimeMillis() + minutes * 60000
            c.background.remove(me.id)
            if (!wasActive) publish(c.id, "user_status_change", "user_id" to me.id, "status" to "good")
            json(obj())
        }
        route("GET", "/api/courses/{id}/user_status") {
            val c = course(this, id(0))
            json(store.studentsOf(c).map { status(c, it) })
        }
        route("GET", "/api/courses/{id}/teacher_status") {
            val c = course(this, id(0))
            json(store.teachersOf(c).map { u ->
                status(c, u).apply {
                    add("user", userJson(u))
                    add("groups", toJson(store.userGroups.values.filter { u.id in it.members }.map { obj("id" to it.id, "name" to it.name) }))
                }
            })
        }

        // Notes.
        route("GET", "/api/courses/{id}/notes") {
            json(store.notes.values.filter { it.ownerId == me.id && it.courseId == id(0) }.map { noteJson(it) })
        }
        route("GET", "/api/notes/free") { json(store.notes.values.filter { it.ownerId == me.id && it.courseId == 0L }.map { noteJson(it) }) }
        route("POST", "/api/notes/upload") {
            val data = call.parts["data"] ?: throw HttpError(400, "data missing")
            val version = call.long("version") ?: 1
            val existing = call.long("id")?.let { store.notes[it]?.takeIf { n -> n.ownerId == me.id && !n.deleted } ?: notFound("note") }
            if (existing != null) {
                // A new version must follow the one held, else the app's copy was stale.
                if (version != existing.version + 1) return@route json(obj("error" to "version_error"), 400)
                existing.version = version
                existing.name = call.param("name") ?: existing.name
                existing.data = data.bytes
                existing.contentType = data.contentType
                json(noteJson(existing))
            } else {
                val note = Note(store.nextId(), me.id, call.long("course_id") ?: 0, call.param("name") ?: "", version, data.bytes, data.contentType)
                store.notes[note.id] = note
                json(noteJson(note))
            }
        }
        route("POST", "/api/notes/multi_copy") {
            val target = call.long("destination_course_id") ?: 0
            val copies = ids(call.param("note_ids")).map { store.notes[it]?.takeIf { n -> n.ownerId == me.id && !n.deleted } ?: notFound("note") }.map {
                Note(store.nextId(), me.id, target, it.name + (call.param("name_suffix") ?: ""), 1, it.data, it.contentType).also { n -> store.notes[n.id] = n }
            }
            json(copies.map { noteJson(it) })
        }
        route("GET", "/api/notes/{id}") {
            val note = store.notes[id(0)]?.takeIf { it.ownerId == me.id && !it.deleted } ?: notFound("note")
            bytes(note.data, note.contentType, "note.lnnote").setHeader("DrateNix-Note-Version", note.version)
        }
        route("DELETE", "/api/notes/{id}") {
            val note = store.notes[id(0)]?.takeIf { it.ownerId == me.id && !it.deleted } ?: notFound("note")
            note.deleted = true
            json(obj())
        }

        // Assets.
        route("POST", "/api/assets/upload") {
            val file = call.parts["file"] ?: throw HttpError(400, "file missing")
            val thumbnails = HashMap<Int, ByteArray>()
            call.jsonList("thumbnail_index").forEachIndexed { i, key -> if (!key.isJsonNull) call.parts[key.asString]?.let { thumbnails[i] = it.bytes } }
            val asset = Asset(java.util.UUID.randomUUID().toString(), file.bytes, file.contentType, thumbnails)
            store.assets[asset.id] = asset
            json(obj("result" to asset.id))
        }
        route("GET", "/api/assets/{s}/thumbnail/{id}/{s}") {
            val asset = store.assets[str(0)] ?: notFound("asset")
            bytes(asset.thumbnails[id(1).toInt()] ?: notFound("thumbnail"), "image/jpeg")
        }
        route("GET", "/api/assets/{s}/metadata/{id}") { store.assets[str(0)] ?: notFound("asset"); json(obj("index" to id(1))) }
        route("GET", "/api/assets/{s}/info") {
            val asset = store.assets[str(0)] ?: notFound("asset")
            json(obj("page_count" to maxOf(1, asset.thumbnails.size)))
        }
        route("GET", "/api/assets/{s}") { store.assets[str(0)]?.let { bytes(it.data, it.contentType) } ?: notFound("asset") }

        // Sharing, distributing, submitting and sending back documents.
        route("POST", "/api/courses/{id}/share") {
            val c = course(this, id(0))
            val sendTo = call.param("send_to") ?: "all"
            val d = upload(this, c.id, "share")
            d.sharedWith = if (sendTo == "all") null else ids(sendTo)
            val reply = call.long("reply_document")?.let { document(it) }
            if (reply != null) {
                d.replyTo = reply.id
                reply.replied = true
                val snapshot = snapshot(d)
                val to = d.sharedWith.orEmpty()
                to.forEach { publish(c.id, "reply", "to" to it, "publisher" to me.id, "file" to d.id, "page_count" to d.pageCount, "snapshot_id" to snapshot.id) }
                addTimeline(c.id, "reply", to.toSet() + me.id, replyEntry(reply, me.id, snapshot.id))
            } else {
                if (d.sharedWith == null) publish(c.id, "distribute", "publisher" to me.id, "file" to d.id)
                else publish(c.id, "share", "publisher" to me.id, "share_user_ids" to d.sharedWith, "file" to d.id)
                addTimeline(c.id, "share", d.sharedWith?.toSet()?.plus(me.id), obj("share" to obj(
                    "document" to docRef(d), "author" to obj("id" to me.id), "shared_with" to (d.sharedWith ?: emptyList<Long>()))))
            }
            json(obj("id" to d.id, "document_id" to d.id))
        }
        route("POST", "/api/courses/{id}/distribute") {
            val c = course(this, id(0))
            val d = upload(this, c.id, "share")
            publish(c.id, "distribute", "publisher" to me.id, "file" to d.id)
            addTimeline(c.id, "share", null, obj("share" to obj("document" to docRef(d), "author" to obj("id" to me.id), "shared_with" to emptyList<Long>())))
            json(obj("id" to d.id, "document_id" to d.id))
        }
        route("POST", "/api/documents/{id}/reply") {
            val d = document(id(0))
            readPages(this, d)
            d.replied = true
            val snapshot = snapshot(d)
            val to = call.long("send_to") ?: d.authorId
            publish(d.courseId, "reply", "to" to to, "publisher" to me.id, "file" to d.id, "page_count" to d.pageCount, "snapshot_id" to snapshot.id)
            addTimeline(d.courseId, "reply", setOf(to, me.id), replyEntry(d, me.id, snapshot.id))
            json(obj("id" to d.id, "snapshot_id" to snapshot.id))
        }
        route("POST", "/api/courses/{id}/materials") {
            val c = course(this, id(0))
            val folder = store.folders[call.long("group_id")] ?: notFound("document group")
            val d = upload(this, c.id, "material", call.param("name"))
            d.folderId = folder.id
            json(obj("id" to d.id))
        }
        route("POST", "/api/courses/{id}/screen_sharing/documents") {
            val c = course(this, id(0))
            json(obj("id" to upload(this, c.id, "screen_sharing").id))
        }

        // Submissions.
        route("GET", "/api/courses/{id}/submissions") {
            val c = course(this, id(0))
            val before = call.long("before")
            val count = call.long("count")?.toInt() ?: 30
            val all = store.submissions.values.filter { it.courseId == c.id && !it.deleted && (before == null || it.number < before) }.sortedByDescending { it.number }
            json(obj("oldest" to (all.size <= count), "submissions" to all.take(count).map { submissionJson(it, me) }))
        }
        route("POST", "/api/courses/{id}/submissions") { newSubmission(this) }
        route("POST", "/api/courses/{id}/submissions/new") { newSubmission(this) }
        route("POST", "/api/courses/{id}/update_submission_message") {
            val s = store.submissions.values.lastOrNull { it.courseId == id(0) && !it.deleted } ?: notFound("submission")
            s.message = call.param("submission_message") ?: ""
            publish(s.courseId, "submission", "submission_action" to "update_message", "current_submission_number" to s.number, "submission_message" to s.message)
            json(obj())
        }
        route("PATCH", "/api/courses/{id}/submissions/{id}") {
            val s = store.submissions[id(1)]?.takeIf { it.courseId == id(0) && !it.deleted } ?: notFound("submission")
            val changed = JsonObject()
            call.param("submission_message")?.let { s.message = it; changed.addProperty("message", it) }
            call.param("hide_author")?.let { s.hideAuthor = it == "true"; changed.addProperty("hide_author", s.hideAuthor) }
            call.param("expiry")?.let { s.expiry = it; changed.addProperty("expiry", it) }
            call.param("reveal_answer")?.let { s.revealAnswer = revealAnswer(it); changed.addProperty("reveal_answer", s.revealAnswer) }
            changed.addProperty("action", "update_submission")
            changed.addProperty("submission_number", s.number)
            faye.publish("/course/${s.courseId}", changed)
            json(submissionJson(s, me))
        }
        route("DELETE", "/api/courses/{id}/submissions/{id}") {
            val s = store.submissions[id(1)]?.takeIf { it.courseId == id(0) && !it.deleted } ?: notFound("submission")
            s.deleted = true
            publish(s.courseId, "submission", "submission_action" to "delete", "submission_number" to s.number)
            json(obj())
        }
        route("POST", "/api/courses/{id}/submissions/{id}/reopen") {
            val s = store.submissions[id(1)]?.takeIf { it.courseId == id(0) } ?: notFound("submission")
            s.deleted = false
            s.expiry = null
            publish(s.courseId, "update_submission", "submission_number" to s.number)
            json(submissionJson(s, me))
        }
        route("POST", "/api/courses/{id}/submissions/{id}") {
            val c = course(this, id(0))
            val s = store.submissions[id(1)]?.takeIf { it.courseId == c.id && !it.deleted } ?: notFound("submission")
            val d = upload(this, c.id, "submission")
            d.submissionNumber = s.number
            publish(c.id, "submit", "submission_number" to s.number, "publisher" to me.id, "file" to d.id, "page_count" to d.pageCount, "timestamp" to d.timestamp)
            addTimeline(c.id, "submission", setOf(me.id), obj("submission" to obj(
                "document" to docRef(d), "author" to obj("id" to me.id), "submission_number" to s.number,
                "submission_message" to s.message, "hide_author" to s.hideAuthor, "comment_snapshot_id" to 0)))
            json(obj("id" to d.id, "submission_number" to s.number))
        }
        route("GET", "/api/courses/{id}/submissions/{id}") { submissionDetail(this, null) }
        route("GET", "/api/courses/{id}/submissions/{id}/detail") { submissionDetail(this, null) }
        route("GET", "/api/courses/{id}/submissions/{id}/recent_files") {
            val since = call.param("since")
            val docs = submissionDocuments(id(1)).filter { since == null || (iso(it.timestamp) ?: "") > since }
            json(docs.map { submittedJson(this, it) })
        }

        // Timeline and shared files.
        route("GET", "/api/courses/{id}/timeline_entries/unread_count") {
            val c = course(this, id(0))
            val read = c.readTimeline[me.id] ?: 0
            json(obj("count" to visibleTimeline(me, c).count { it.id > read }))
        }
        route("GET", "/api/courses/{id}/timeline_entries") {
            val c = course(this, id(0))
            val count = call.long("count")?.toInt() ?: 30
            val before = call.long("before")
            val after = call.long("after")
            val entries = visibleTimeline(me, c).filter { (before == null || it.id < before) && (after == null || it.id > after) }.takeLast(count)
            val readPosition = c.readTimeline[me.id] ?: 0
            entries.lastOrNull()?.let { c.readTimeline[me.id] = maxOf(readPosition, it.id) }
            val list = entries.map { e -> e.payload.deepCopy().apply {
                addProperty("id", e.id); addProperty("timestamp", iso(e.timestamp)); addProperty("type", e.type); addProperty("entry_type", e.type)
            } }
            json(obj("read_position" to readPosition, "entries" to list, "timeline_entries" to list))
        }
        route("GET", "/api/courses/{id}/shared_files") {
            val c = course(this, id(0))
            val before = call.long("before")
            val docs = sharedFiles(me, c).filter { before == null || it.id < before }
            json(obj("oldest" to (docs.size <= 30), "documents" to docs.takeLast(30).map { sharedFileJson(it, me) }))
        }
        route("GET", "/api/courses/{id}/timeline") {
            val c = course(this, id(0))
            val before = call.param("before")?.toLongOrNull()
            val docs = sharedFiles(me, c).filter { before == null || it.id < before }
            json(obj("oldest" to (docs.size <= 30), "documents" to docs.takeLast(30).map { sharedFileJson(it, me) }))
        }
        route("GET", "/api/courses/{id}/unread_count/shared_files") {
            val n = sharedFiles(me, course(this, id(0))).count { me.id !in it.readers && it.authorId != me.id }
            json(obj("unread_shared_files_count" to n, "value" to n))
        }
        route("DELETE", "/api/courses/{id}/unread_count/shared_files") {
            sharedFiles(me, course(this, id(0))).forEach { it.readers.add(me.id) }
            json(obj())
        }
        route("GET", "/api/courses/{id}/unread_count/distribution") {
            val n = sharedFiles(me, course(this, id(0))).count { it.sharedWith == null && me.id !in it.readers && it.authorId != me.id }
            json(obj("value" to n, "count" to n))
        }

        // Documents, their thumbnails and layers.
        route("GET", "/api/documents/{id}/mark_as_read") { document(id(0)).readers.add(me.id); json(obj()) }
        route("POST", "/api/documents/{id}/rename") { document(id(0)).name = call.param("name") ?: ""; json(obj()) }
        route("POST", "/api/documents/move") {
            val target = store.folders[call.long("destination")] ?: notFound("document group")
            ids(call.param("document_ids")).forEach { document(it).folderId = target.id }
            json(obj())
        }
        route("POST", "/api/documents/copy") {
            val target = store.folders[call.long("destination")] ?: notFound("document group")
            ids(call.param("document_ids")).forEach { copyDocument(document(it), target.id) }
            json(obj())
        }
        route("POST", "/api/documents/delete") { ids(call.param("document_ids")).forEach { document(it).deleted = true }; json(obj()) }
        route("GET", "/api/documents/{id}/thumbnail/{id}/{s}") {
            val t = document(id(0)).thumbnails[id(1).toInt()] ?: notFound("thumbnail")
            thumbnail(t, id(1).toInt())
        }
        route("POST", "/api/documents/{id}/thumbnail/{id}") { putThumbnail(this, document(id(0)).thumbnails, "update_document_thumbnail") }
        route("GET", "/api/documents/{id}/annotation_layers/thumbnail/{id}/{s}") {
            val t = document(id(0)).annotationThumbnails[id(1).toInt()] ?: notFound("thumbnail")
            thumbnail(t, id(1).toInt())
        }
        route("POST", "/api/documents/{id}/annotation_layers/thumbnail/{id}") {
            putThumbnail(this, document(id(0)).annotationThumbnails, "update_annotation_layer_thumbnail")
        }
        route("GET", "/api/documents/{id}/snapshots/{id}/thumbnail/{id}/{s}") {
            val t = document(id(0)).snapshots[id(1)]?.thumbnails?.get(id(2).toInt()) ?: notFound("snapshot")
            thumbnail(t, id(2).toInt())
        }
        route("GET", "/api/documents/{id}/annotation_layers/snapshots/{id}/thumbnail/{id}/{s}") {
            val t = document(id(0)).snapshots[id(1)]?.annotationThumbnails?.get(id(2).toInt()) ?: notFound("snapshot")
            thumbnail(t, id(2).toInt())
        }
        route("GET", "/api/documents/{id}/(annotation_layers|extension_layers)/snapshots/{id}") {
            val s = document(id(0)).snapshots[id(2)] ?: notFound("snapshot")
            json(s.layers[str(1)].orEmpty().mapKeys { it.key.toString() }.mapValues { layerJson(it.value, false) })
        }
        route("GET", "/api/documents/{id}/(annotation_layers|extension_layers)/snapshots/{id}/{id}") {
            val layer = document(id(0)).snapshots[id(2)]?.layers?.get(str(1))?.get(id(3).toInt()) ?: notFound("snapshot")
            json(layerJson(layer, false)).setHeader("DrateNix-Generation", layer.generation)
        }
        route("GET", "/api/documents/{id}/(annotation_layers|extension_layers)/{id}") {
            val layer = document(id(0)).layers[str(1)]?.get(id(2).toInt()) ?: notFound("layer")
            // Asked for what came after a generation, it sends the whole layer to stand in place of the app's base.
            json(layerJson(layer, call.long("after_generation") != null)).setHeader("DrateNix-Generation", layer.generation)
        }
        route("PATCH", "/api/documents/{id}/(annotation_layers|extension_layers)/{id}") {
            val d = document(id(0))
            val page = id(2).toInt()
            val layers = d.layers.getOrPut(str(1)) { mutableMapOf() }
            val patch = call.json() as? JsonObject ?: throw HttpError(400, "layer missing")
            val layer = merge(layers[page], patch)
            layers[page] = layer
            patch.addProperty("generation", layer.generation)
            val action = if (str(1) == "annotation_layers") "document_annotation_layer_update" else "document_extension_layer_update"
            publish(d.courseId, action, "author" to me.id, "document" to d.id, "index" to page, "data" to patch, "generation" to layer.generation)
            json(obj("generation" to layer.generation)).setHeader("DrateNix-Generation", layer.generation)
        }
        route("GET", "/api/documents/{id}") {
            val d = document(id(0))
            bytes(d.data, d.contentType, "document${d.extension}")
        }

        // Document groups (material folders).
        route("GET", "/api/document_groups/{id}/contents") { json(folderContents(store.folders[id(0)] ?: notFound("document group"))) }
        route("POST", "/api/document_groups/{id}/new_subfolder") {
            val parent = store.folders[id(0)] ?: notFound("document group")
            json(obj("id" to store.folder(call.param("name") ?: "", parent.id, parent.courseId).id))
        }
        route("POST", "/api/document_groups/{id}/rename") {
            (store.folders[id(0)] ?: notFound("document group")).name = call.param("name") ?: ""
            json(obj())
        }
        route("POST", "/api/document_groups/move") {
            val target = store.folders[call.long("destination")] ?: notFound("document group")
            ids(call.param("document_group_ids")).forEach { (store.folders[it] ?: notFound("document group")).parentId = target.id }
            json(obj())
        }
        route("POST", "/api/document_groups/copy") {
            val target = store.folders[call.long("destination")] ?: notFound("document group")
            ids(call.param("document_group_ids")).forEach { copyFolder(store.folders[it] ?: notFound("document group"), target.id) }
            json(obj())
        }
        route("POST", "/api/document_groups/delete") {
            ids(call.param("document_group_ids")).forEach { store.folders.remove(it) }
            json(obj())
        }

        // Screen sharing.
        route("GET", "/api/courses/{id}/screen_sharing") { course(this, id(0)).screenSharing?.let { json(it) } ?: error(404, "no screen sharing") }
        route("POST", "/api/courses/{id}/screen_sharing") {
            val c = course(this, id(0))
            val data = (call.json() as? JsonObject ?: JsonObject()).apply { addProperty("id", java.util.UUID.randomUUID().toString()) }
            c.screenSharing = data
            c.screenSharingReady.clear()
            faye.publish("/course/${c.id}", data.deepCopy().apply { addProperty("action", "screen_sharing") })
            json(obj("id" to data.get("id").asString))
        }
        route("PATCH", "/api/courses/{id}/screen_sharing/{s}") {
            val c = screenSharing(this, id(0), str(1))
            val data = (call.json() as? JsonObject ?: JsonObject()).apply { addProperty("id", str(1)) }
            c.screenSharing = data
            faye.publish("/course/${c.id}", data.deepCopy().apply { addProperty("action", "screen_sharing") })
            json(obj("id" to str(1)))
        }
        route("DELETE", "/api/courses/{id}/screen_sharing/{s}") {
            val c = screenSharing(this, id(0), str(1))
            c.screenSharing = null
            publish(c.id, "screen_sharing", "id" to str(1), "type" to "end")
            json(obj())
        }
        route("POST", "/api/courses/{id}/screen_sharing/{s}/keepalive") { screenSharing(this, id(0), str(1)); json(obj()) }
        route("POST", "/api/courses/{id}/screen_sharing/{s}/ready") {
            val c = screenSharing(this, id(0), str(1))
            val ready = call.param("state") == "1"
            c.screenSharingReady[me.id] = ready
            publish(c.id, "screen_sharing", "type" to "ready", "id" to str(1), "user" to me.id, "state" to ready)
            json(obj())
        }
        route("GET", "/api/courses/{id}/screen_sharing/{s}/ready") {
            val c = screenSharing(this, id(0), str(1))
            json(obj("ready" to c.screenSharingReady.filter { it.value }.keys, "notReady" to c.screenSharingReady.filter { !it.value }.keys))
        }
    }

    private fun status(c: Course, u: User): JsonObject {
        val status = when {
            (c.attendance[u.id] ?: 0) > System.currentTimeMillis() -> "good"
            u.id in c.background -> "is_client_background"
            else -> "logged_out"
        }
        return obj("id" to u.id, "user_id" to u.id, "status" to status, "is_active" to (status == "good"), "username" to u.username,
            "first_name" to u.firstName, "last_name" to u.lastName, "lang" to u.lang)
    }

    /**
     * Applies a partial layer as the app sends it (canvas, contents, garbage ids, ignore_base) to
     * the layer held: ignore_base replaces the contents, else the garbage goes and the contents join.
     */
    private fun merge(held: Layer?, patch: JsonObject, generation: Long = held?.generation ?: 0): Layer {
        val base = held?.json as? JsonObject ?: obj("canvas" to obj(), "contents" to JsonArray())
        val garbage = (patch.get("garbage") as? JsonArray)?.map { it.asString }?.toSet().orEmpty()
        val ignoreBase = patch.get("ignore_base")?.asBoolean ?: false
        val contents = JsonArray()
        if (!ignoreBase) base.getAsJsonArray("contents").forEach { c ->
            if ((c as? JsonObject)?.get("id")?.asString !in garbage) contents.add(c)
        }
        (patch.get("contents") as? JsonArray)?.forEach { contents.add(it) }
        return Layer(generation + 1, obj("canvas" to (patch.get("canvas") ?: base.get("canvas")), "contents" to contents))
    }

    private fun layerJson(layer: Layer, ignoreBase: Boolean): JsonObject = (layer.json as JsonObject).deepCopy().apply {
        addProperty("version", "1.1.0.0")
        addProperty("generation", layer.generation)
        add("garbage", JsonArray())
        addProperty("ignore_base", ignoreBase)
    }

    /** A thumbnail; its file name carries the format (3) and the generation, as the app reads them back. */
    private fun thumbnail(t: Generated, page: Int) =
        bytes(t.bytes, "image/jpeg", "3_${t.generation}_$page.jpg").setHeader("DrateNix-Generation", t.generation)

    private fun noteJson(n: Note) = obj("id" to n.id, "name" to n.name, "version" to n.version, "course_id" to n.courseId, "is_deleted" to n.deleted)

    private fun replyEntry(original: Document, replierId: Long, snapshotId: Long): JsonObject {
        val s = store.submissions[original.submissionNumber]
        return obj("reply" to obj(
            "author" to obj("id" to replierId), "comment_snapshot_id" to snapshotId,
            "replied_document" to obj("document" to docRef(original), "author" to obj("id" to original.authorId)),
            "submission_number" to original.submissionNumber, "submission_message" to s?.message, "hide_author" to (s?.hideAuthor ?: false)))
    }

    private fun newSubmission(ctx: Ctx): MockResponse {
        val c = course(ctx, ctx.id(0))
        val previous = store.submissions.values.lastOrNull { it.courseId == c.id && !it.deleted && it.expiry == null }
        val s = Submission(store.nextId(), c.id, ctx.me.id, ctx.call.param("submission_message") ?: "", ctx.call.param("expiry"),
            ctx.call.bool("hide_author") ?: false, revealAnswer(ctx.call.param("reveal_answer")))
        store.submissions[s.number] = s
        publish(c.id, "submission", "submission_action" to "new", "current_submission_number" to s.number,
            "submission_message" to s.message, "reveal_answer" to s.revealAnswer, "hide_author" to s.hideAuthor,
            "expiry" to s.expiry, "replace" to (previous?.number ?: 0))
        addTimeline(c.id, "assignment", null, obj("assignment" to obj(
            "submission_number" to s.number, "message" to s.message, "expiry" to s.expiry, "author" to obj("id" to ctx.me.id))))
        return json(obj("submission_number" to s.number))
    }

    private fun submissionDetail(ctx: Ctx, since: String?): MockResponse {
        val c = course(ctx, ctx.id(0))
        val s = store.submissions[ctx.id(1)]?.takeIf { it.courseId == c.id } ?: notFound("submission")
        val docs = submissionDocuments(s.number).filter { ctx.me.id in c.teachers || it.authorId == ctx.me.id || s.revealAnswer != 0 }
        return json(obj("submission_number" to s.number, "message" to s.message, "hide_author" to s.hideAuthor,
            "reveal_answer" to s.revealAnswer, "expiry" to s.expiry, "submissions" to docs.filter { since == null }.map { submittedJson(ctx, it) }))
    }

    private fun putThumbnail(ctx: Ctx, thumbnails: MutableMap<Int, Generated>, action: String): MockResponse {
        val d = document(ctx.id(0))
        val page = ctx.id(1).toInt()
        val generation = ctx.call.long("generation") ?: ((thumbnails[page]?.generation ?: 0) + 1)
        // A generation the service already holds is refused, as the app expects.
        if ((thumbnails[page]?.generation ?: -1) >= generation) return json(obj("error" to "already uploaded"), 400)
        thumbnails[page] = Generated(generation, ctx.call.parts["data"]?.bytes ?: throw HttpError(400, "data missing"))
        publish(d.courseId, action, "document" to d.id, "index" to page, "generation" to generation)
        return json(obj("generation" to generation))
    }
}
