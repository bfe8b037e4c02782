package tv.dratenix.loilonote.session

import android.graphics.Color
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import com.squareup.otto.Subscribe
import java.io.File
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.Credential
import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.model.TimelineUnreadCountEvent
import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.loilonote.view_models.CreateSubjectAndCourseDialogViewModel
import tv.dratenix.loilonote.view_models.GetUserGroupByCodeDialogViewModel
import tv.dratenix.loilonote.view_models.JoinToUserGroupDialogViewModel
import tv.dratenix.loilonote.view_models.SignInDialogViewModel
import tv.dratenix.loilonote.view_models.SingleTaskViewModel
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.napis.attendCourse
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Result
import tv.dratenix.promise.http.HttpResponseException
import tv.dratenix.stubs.server.NoteService

/** The course, class, timeline and submission jobs, as the screens call the session, against the note service stand-in. */
@RunWith(RobolectricTestRunner::class)
class CourseJobsTest {
    private val app = RuntimeEnvironment.getApplication() as DrateNixNoteApplication
    private lateinit var server: MockWebServer

    @Before
    fun startServer() = start(File(NoteService.DEFAULT_SEED))

    private fun start(seed: File) {
        server = NoteService.start(0, seed)
        // commit writes at once, so the next sign-in already reads this server's URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ApplicationPreferences.SERVER_URL, server.url("/").toString()).commit()
    }

    @After
    fun stopServer() {
        // Signed out before the shutdown so that its calls still reach the server. await rather
        // than value, so a failed sign-out does not throw here.
        app.promiseFullySignOut().await()
        server.shutdown()
    }

    /** Runs the chain on a background thread, idling the main looper (where the chain posts its UI work) until it ends. */
    private fun <T> Promise<T>.await(): Result<T> {
        val result = AtomicReference<Result<T>>()
        finish { result.set(it.asResult()) }.submit()
        idleUntil { result.get() != null }
        return result.get()
    }

    /**
     * Like await, but a failed chain throws its exception in the test.
     */
    private fun <T> Promise<T>.value(): T = await().let { it.exception?.let { e -> throw e }; it.value }

    /**
     * Idles the main looper until done holds, failing after 20 s.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
            shadowOf(getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The result that the dialog's view model hands its dialog. */
    private fun <T> SingleTaskViewModel<T, *>.await(): T {
        // The view model's result is set through the main looper, so it is idled until set.
        idleUntil { result.value != null }
        return result.value!!.let { it.exception?.let { e -> throw e }; it.value }
    }

    /** Signs in as SignInDialogViewModel does, after signing out whoever was in. */
    private fun signIn(user: String): UserSession {
        // Whoever was signed in is signed out first, so each switch of user starts with no
        // session. A failed sign-out throws.
        app.promiseFullySignOut().value()
        // The seed's passwords are the user name followed by "-pass".
        SignInDialogViewModel(app).run { signIn(Credential("demo", user, "$user-pass")); await() }
        return app.userSession!!
    }

    /** The outcome of the next upload the session's worker posts on the bus (SendDocumentEvent, SubmitDocumentEvent). */
    private inner class Uploads {
        val outcomes = CopyOnWriteArrayList<Pair<PublishState, Exception?>>()
        @Subscribe fun onSent(e: SendDocumentEvent) = record(e.publishState, e.exception)
        @Subscribe fun onSubmitted(e: SubmitDocumentEvent) = record(e.publishState, e.exception)
        /**
         * RUNNING progress events are skipped, so each ticket counts once, by its final state.
         */
        private fun record(s: PublishState, e: Exception?) { if (s != PublishState.RUNNING) outcomes.add(s to e) }
        /** Reserves the tickets and waits for the outcome of each; a single one that failed is thrown. */
        fun await(tickets: Int = 1, reserve: () -> Unit): List<Pair<PublishState, Exception?>> {
            // Registered before reserving, so an outcome posted at once is not missed.
            // Unregistered in any case.
            app.busRegister(this)
            try {
                reserve()
                idleUntil { outcomes.size >= tickets }
            } finally {
                app.busUnregister(this)
            }
            // With several tickets nothing is thrown here. Callers check each outcome themselves.
            if (tickets == 1) outcomes[0].second?.let { throw it }
            return outcomes
        }
    }

    /** The count of unread timeline entries that the session posts on the bus (the course's badge). */
    private fun unreadCount(session: UserSession, courseId: Long): Int {
        val count = AtomicReference<Int>()
        // Only counts for this course are taken, as counts for other courses may be posted too.
        val listener = object { @Subscribe fun onCount(e: TimelineUnreadCountEvent) { if (e.courseId == courseId) count.set(e.count) } }
        app.busRegister(listener)
        try {
            // Triggered only after the listener is registered, so the count cannot be posted
            // before it.
            session.triggerQueryTimelineUnreadCount(courseId)
            idleUntil { count.get() != null }
        } finally {
            app.busUnregister(listener)
        }
        return count.get()
    }

    private fun listCourses(session: UserSession): List<Course> {
        val lists = ArrayList<List<Course>>()
        // The callback may run more than once, with the cached list and then the server's. The
        // last report is the newest.
        session.promiseListCourses { lists.add(it.data) }.value()
        return lists.last()
    }

    @Test
    fun teacherListsCourses() {
        val course = listCourses(signIn("teacher")).single()

        // The seed's only course: class 101 "Class 1-A" with subject 201 "Science".
        assertEquals(listOf(301L, 101L, "Class 1-A", 201L, "Science"), listOf(course.id, course.userGroupId, course.userGroupName, course.subjectId, course.subjectName))
    }

    @Test
    fun studentCourseListIsReadByClassAndCached() {
        val session = signIn("student1")
        val fresh = ArrayList<List<Course>>()
        val cached = ArrayList<List<Course>>()
        session.promiseListCourses { fresh.add(it.data) }.value()
        // The second call reports the cached list only, as the comment below says.
        session.promiseListCourses { cached.add(it.data) }.value()

        // the second time the cache is reported, and the unchanged answer of the server is not reported again
        assertEquals(listOf(listOf("Class 1-A/Science")), fresh.map { l -> l.map { "${it.userGroupName}/${it.subjectName}" } })
        assertEquals(fresh.map { l -> l.map { it.id } }, cached.map { l -> l.map { it.id } })
    }

    @Test
    fun existingSubjectIsOfferedForANewClass() {
        val session = signIn("teacher")
        val classOneA = session.promiseListUserGroups().value().single { it.id == 101L }
        val club = session.promiseCreateUserGroup("Club").value()

        // Class 1-A already has a Science course, so it is refused with a message. For the club,
        // the teacher's existing Science subject is offered.
        val taken = session.promiseGetSameNameSubjects(classOneA, "Science").await().exception
        val same = session.promiseGetSameNameSubjects(club, "Science").value()
        // The new course reuses subject 201 rather than creating another.
        val created = session.promiseCreateCourse(club, same.mine.single().subject).value()

        assertEquals(app.getString(R.string.already_belong_to_class_format, "Class 1-A", "Science"), taken!!.message)
        assertEquals(listOf(301L), same.mine.single().courses.map { it.id })
        assertEquals(listOf(club.id, 201L), listOf(created.userGroupId, created.subjectId))
    }

    @Test
    fun courseDeletionIsRefusedWhileItHasSubmissions() {
        val session = signIn("teacher")
        val science = listCourses(session).single()
        val music = session.promiseCreateSubjectAndCourse(session.promiseListUserGroups().value().single { it.id == 101L }, "Music").value()
        session.promiseMakeNewSubmission(science.id, "Homework").value()

        // Science has a submission, made above, so deleting it is refused.
        val refused = session.promiseDeleteCourse(science).await().exception
        session.promiseDeleteCourse(music).value()
        session.promiseDeleteCourse(music).value() // already deleted counts as done

        assertEquals(app.getString(R.string.can_not_delete_course_because_exist_submission), refused!!.message)
        assertEquals(listOf(science.id), listCourses(session).map { it.id })
    }

    @Test
    fun teacherCreatesSubjectAndCourse() {
        val session = signIn("teacher")
        val group = session.promiseListUserGroups().value().single { it.id == 101L }

        val created = CreateSubjectAndCourseDialogViewModel(app).run { createSubjectAndCourse(group, "Music"); await() }

        assertEquals(listOf(101L, "Music"), listOf(created.userGroupId, created.subjectName))
        assertEquals(setOf("Science", "Music"), listCourses(session).map { it.subjectName }.toSet())
    }

    @Test
    fun studentJoinsClassByCode() {
        // The code of a new class, read as the teacher before signing in as student1.
        val code = signIn("teacher").promiseCreateUserGroup("Club").value().code!!

        val session = signIn("student1")
        val group = GetUserGroupByCodeDialogViewModel(app).run { loadUserGroupByCode(code); await() }
        JoinToUserGroupDialogViewModel(app).run { joinToUserGroup(group); await() }

        assertEquals("Club", group.name)
        // 21 is student1's user id in the seed.
        assertTrue(session.promiseListUserGroupMembers(group.id).value().any { it.id == 21L })
    }

    @Test
    fun timelineShowsDocumentSharedToCourse() {
        val session = signIn("teacher")
        Uploads().await { session.reserveSendDocumentToAll(301, listOf(session.createTextClip(Color.BLACK, Color.WHITE))) }

        val student = signIn("student1")
        val unread = unreadCount(student, 301)
        val timeline = student.promiseGetTimelineEntries(301, null, null, null).value()

        val entry = timeline.entries.single()
        assertEquals(11L, entry.from.id)
        assertEquals(11L, entry.shareEntry!!.author.id)
        // The first count is read before the entries are fetched, the second after. Reading the
        // entries clears the unread count.
        assertEquals(listOf(1, 0), listOf(unread, unreadCount(student, 301)))
    }

    @Test
    fun oldTimelineListsSharedDocumentsNewestFirstAndOpensOne() {
        server.shutdown()
        // The server is restarted with a seed whose api_version is 11, which takes the older
        // timeline path.
        start(File.createTempFile("seed", ".json").apply {
            deleteOnExit()
            writeText(File(NoteService.DEFAULT_SEED).readText().replace("\"api_version\": 13", "\"api_version\": 11"))
        })
        val session = signIn("teacher")
        Uploads().await(2) {
            session.reserveSendDocumentToAll(301, listOf(session.createTextClip(Color.BLACK, Color.WHITE)))
            session.reserveSendDocumentToAll(301, listOf(session.createTextClip(Color.BLACK, Color.WHITE)))
        }.forEach { it.second?.let { e -> throw e } }

        // as TimelineFragment loads it (API version below 12) and opens an entry in the document viewer
        val student = signIn("student1")
        val timeline = student.promiseGetTimeline(301, null).value()
        val clips = (timeline.entries[0].toDocumentSource().promiseGetClips(app).value() as DocumentClips).clips

        // Shows that the seed edit took effect. If the seed's text changed, the replace would
        // leave version 13 and this would fail.
        assertEquals(11L, student.signedInUser.token.apiVersion)
        val ids = timeline.entries.map { it.documentId }
        // Two entries, the newest (highest document id) first.
        assertEquals(listOf(ids.max(), ids.min()), ids)
        assertEquals(listOf(11L, 11L), timeline.entries.map { it.from.id })
        // Both flags are set, as the whole timeline fits in one answer.
        assertTrue(timeline.latest && timeline.oldest)
        assertEquals(listOf(Clip.Type.TEXT), clips.map { it.type })
    }

    @Test
    fun participantsAreTheStudentsByNameWithStatusOnce() {
        val student = signIn("student1")
        // No activity runs, so the session's first report tells the service the app is in the background; the student attends after it
        var reported = false
        idleUntil {
            // Every request received so far is drained without waiting, on each round. Once seen,
            // the background report stays counted.
            reported = reported || generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.any { it.path.startsWith("/api/status/enter_background") }
            // The attendance is sent only after that report, once the session holds no report
            // handle, so it comes last.
            reported && student.userStatusReportHandle == null
        }
        app.httpClient.attendCourse(student.signedInUser.token, "301", 60).noBody().promise().value()

        val session = signIn("teacher")
        // as ParticipantsListDialogFragment lists them (without the signed-in teacher), and as the submission grid maps them
        val participants = session.promiseListUserStatus(301, true).value()
        val grid = session.promiseQueryUserStatus(301).value()

        // Only the students, ordered by name. student1 attended and shows GOOD, while student2
        // shows LOGGED_OUT.
        assertEquals(listOf("Ken Aoki" to UserStatus.GOOD, "Yui Sato" to UserStatus.LOGGED_OUT), participants.map { it.user.name to it.status })
        assertEquals(listOf(false, false), participants.map { it.user.isTeacher })
        // The submission grid includes the teacher, 11.
        assertEquals(mapOf(11L to "Hana Mori", 21L to "Ken Aoki", 22L to "Yui Sato"), grid.mapValues { it.value.user.name })
    }

    @Test
    fun cardSavedToMaterialsOpensAsADocumentFromTheMaterialBox() {
        val session = signIn("teacher")
        val note = session.promiseCreateNote(301, "Lesson").value()
        session.promiseOpenNote(note.localId, listCourses(session).single()) {}.value()
        val root = (session.promiseEnsureCourseInfo().value() as PortableCourseInfo).materialBoxRoot!!
        val saved = CopyOnWriteArrayList<SaveToMaterialsEvent>()
        val listener = object { @Subscribe fun onSaved(e: SaveToMaterialsEvent) { if (e.publishState != PublishState.RUNNING) saved.add(e) } }
        app.busRegister(listener)
        try {
            session.enqueueAndSaveToMaterials(301, root.homeFolder.token, "Card", listOf(session.createTextClip(Color.BLACK, Color.WHITE)))
            idleUntil { saved.isNotEmpty() }
        } finally {
            app.busUnregister(listener)
        }
        // Thrown only after the listener is unregistered.
        saved[0].exception?.let { throw it }

        val file = session.promiseListMaterialBoxHomeFolderContents(root).value().files.single()
        val clips = (file.promiseGetClips(app).value() as DocumentClips).clips

        // DrateNixNoteActivity.onDesktopFrameMaterialSelected opens it in DocumentFrameFragment, not as an unsupported file
        assertTrue(file.canMakeClip)
        assertEquals("Card", file.displayName)
        assertEquals(listOf(Clip.Type.TEXT), clips.map { it.type })
    }

    @Test
    fun timelineIsPagedBackFromTheNewestEntry() {
        val session = signIn("teacher")
        Uploads().await(2) {
            session.reserveSendDocumentToAll(301, listOf(session.createTextClip(Color.BLACK, Color.WHITE)))
            session.reserveSendDocumentToIndividuals(301, listOf(session.createTextClip(Color.BLACK, Color.WHITE)), listOf(21L))
        }.forEach { it.second?.let { e -> throw e } }

        // Pages of one entry each. The previous page's entry id asks for the entries older than
        // it.
        val newest = session.promiseGetTimelineEntries(301, 1, null, null).value()
        val older = session.promiseGetTimelineEntries(301, 1, newest.entries.single().entryId, null).value()
        val end = session.promiseGetTimelineEntries(301, 1, older.entries.single().entryId, null).value()

        // The newest entry is the share to student 21, sent second. The older one is the share to
        // all, which names no one.
        assertEquals(listOf(listOf(21L), emptyList<Long>()), listOf(newest, older).map { t -> t.entries.single().shareEntry!!.sharedWith.map { it.id } })
        // Only the first page is marked latest, and only the page past the last entry is marked
        // oldest.
        assertEquals(listOf(true to false, false to false, false to true), listOf(newest, older, end).map { it.latest to it.oldest })
    }

    @Test
    fun documentSharedToOneStudentIsHiddenFromTheOthers() {
        val session = signIn("teacher")
        Uploads().await { session.reserveSendDocumentToIndividuals(301, listOf(session.createTextClip(Color.BLACK, Color.WHITE)), listOf(21L)) }

        val other = signIn("student2").promiseGetTimelineEntries(301, null, null, null).value()
        val shared = signIn("student1").promiseGetTimelineEntries(301, null, null, null).value().entries.single().shareEntry!!

        assertEquals(0, other.entries.size)
        assertEquals(listOf(21L), shared.sharedWith.map { it.id })
        assertEquals(1, shared.document.pageCount)
    }

    @Test
    fun submittedDocumentIsListedInSubmission() {
        val number = signIn("teacher").promiseMakeNewSubmission(301, "Homework").value().headline.number
        val student = signIn("student1")
        // The submission goes to the assignment number the teacher made.
        Uploads().await { student.reserveSubmitDocument(301, number, listOf(student.createTextClip(Color.BLACK, Color.WHITE))) }
        val mine = student.promiseListSubmissions(301, null, null).value().headlines.single()

        val teacher = signIn("teacher")
        val headline = teacher.promiseListSubmissions(301, null, null).value().headlines.single()
        val details = teacher.promiseGetSubmissionDetails(301, number).value()
        val clips = teacher.promiseGetDocumentClips(details.documents.single().id) {}.value()
        val timeline = teacher.promiseGetTimelineEntries(301, null, null, null).value()

        assertEquals(listOf(number, "Homework"), listOf(headline.number, headline.message))
        assertTrue(mine.submitted && mine.submitDate != null)
        assertEquals(21L, details.documents.single().author.id)
        assertEquals(listOf(Clip.Type.TEXT to 21L), clips.map { it.type to it.author?.id })
        // the timeline keeps the server's order: the assignment, then the submission to it
        assertEquals(listOf("assignment", "submission"), timeline.entries.map { it.type })
        assertEquals(listOf(number, number), listOf(timeline.entries[0].assignmentEntry!!.submissionNumber, timeline.entries[1].submissionEntry!!.submissionNumber))
        assertEquals(21L, timeline.entries[1].submissionEntry!!.author.id)
    }

    @Test
    fun submissionEditsAndDeletionAreReadBack() {
        val session = signIn("teacher")
        // Truncated to whole seconds and set an hour ahead. The check at the end expects the date
        // read back to be exactly equal.
        val expiry = Date(System.currentTimeMillis() / 1000 * 1000 + 3_600_000)
        val kept = session.promiseMakeNewSubmission(301, "Homework", expiry).value().headline.number
        val dropped = session.promiseMakeNewSubmission(301, "Quiz").value().headline.number

        session.promiseUpdateMessageInSubmission(301, kept, "Essay").value()
        session.promiseUpdateRevealAnswerInSubmission(301, kept, RevealAnswer.YES_IF_CLOSED).value()
        session.promiseUpdateExpiryDateInSubmission(301, kept, Date(expiry.time + 60_000)).value()
        session.promiseDeleteSubmission(301, dropped).value()

        val headline = session.promiseListSubmissions(301, null, null).value().headlines.single()
        assertEquals(listOf(kept, "Essay", Date(expiry.time + 60_000), RevealAnswer.YES_IF_CLOSED),
            listOf(headline.number, headline.message, headline.expiryDate, headline.revealAnswer))
    }

    @Test
    fun refusedClassCodesGiveTheirMessages() {
        val session = signIn("student1")

        val unknown = session.promiseGetUserGroupByCode("NOSUCHCODE").await().exception
        // Class 1-A's code. student1 already belongs to that class, so the join below is refused.
        val group = session.promiseGetUserGroupByCode("C1A2026").value()
        val member = session.promiseJoinToUserGroup(group.id).await().exception

        assertEquals(app.getString(R.string.invalid_group_code), unknown!!.message)
        assertEquals(app.getString(R.string.user_group_already_belongs), member!!.message)
    }

    @Test
    fun refusedShareIsReportedAndTheNextTicketStillSent() {
        val session = signIn("student1")
        val clips = listOf(session.createTextClip(Color.BLACK, Color.WHITE))

        val outcomes = Uploads().await(2) {
            // Course 999 does not exist, so that share fails with 404. The next ticket is still
            // sent.
            session.reserveSendDocumentToAll(999, clips)
            session.reserveSendDocumentToAll(301, clips)
        }

        assertEquals(listOf(PublishState.FAILED, PublishState.SUCCEEDED), outcomes.map { it.first })
        assertEquals(404, (outcomes[0].second as HttpResponseException).code)
    }

    @Test
    fun classDeletionIsRefusedWhileStudentsAreRegistered() {
        val session = signIn("teacher")
        val club = session.promiseCreateUserGroup("Club").value()

        // Class 101 has students registered, so its deletion is refused.
        val refused = session.promiseDeleteUserGroup(101).await().exception
        session.promiseDeleteUserGroup(club.id).value()
        // Deleting an already deleted class again succeeds.
        session.promiseDeleteUserGroup(club.id).value() // already deleted counts as done

        assertEquals(app.getString(R.string.can_not_delete_as_students_are_registered), refused!!.message)
        assertEquals(listOf(101L), session.promiseListUserGroups().value().map { it.id })
    }

    @Test
    fun revokedTokenIsRenewedWithStoredCredential() {
        val session = signIn("teacher")
        val revoked = session.signedInUser.token.authToken
        // The token is revoked directly on the server. The next call then has to sign in again
        // with the stored credential.
        OkHttpClient().newCall(Request.Builder().url(server.url("/api/tokens?auth_token=$revoked")).delete().build()).execute().close()

        assertEquals(301L, listCourses(session).single().id)
        assertNotEquals(revoked, session.signedInUser.token.authToken)
    }
}
