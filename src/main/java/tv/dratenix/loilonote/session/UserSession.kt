/*
 * UserSession ties one signed-in user to the background work that serves them. Building it starts
 * the note, submit and send uploaders, subscribes it to the bus and schedules a user status
 * report. Most promise methods forward to UserSessionCore, some after a helper step resolves the
 * current course channel. The open note and its course channel live in _note and _courseChannel,
 * survive recreation through SavedState, and feed the notification client via courseSubscriptions.
 * Network and foreground events start and stop that client and reschedule status reports, and
 * shutDown must be called to cancel every handle the session holds.
 */
package tv.dratenix.loilonote.session

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.LruCache

import com.squareup.otto.Subscribe

import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.application_status.ApplicationStatusEvent
import tv.dratenix.loilonote.db2.Connection
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.findNoteById
import tv.dratenix.loilonote.db2.removeNoteById
import tv.dratenix.loilonote.db2.setNoteDeleting
import tv.dratenix.loilonote.db2.setLocalAssetReferenceDeleting
import tv.dratenix.loilonote.db2.unsafeFindUnreferencedAllAssets
import tv.dratenix.loilonote.db2.findServerIdByAssetId
import tv.dratenix.loilonote.db2.removeLocalAssetReferenceByAssetId
import tv.dratenix.loilonote.db2.unsafeRemoveAllCompletedLocalAssetReference
import tv.dratenix.loilonote.db2.removeAssetById
import tv.dratenix.loilonote.db2.removeLocalAssetThumbnailByAssetId
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.CourseChannel
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.DocumentThumbnailUrls
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxRoot
import tv.dratenix.loilonote.model.Note
import tv.dratenix.loilonote.model.NoteEditConflictResolvedEvent
import tv.dratenix.loilonote.model.NoteFileNotFoundException
import tv.dratenix.loilonote.model.NoteHolder
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.NoteState
import tv.dratenix.loilonote.model.NoteStateEvent
import tv.dratenix.loilonote.model.NoteTag
import tv.dratenix.loilonote.model.NotificationStatus
import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.loilonote.model.PortableNoteInfo
import tv.dratenix.loilonote.model.SignedInUser
import tv.dratenix.loilonote.model.SubjectTag
import tv.dratenix.loilonote.model.SubmissionDocumentSource
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.Timeline
import tv.dratenix.loilonote.model.TimelineOnApi12
import tv.dratenix.loilonote.model.TimelineUnreadCountEvent
import tv.dratenix.loilonote.model.UserGroupTag
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.model.clip.DrawnGadget
import tv.dratenix.loilonote.network.NetworkConnectEvent
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.napis.RevealAnswer
import tv.dratenix.promise.AutoResetEvent
import tv.dratenix.promise.Cancellable
import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FinishParams
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.promiseWhenAll
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.MipmapLevel

/**
 * Wraps a UserSessionCore that does the network, database and file work; this class owns the
 * handles, queues and events that decide when that work runs and when it stops.
 */
class UserSession(internal val core: UserSessionCore) {

    /**
     * Set only by shutDown. reportUserStatus checks it so that a report which was already posted
     * does nothing once the session has ended.
     */
    private var isShutDown = false

    /**
     * Replaced on each reportUserStatus call. postReportUserStatus and shutDown cancel it through
     * cancelReportUserStatus before anything else can start a report.
     */
    internal var userStatusReportHandle: Canceller? = null
    /**
     * At most one unread-count query is tracked here. triggerQueryTimelineUnreadCount cancels the
     * old one before it starts another, and onQueryUnreadTimelineCountFinished clears it when a
     * result or an error arrives.
     */
    private var countTimelineUnreadHandle: Cancellable? = null
    private var clearUnreadSharedFilesHandle: Cancellable? = null

    /**
     * Each handle below is null exactly when its loop is not running. The start methods read that
     * null as "may start", so a second start call cannot run the same loop twice.
     */
    private var notificationHandle: Canceller? = null
    private var noteUploadHandle: Canceller? = null
    private var submitUploadHandle: Canceller? = null
    private var sendUploadHandle: Canceller? = null

    /**
     * Holds pending operations that must not outlive the session. shutDown cancels each entry once
     * and then empties the set.
     */
    internal val cancelSet = HashSet<Cancellable>()

    /**
     * Given both to the NoteHolder and to the note uploader. onNetworkStatusChanged sets it when
     * the device comes online, so the uploader has a signal to proceed with pending edits.
     */
    internal val awakeNoteUploadEvent = AutoResetEvent()
    /**
     * Set at once if the device is already offline when the session is built. The notification
     * client then sees the offline state from its first wait and does not depend on a later event.
     */
    private val onOfflineEvent = AutoResetEvent().apply {
        if (!core.networkStatus.isOnline)
            set()
    }

    /**
     * The set of channels the notification client serves. The open note's course channel is added
     * on restore and removed by closeNote.
     */
    internal val courseSubscriptions = CourseSubscriptions()

    /**
     * Atomic because the submit uploader receives this reference itself, not its value. The
     * uploader therefore reads whichever channel is current when it handles a ticket, while the UI
     * thread replaces the channel.
     */
    internal var _courseChannel = AtomicReference<SafeCourseChannel?>()
    val courseChannel: CourseChannel?
        get() = _courseChannel.get()

    /**
     * Stores the last recipient list per course id and keeps at most 10 courses. Adding an
     * eleventh course drops the one used least recently. Only reserveSendDocumentToIndividuals
     * writes to it.
     */
    var sendUsersCache = LruCache<Long, List<Long>>(10)

    /**
     * The live note. It shares the file-access scheduler used by delete, rename and conflict
     * resolution, and it gets the same awake event that the note uploader waits on.
     */
    internal val _note = NoteHolder(
        core.context,
        UserSessionCore.NOTE_FILE_ACCESSOR,
        NOTE_POLLING_INTERVAL_MILLS,
        NOTE_SAVING_INTERVAL_MILLS,
        awakeNoteUploadEvent
    )
    val note: Note
        get() = _note

    /**
     * The setter posts a NoteStateEvent on every assignment, even when the value does not change.
     * Repeated closeNote calls therefore publish Closed each time.
     */
    var noteState = NoteState.Closed
        internal set(value) {
            field = value
            core.bus.post(NoteStateEvent(field))
        }

    /**
     * Both queues are unbounded LinkedBlockingQueues, so put never waits for space. The submit and
     * send uploader loops drain them.
     */
    private val submitDocumentQueue = LinkedBlockingQueue<SubmitDocumentTicket>()
    private val sendDocumentQueue = LinkedBlockingQueue<SendDocumentTicket>()

    /**
     * The lock covers both the put and the null check of saveMaterialsHandle. Without it, two
     * callers could each see no handle and start two save loops over the same queue.
     */
    internal val saveMaterialsQueue = LinkedBlockingQueue<SaveToMaterialsTicket>()
    internal val saveMaterialsLock = ReentrantLock()
    internal var saveMaterialsHandle: Canceller? = null

    /**
     * Told whether the network is Wi-Fi and whether the notification client is running.
     * updateNetworkAdapterAcceralatorState asks it to sync its state again.
     */
    private val networkAdapterAcceralator = NetworkAdapterAcceralator(core.preferences)

    /**
     * At most one distributor exists at a time. The init methods destroy any other kind, or a
     * mismatched one, before they make a new one.
     */
    private var screenDistributor: ScreenDistributor? = null

    val signedInUser: SignedInUser
        get() = core.signedInUser

    fun getNotificationStatus(): NotificationStatus {
        return core.notificationStatus
    }

    fun isServerUrlChanged(): Boolean {
        return core.isServerUrlChanged()
    }

    fun updateNetworkAdapterAcceralatorState() {
        networkAdapterAcceralator.syncState()
    }

    /**
     * Kotlin runs this block in textual order with the property initializers. Properties declared
     * below it, such as isWorkerSuspended and userStatusReportDelayHandle, are assigned only after
     * it has run. The uploaders start before bus registration, so a network event cannot arrive
     * before they exist.
     */
    init {
        startNoteUploader()
        startSubmitUploader()
        startSendUploader()
        core.bus.register(this)
        postReportUserStatus()
    }

    internal var myScreenReceiverReadyStatusReportHandle: Canceller? = null
    internal val myPendingScreenReceiverReadyStatus = AtomicReference<MyScreenReceiverReadyStatus?>()
    internal val myLastScreenReceiverReadyStatus = AtomicReference<MyScreenReceiverReadyStatus?>()

    /**
     * Carries the exported note and course info across process recreation. Both fields may be
     * null, and createFromParcel must read them in the same order that writeToParcel writes them.
     */
    class SavedState(
            val noteInfo: PortableNoteInfo?,
            val courseInfo: PortableCourseInfo?)
        : Parcelable {

        // A null destination writes nothing. Each nested parcelable is written with flags 0, and a
        // null value is written as a null marker that reads back as null.
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeParcelable(noteInfo, 0)
            dest?.writeParcelable(courseInfo, 0)
        }

        override fun describeContents(): Int = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                // A null source gives null rather than throwing, so the platform receives no
                // SavedState.
                override fun createFromParcel(source: Parcel?): SavedState? {
                    if (source == null)
                        return null
                    // The class loader of each concrete info class must be passed so that
                    // unparceling can find the type. With the wrong loader, reading fails.
                    val noteInfo = source.readParcelable<PortableNoteInfo>(PortableNoteInfo::class.java.classLoader)
                    val courseInfo = source.readParcelable<PortableCourseInfo>(PortableCourseInfo::class.java.classLoader)
                    return SavedState(noteInfo, courseInfo)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Returns null unless a note is fully opened, so a session that is closed or still opening
     * saves nothing. courseInfo is null when no course channel exists.
     */
    fun saveInstanceState(): Parcelable? {
        if (noteState != NoteState.Opened)
            return null

        val noteInfo = _note.export()
        val courseChannel = _courseChannel.get()
        val courseInfo = courseChannel?.let { it.exportInfo() }
        return SavedState(noteInfo, courseInfo)
    }

    /**
     * Does nothing for null or any other Parcelable. noteState becomes Opened only if importing
     * the note info actually left the note open, and that assignment posts the event.
     */
    fun restoreInstanceState(parcelable: Parcelable?) {
        val state = parcelable as? SavedState
        if (state != null) {
            _note.import(state.noteInfo)
            if (_note.isOpened) {
                _note.course?.let {
                    // Course id 0 gets no channel. For example, a restored note whose course has
                    // id 0 reopens without notification subscriptions or course info.
                    if (it.id != 0L)
                        // The channel is stored before noteState changes and is added to
                        // courseSubscriptions, so the notification client serves it from then on.
                        _courseChannel.set(SafeCourseChannel(it).apply {
                            importInfo(state.courseInfo)
                            courseSubscriptions.addChannel(this)
                        })
                }
                noteState = NoteState.Opened
            }
        }
    }

    /**
     * Runs on the UI thread. When online, it wakes the note uploader, reschedules the status
     * report and tells the adapter whether this is Wi-Fi. When offline, it marks the adapter as
     * not on Wi-Fi, signals onOfflineEvent and drops any pending report. The screen distributor is
     * told in both cases.
     */
    @Subscribe
    fun onNetworkStatusChanged(event: NetworkConnectEvent) = runOnUi {
        if (event.status.isOnline) {
            LoiLog.d("Network is online.")
            awakeNoteUploadEvent.set()
            postReportUserStatus()
            if (event.status.isWifi) {
                networkAdapterAcceralator.notifyNetworkState(true)
            } else {
                networkAdapterAcceralator.notifyNetworkState(false)
            }
        } else {
            LoiLog.d("Network is offline.")
            networkAdapterAcceralator.notifyNetworkState(false)
            onOfflineEvent.set()
            cancelReportUserStatus()
        }
        screenDistributor?.notifyStateChanged()
    }

    /**
     * The notification client runs only while the app is in the foreground. Both branches
     * reschedule the status report, which carries the new activity state.
     */
    @Subscribe
    fun onApplicationStatusChanged(event: ApplicationStatusEvent) = runOnUi {
        if (event.status.isActive) {
            LoiLog.d("Application is foreground.")
            startNotificationClient()
        } else {
            LoiLog.d("Application is background.")
            stopNotificationClient()
        }
        postReportUserStatus()
        screenDistributor?.notifyStateChanged()
    }

    /**
     * isShutDown is set first, so a report that is already posted stops. The bus is unregistered
     * before the workers stop, so no event can restart the notification client.
     * cancelReportUserStatus comes after closeNote because closeNote may schedule a new report.
     */
    fun shutDown() {
        isShutDown = true
        core.bus.unregister(this)
        stopNotificationClient()
        stopNoteUploader()
        stopSubmitUploader()
        stopSendUploader()
        stopSaveToMaterials()
        destroyScreenDistributor()
        closeNote()
        cancelReportUserStatus()
        countTimelineUnreadHandle?.cancel()
        countTimelineUnreadHandle = null
        clearUnreadSharedFilesHandle?.cancel()
        clearUnreadSharedFilesHandle = null
        cancelSet.forEach { it.cancel() }
        cancelSet.clear()
    }

    /**
     * Both sign-out flavours share the same action and then steps and differ only in the core call
     * they wait on.
     */
    private fun promiseSignOut() = promiseWhen(PromiseFullySignOutAction(this)).succeeded {
        UserSessionCore.promiseSignOut(core).get(it)
    }.then(PromiseFullySignOutThen(this))

    private fun promiseFullySignOut() = promiseWhen(PromiseFullySignOutAction(this)).succeeded {
        UserSessionCore.promiseFullySignOut(core).get(it)
    }.then(PromiseFullySignOutThen(this))

    /**
     * Handle of the posted UI callback that will call reportUserStatus. The callback clears it
     * first, so a non-null value means a report is still waiting to run.
     */
    internal var userStatusReportDelayHandle: Cancellable? = null

    /**
     * Skips the report after shutdown or while offline. The status value comes from
     * ReportUserStatusWhen and is sent on the USER_STATUS_REPORTER scheduler. postReportUserStatus
     * cancels any earlier handle before it calls this.
     */
    internal fun reportUserStatus() {
        if (isShutDown || !core.networkStatus.isOnline)
            return

        userStatusReportHandle = promiseWhen(ReportUserStatusWhen(this)).succeeded {
            // The when step must yield a value. If it yields null, the !! fails the chain with a
            // NullPointerException.
            core.promiseReportUserStatus(it.value!!).get(it)
        }.finish(ReportUserStatusFinishCallback(this)).submitOn(UserSessionCore.USER_STATUS_REPORTER)
    }

    private fun cancelReportUserStatus() {
        userStatusReportHandle?.cancel()
        userStatusReportHandle = null
        userStatusReportDelayHandle?.cancel()
        userStatusReportDelayHandle = null
    }

    /**
     * Debounces reports. Each call cancels the pending or running report and posts a new one to
     * the UI thread, so several calls made before the post runs produce one report.
     */
    internal fun postReportUserStatus() {
        cancelReportUserStatus()
        userStatusReportDelayHandle = postOnUiWithCancel {
            userStatusReportDelayHandle = null
            reportUserStatus()
        }
    }

    /**
     * Reuses the current channel when it belongs to the requested course and otherwise fetches
     * that course's info. For example, with the channel on course 5, asking for course 7 calls
     * promiseGetCourseInfo(7) before listing statuses.
     */
    fun promiseListUserStatus(courseId: Long, withoutMe: Boolean = false)
        = promiseWhen(UserStatusChannelLambda(this))
        .succeeded {
            if (it.value != null && it.value!!.courseId == courseId)
                core.promiseEnsureCourseInfo(it.value!!).get(it)
            else
                core.promiseGetCourseInfo(courseId).get(it)
        }
        .succeeded {
            core.promiseListUserStatus(courseId, withoutMe).get(it)
        }

    fun promiseQueryUserStatus(courseId: Long, withoutMe: Boolean = false)
        = core.promiseQueryUserStatus(courseId, withoutMe)

    fun promiseListUserGroups()
        = core.promiseListUserGroups()

    fun promiseCreateUserGroup(name: String): Promise<UserGroupTag>
        = core.promiseCreateUserGroup(name)

    fun promiseDeleteUserGroup(id: Long): Promise<Unit>
        = core.promiseDeleteUserGroup(id)

    fun promiseGetUserGroupByCode(code: String)
        = core.promiseGetUserGroupByCode(code)

    fun promiseJoinToUserGroup(groupId: Long)
        = core.promiseJoinToUserGroup(groupId)

    fun promiseGetUserGroupCode(userGroupId: Long)
        = core.promiseGetUserGroupCode(userGroupId)

    fun promiseListUserGroupMembers(userGroupId: Long)
        = core.promiseListUserGroupMembers(userGroupId)

    fun promiseRetrieveUser(userId: Long)
        = core.promiseRetrieveUser(userId)

    /**
     * Also marks the client as stopped in the adapter, so the adapter's view matches the handle.
     */
    private fun stopNotificationClient() {
        notificationHandle?.cancel()
        notificationHandle = null
        networkAdapterAcceralator.notifyClientState(false)
    }

    /**
     * A non-null handle means the client is already running, so foreground events that repeat do
     * not start a second client.
     */
    private fun startNotificationClient() {
        if (notificationHandle != null)
            return

        // The client receives the live subscriptions set, the offline event and the adapter. It
        // runs on its own single-thread executor.
        notificationHandle = core.promiseServeNotifications(courseSubscriptions, onOfflineEvent, networkAdapterAcceralator).finish(NotificationClientFinishCallback).submitOn(NOTIFICATION_CLIENT)
        networkAdapterAcceralator.notifyClientState(true)
    }

    fun promiseListCourses(onProgress: (Transfer<List<Course>>) -> Unit)
        = core.promiseListCourses(onProgress)

    fun promiseListNotOwnCourses(ownCourses: List<Course>, onProgress: (Transfer<List<Course>>) -> Unit)
        = core.promiseListNotOwnCourses(ownCourses, onProgress)

    fun promiseListNotOwnCourseByUserGroup(groupId: Long)
        = core.promiseListNotOwnCourseByUserGroup(groupId)

    fun promiseListSubjectSuggestionNames(userGroupId: Long)
        = core.promiseListSubjectSuggestionNames(userGroupId)

    fun promiseGetSameNameSubjects(userGroup: UserGroupTag, subjectName: String): Promise<SameNameSubjects>
        = core.promiseGetSameNameSubjects(userGroup, subjectName)

    fun promiseCreateSubjectAndCourse(userGroup: UserGroupTag, subjectName: String): Promise<Course>
        = core.promiseCreateSubjectAndCourse(userGroup, subjectName)

    fun promiseCreateCourse(userGroup: UserGroupTag, subject: SubjectTag): Promise<Course>
        = core.promiseCreateCourse(userGroup, subject)

    fun promiseJoinToSubject(subject: SubjectTag): Promise<List<Course>>
        = core.promiseJoinToSubject(subject)

    fun promiseListOtherCoursesBySubject(course: Course)
        = core.promiseListOtherCoursesBySubject(course)

    fun promiseDeleteCourse(course: Course): Promise<Unit>
        = core.promiseDeleteCourse(course)

    fun promiseLeaveSubject(subjectId: Long): Promise<Unit>
        = core.promiseLeaveSubject(subjectId)

    /**
     * Each of these channel-based calls needs the when step to supply a channel. A null value
     * fails through !! with a NullPointerException.
     */
    fun promiseEnsureCourseInfo() = promiseWhen(PromiseEnsureCourseInfoAction(this)).succeeded {
        core.promiseEnsureCourseInfo(it.value!!).get(it)
    }

    fun promiseListCurrentCourseMembers() = promiseWhen(CurrentCourseMembersChannelLambda(this)).succeeded(CurrentCourseMembersRefreshCallback(this))

    fun promiseRequestUnlockScreen() = promiseWhen(RequestUnlockScreenWhenFunction(this)).succeeded {
        core.promiseRequestUnlockScreen(it.value!!).get(it)
    }

    fun promiseLockScreen() = promiseWhen(LockScreenChannelLambda(this)).succeeded {
        core.promiseLockScreen(it.value!!.courseId).get(it)
    }

    fun promiseUnlockScreen() = promiseWhen(LockScreenChannelLambda(this)).succeeded {
        core.promiseUnlockScreen(it.value!!.courseId).get(it)
    }

    fun promiseLockTunnel() = promiseWhen(LockTunnelChannelLambda(this)).succeeded {
        core.promiseLockTunnel(it.value!!.courseId).get(it)
    }

    fun promiseUnlockTunnel() = promiseWhen(LockTunnelChannelLambda(this)).succeeded {
        core.promiseUnlockTunnel(it.value!!.courseId).get(it)
    }

    fun promiseGetArchivedCourses()
            = core.promiseGetArchivedCourses()

    fun promiseGetArchivedNotOwnCoursesOfYear(year: Int, ownCourses: List<Course>)
            = core.promiseGetArchivedNotOwnCoursesOfYear(year, ownCourses)

    fun promiseGetArchivedCoursesOfYear(year: Int)
            = core.promiseGetArchivedCoursesOfYear(year)

    fun promiseGetAssetThumbnail(asset: AssetTag, index: Int, size: ThumbnailSize, contentSize: PointF?, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseGetAssetThumbnail(asset, index, size, contentSize, onProgress)

    fun promiseGetAssetFile(asset: AssetTag, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseGetAssetFile(asset, onProgress)

    /**
     * The clip and gadget builders read note.id when called, so they attach content to whichever
     * note the holder has at that moment.
     */
    fun promiseCreateVideoClip(file: File)
        = core.promiseCreateVideoClip(note.id, file)

    fun promiseCreateVideoClip(contentUri: Uri)
        = core.promiseCreateVideoClip(note.id, contentUri)

    fun promiseCreateAudioClip(file: File)
        = core.promiseCreateAudioClip(note.id, file)

    fun promiseCreateAudioClip(contentUri: Uri)
        = core.promiseCreateAudioClip(note.id, contentUri)

    fun promiseCreatePictureClip(file: File)
        = core.promiseCreatePictureClip(note.id, file)

    fun promiseCreatePictureClip(contentUri: Uri)
        = core.promiseCreatePictureClip(note.id, contentUri)

    fun createTextClip(foreColor: Int, backColor: Int)
        = core.createTextClip(foreColor, backColor)

    fun createDrawnGadget(dataSet: InkObjectDataSet, contentSize: PointF?)
        = core.createDrawnGadget(note.id, dataSet, contentSize)

    fun createDrawnClip()
        = core.createDrawnClip()

    fun createWebContent(snapshot: Bitmap, uri: String, title: String?)
        = core.createWebContent(note.id, snapshot, uri, title)

    fun createWebClip()
        = core.createWebClip()

    fun createMapClip()
        = core.createMapClip()

    fun promiseCreatePdfClips(uri: Uri, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseCreatePdfClips(note.id, uri, onProgress)

    fun createNarrationGadget(input: File, startTimeUs: Long = 0L)
        = core.createNarrationGadget(note.id, input, startTimeUs)

    /**
     * Clears the handle after cancelling, so startNoteUploader can create a new loop later.
     */
    private fun stopNoteUploader() {
        noteUploadHandle?.cancel()
        noteUploadHandle = null
    }

    private fun startNoteUploader() {
        // Starts only when workers are not suspended and no loop exists. Calls made while
        // suspended are dropped until resumeWorkers.
        if (!isWorkerSuspended && noteUploadHandle == null)
            noteUploadHandle = core.promiseServeNoteUpload(awakeNoteUploadEvent).finish(NoteUploaderFinishCallback).submitOn(NOTE_UPLOADER)
    }

    /**
     * Only the note uploader obeys suspension. The submit, send and save-to-materials loops keep
     * running.
     */
    var isWorkerSuspended = false
        internal set

    fun suspendWorkers() {
        isWorkerSuspended = true
        stopNoteUploader()
    }

    fun resumeWorkers() {
        isWorkerSuspended = false
        startNoteUploader()
    }

    /**
     * Deletes a note on the file-access scheduler. The database changes run in one transaction,
     * then the note directory is removed, then unreferenced assets are cleaned up, and the promise
     * resolves with Unit.
     */
    fun promiseDeleteNote(localNoteId: Long) = promiseWhen(PromiseDeleteNoteAction(this, localNoteId)).succeeded {
        Database.open().use { connection ->
            Connection.Transaction(connection.orma).use { transaction ->
                try {
                    // A missing index row is an error. The catch below marks the transaction
                    // failed and rethrows, so no partial change is kept.
                    val noteTag = connection.findNoteById(localNoteId)
                            ?: throw NoteFileNotFoundException("Index of note was not found.")
                    // A note never uploaded (remoteId 0) is removed outright. An uploaded one is
                    // only flagged as deleting, and its asset references are flagged in the same
                    // transaction either way.
                    if (noteTag.remoteId == 0L)
                        connection.removeNoteById(localNoteId)
                    else
                        connection.setNoteDeleting(localNoteId)
                    connection.setLocalAssetReferenceDeleting(localNoteId)
                } catch (e: Throwable) {
                    transaction.notifyFailed()
                    throw e
                }
            }
        }
        // The directory path is keyed by server id, user id and local note id. A failure to delete
        // it is logged and does not fail the promise.
        val noteDir = LocalFileManager.getNoteDir(core.context, signedInUser.token.server.id, signedInUser.user.userId, localNoteId)
        if (noteDir.exists() && !FileUtils.delete(noteDir))
            LoiLog.w("Failed to delete note dir.")
        core.deleteUnreferencedAssets(localNoteId)
        deferSuccess(Unit)
    }.exchange(localNoteId).promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)

    fun promiseRenameNote(localNoteId: Long, title: String)
        = promiseWhen(RenameNoteWhenFunction(this, localNoteId, title))
            .succeeded(RenameNoteSuccessCallback(this, localNoteId))
            .promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)

    /**
     * Three steps run on the file-access scheduler: list the conflicts, copy each one, then
     * announce the change and build the message.
     */
    fun promiseResolveNoteEditConflicts(): Promise<String>
        = promiseWhen(promiseResolveNoteEditConflictsWhen())
            .succeeded(promiseResolveNoteEditConflictsSucceeded1())
            .succeeded(promiseResolveNoteEditConflictsSucceeded2())
            .promiseOn(UserSessionCore.NOTE_FILE_ACCESSOR)

    /**
     * Lists the conflicted notes; the id of the open note is read on the UI thread, so the resolved
     * copy of an open conflicted note can take its place.
     */
    private fun promiseResolveNoteEditConflictsWhen(): (WhenParams) -> Deferred<ConflictNoteInfo> = {
        val info = ConflictNoteInfo(core.listConflictNotes())
        callOnUi { info.apply { if (note.isOpened) currentNoteId = note.id } }
    }

    /**
     * Copies each conflicted note into a new note; the open note goes on as its copy.
     */
    private fun promiseResolveNoteEditConflictsSucceeded1() = SuccessCallback<ConflictNoteInfo, List<Pair<NoteTag, NoteTag>>> { params ->
        defer {
            // Copies run one after another in list order. When the original is the open note, the
            // holder takes on the copy's id and title on the UI thread.
            params.value.conflictNotes.map { original ->
                val resolved = core.resolveNoteEditConflict(original)
                if (original.localId == params.value.currentNoteId)
                    callOnUi { _note.replaceIdentity(resolved.localId, resolved.title) }.asResult()
                Pair(original, resolved)
            }
        }
    }

    /**
     * Tells the lists that the notes changed; the message names each original and its copy.
     */
    private fun promiseResolveNoteEditConflictsSucceeded2() = SuccessCallback<List<Pair<NoteTag, NoteTag>>, String> { params ->
        defer {
            core.bus.post(NoteEditConflictResolvedEvent())
            // One line per conflict, with the original and copy titles in the format string. Two
            // conflicts give two lines joined by a newline, and no conflicts give an empty string.
            params.value.joinToString("\n") { core.context.getString(R.string.note_edit_conflict_resolved_format, it.first.title, it.second.title) }
        }
    }

    fun promiseOpenNote(localNoteId: Long, course: Course, onProgress: (Transfer<Progress>) -> Unit)
        = promiseWhen(OpenNoteWhenFunction(this, course))
            .succeeded(OpenNoteSuccessCallback(this, localNoteId, onProgress, course))

    fun promiseOpenIncompatibleNote(localNoteId: Long, course: Course, onProgress: (Transfer<Progress>) -> Unit)
        = promiseWhen(OpenIncompatibleNoteLambda(this, course))
            .succeeded(OpenIncompatibleNoteSuccessCallback(this, localNoteId, onProgress, course))

    /**
     * Only a note that has a channel removes it from the subscriptions and reschedules a status
     * report. The note is always closed, and Closed is posted even if it was already closed.
     */
    fun closeNote() {
        _courseChannel.get()?.let {
            courseSubscriptions.removeChannel(it)
            _courseChannel.set(null)
            postReportUserStatus()
        }
        _note.close()
        noteState = NoteState.Closed
    }

    fun existsConflictNotes(): Boolean
        = core.existsConflictNotes()

    fun promiseCreateNote(courseId: Long, title: String): Promise<NoteTag>
        = core.promiseCreateNote(courseId, title)

    fun promiseEnsureNoteFile(localNoteId: Long): Promise<NoteTag>
        = core.promiseEnsureNoteFile(localNoteId)

    fun promiseUploadAllNoteEdits(onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseUploadAllNoteEdits(onProgress)

    fun promiseListNotes(courseId: Long, progress: (Transfer<List<NoteTag>>) -> Unit)
        = core.promiseListNotes(courseId, progress)

    fun promiseListFreeNotes(progress: (Transfer<List<NoteTag>>) -> Unit)
        = core.promiseListFreeNotes(progress)

    fun promiseCopyNote(sourceNote: NoteTag, courseId: Long, nameSuffix: String): Promise<Unit>
        = promiseWhen(PromiseCopyNoteAction(this, sourceNote, courseId, nameSuffix))

    /**
     * Progress is discarded through IgnoreTransfer, and the clips are tied to the note id read at
     * call time.
     */
    fun promiseSimplifyDocumentClips(clips: Iterable<Clip>)
        = core.promiseSimplifyDocumentClips(note.id, clips, IgnoreTransfer)

    fun promiseGetDocumentClips(documentId: Long, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseGetDocumentClips(documentId, onProgress)

    fun markDocumentAsRead(documentId: Long) = runOnUi(MarkDocumentAsRead(this, documentId))

    fun promiseGetDocumentThumbnail(documentId: Long, index: Int, level: MipmapLevel, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseGetDocumentThumbnail(documentId, index, level, onProgress)

    fun promiseGetMutableDocumentThumbnail(documentId: Long, index: Int, level: MipmapLevel, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseGetMutableDocumentThumbnail(documentId, index, level, onProgress)

    fun promiseGetDocumentSnapshotThumbnail(documentId: Long, index: Int, level: MipmapLevel, onProgress: (Transfer<Progress>) -> Unit, snapshotId: Long)
        = core.promiseGetDocumentSnapshotThumbnail(documentId, index, level, onProgress, snapshotId)

    fun promiseGetMutableDocumentThumbnailWithDirectUrls(documentId: Long, index: Int, level: MipmapLevel, directDocThumbUrls: DocumentThumbnailUrls?, directAnnotThumbUrls: DocumentThumbnailUrls?, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseGetMutableDocumentThumbnailWithDirectUrls(documentId, index, level, directDocThumbUrls, directAnnotThumbUrls, onProgress)

    fun promiseGetInkObjectLayerDataSet(documentId: Long, pageIndex: Int, layerType: DocumentAttachmentLayerType, generation: Long, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseGetInkObjectLayerDataSet(documentId, pageIndex, layerType, generation, onProgress)

    fun promiseGetInkObjectFullDataSet(contentWidth: Float, contentHeight: Float, gadget: DrawnGadget?, documentPageTag: DocumentPageTag?, layerType: DocumentAttachmentLayerType, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseGetInkObjectFullDataSet(contentWidth, contentHeight, gadget, documentPageTag, layerType, onProgress)

    fun promiseGetDrawnThumbnail(gadget: DrawnGadget?, size: ThumbnailSize, pageTag: DocumentPageTag?, layerType: DocumentAttachmentLayerType, contentSize: PointF?)
        = core.promiseGetDrawnThumbnail(gadget, size, pageTag, layerType, contentSize)

    /**
     * Takes the first clip set returned for the source, renumbers its ids, simplifies the clips
     * for the current note and wraps the result. An empty or null result fails the promise with a
     * NullPointerException.
     */
    fun promiseGetRepliedDocument(context: Context, source: SubmissionDocumentSource)
        = source.promiseGetClips(context, RepliedDocumentTransferObserver)
            .succeeded {
                (it.value?.firstOrNull()?.reIdUntilEnd()
                        ?.let { clips -> promiseSimplifyDocumentClips(clips).succeeded { defer(RepliedDocumentClipsAction(it)) }.get(it) }
                        ?: deferFail(NullPointerException()))
            }

    fun getDocumentAttachmentLayerPatchScheduler(documentId: Long, pageIndex: Int, layerType: DocumentAttachmentLayerType)
        = core.getDocumentAttachmentLayerPatchScheduler(documentId, pageIndex, layerType)

    fun promisePatchDocumentAttachmentLayer(documentId: Long, pageIndex: Int, layerType: DocumentAttachmentLayerType, dataSet: InkObjectDataSet)
        = core.promisePatchDocumentAttachmentLayer(documentId, pageIndex, layerType, dataSet)

    fun promiseFlushDocumentAttachmentLayer(documentId: Long, pageIndex: Int, layerType: DocumentAttachmentLayerType)
        = core.promiseFlushDocumentAttachmentLayer(documentId, pageIndex, layerType)

    fun promiseUpdateDocumentAttachmentLayerThumbnail(documentId: Long, pageIndex: Int, layerType: DocumentAttachmentLayerType)
        = core.promiseUpdateDocumentAttachmentLayerThumbnail(documentId, pageIndex, layerType)

    fun promiseCreateClipsFromAsset(asset: AssetTag)
        = core.promiseCreateClipsFromAsset(asset)

    /**
     * Read from core on every access, not cached.
     */
    val materialBoxPrivateFolder: MaterialBoxFolder
        get() = core.getMaterialBoxPrivateFolder()

    // 教師はnullを返す
    val materialBoxDestinationRootFolder: MaterialBoxFolder?
        get() = when(signedInUser.user.isTeacher) {
            true -> null
            false -> materialBoxPrivateFolder
        }

    fun promiseListMaterialBoxHomeFolderContents(root: MaterialBoxRoot)
        = core.promiseListMaterialBoxHomeFolderContents(root)

    fun promiseListMaterialBoxFolderContents(folder: MaterialBoxFolder)
        = core.promiseListMaterialBoxFolderContents(folder)

    fun promiseCreateNewFolder(folderName:String, folderToken:String)
        = core.promiseCreateNewFolder(folderName, folderToken)

    fun promiseRenameFolder(folderName:String, folderToken:String)
        = core.promiseRenameFolder(folderName, folderToken)

    fun promiseRenameFile(fileName:String, fileToken:String)
        = core.promiseRenameFile(fileName, fileToken)

    fun promiseDeleteFolders(folder_ids:String)
        = core.promiseDeleteFolders(folder_ids)

    fun promiseDeleteFiles(documentIds:String)
        = core.promiseDeleteFiles(documentIds)

    fun promiseMoveFolders(folderIds:String , destinationToken:String)
        = core.promiseMoveFolders(folderIds, destinationToken)

    fun promiseMoveFiles(fileIds:String, destinationToken:String)
        = core.promiseMoveFiles(fileIds, destinationToken)

    fun promiseCopyFolders(folderIds:String, destinationToken:String)
        = core.promiseCopyFolders(folderIds, destinationToken)

    fun promiseCopyFiles(filesIds:String, destinationToken:String)
        = core.promiseCopyFiles(filesIds, destinationToken)

    @Throws(IOException::class, InterruptedException::class)
    fun enqueueAndSaveToMaterials(courseId: Long, folderToken: String, materialName: String, list: List<Clip>) {
        val user = signedInUser.user.toTag()
        val serializedDocument = StringWriter().use {
            NoteSerializer.serializeDocumentBody(core.context, user, list, false, it)
            it.toString()
        }
        saveMaterialsLock.withLock {
            saveMaterialsQueue.put(SaveToMaterialsTicket(courseId, folderToken, materialName, user, serializedDocument))
            LoiLog.d("$materialName was put in the queue")

            // The elvis operator starts a new loop only when the handle is null, and also stores
            // the new handle while the lock is still held.
            saveMaterialsHandle ?: promiseRepeatSaveToMaterials()
                    .finish(EnqueueAndSaveFinishCallback).submitOn(MATERIAL_SAVER).also {
                saveMaterialsHandle = it
            }
        }
    }

    /**
     * take() blocks the MATERIAL_SAVER thread until a ticket arrives. Each ticket is saved before
     * the next is taken, and the until callback decides when the loop ends.
     */
    private fun promiseRepeatSaveToMaterials()
        = promiseRepeat { core.promiseSaveToMaterials(saveMaterialsQueue.take()).get(it) }.until(RepeatSaveToMaterialsUntilCallback<Unit>(this))

    private fun stopSaveToMaterials() {
        saveMaterialsHandle?.cancel()
        saveMaterialsHandle = null
    }

    /**
     * Public, unlike the note and send stoppers, so callers can stop and restart the submit loop
     * on their own.
     */
    fun stopSubmitUploader() {
        submitUploadHandle?.cancel()
        submitUploadHandle = null
    }

    fun startSubmitUploader() {
        if (submitUploadHandle != null)
            return

        // The loop gets _courseChannel as a reference together with the ticket queue.
        submitUploadHandle = core.promiseServeSubmitDocument(_courseChannel, submitDocumentQueue).finish(SubmitUploaderFinishCallback).submitOn(SUBMIT_UPLOADER)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun reserveSubmitDocument(courseId: Long, submissionNumber: Long, list: List<Clip>) {
        val user = signedInUser.user.toTag()
        val serializedDocument = StringWriter().use {
            NoteSerializer.serializeDocumentBody(core.context, signedInUser.user.toTag(), list, false, it)
            it.toString()
        }
        submitDocumentQueue.put(SubmitDocumentTicket(courseId, submissionNumber, user, serializedDocument))
    }

    fun promiseListSubmissions(courseId: Long, before: Long?, serverClock: ServerClock?)
        = core.promiseListSubmissions(courseId, before, serverClock)

    fun promiseMakeNewSubmission(courseId: Long, message: String, expiry: Date? = null, hideAuthor: Boolean? = null, revealAnswer: RevealAnswer? = null)
        = core.promiseMakeNewSubmission(courseId, message, expiry, hideAuthor, revealAnswer)

    fun promiseDeleteSubmission(courseId: Long, submissionNumber: Long)
        = core.promiseDeleteSubmission(courseId, submissionNumber)

    fun promiseGetSubmissionDetails(courseId: Long, submissionNumber: Long)
        = core.promiseGetSubmissionDetails(courseId, submissionNumber)

    fun updateHideAuthorInSubmission(courseId: Long, submissionNumber: Long, hideAuthor: Boolean)
        = core.updateHideAuthorInSubmission(courseId, submissionNumber, hideAuthor)

    fun promiseUpdateExpiryDateInSubmission(courseId: Long, submissionNumber: Long, expiryDate: Date)
        = core.promiseUpdateExpiryDateInSubmission(courseId, submissionNumber, expiryDate)

    fun promiseUpdateRevealAnswerInSubmission(courseId: Long, submissionNumber: Long, revealAnswer: RevealAnswer)
        = core.promiseUpdateRevealAnswerInSubmission(courseId, submissionNumber, revealAnswer)

    fun promiseUpdateMessageInSubmission(courseId: Long, submissionNumber: Long, message: String)
        = core.promiseUpdateMessageInSubmission(courseId, submissionNumber, message)

    fun promiseStandardSendBack(courseId: Long, author: UserTag, documentClips: DocumentClips, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseStandardSendBack(courseId, author, documentClips, onProgress)

    fun promiseQuickSendBack(documentId: Long, pageCount: Int, author: UserTag, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseQuickSendBack(documentId, pageCount, author, onProgress)

    /**
     * Without a course channel, this throws NullPointerException at call time, before any promise
     * exists.
     */
    fun promiseCollectiveStandardSendBack(targetSources: ArrayList<SubmissionDocumentSource>, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseCollectiveStandardSendBack(courseChannel?.courseId ?: throw NullPointerException(), targetSources, onProgress)

    fun promiseCollectiveQuickSendBack(targetSources: ArrayList<SubmissionDocumentSource>, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseCollectiveQuickSendBack(targetSources, onProgress)

    private fun stopSendUploader() {
        sendUploadHandle?.cancel()
        sendUploadHandle = null
    }

    private fun startSendUploader() {
        if (sendUploadHandle != null)
            return

        sendUploadHandle = core.promiseServeSendDocument(sendDocumentQueue).finish(SendUploaderFinishCallback).submitOn(SHARE_UPLOADER)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun reserveSendDocumentToIndividuals(courseId: Long, list: List<Clip>, sendTo: List<Long>) {
        val user = signedInUser.user.toTag()
        val serializedDocument = StringWriter().use {
            NoteSerializer.serializeDocumentBody(core.context, signedInUser.user.toTag(), list, false, it)
            it.toString()
        }
        sendUsersCache.put(courseId, sendTo)
        sendDocumentQueue.put(SendDocumentTicket(courseId, user, serializedDocument, false, sendTo))
    }

    @Throws(IOException::class, InterruptedException::class)
    fun reserveSendDocumentToAll(courseId: Long, list: List<Clip>) {
        val user = signedInUser.user.toTag()
        val serializedDocument = StringWriter().use {
            NoteSerializer.serializeDocumentBody(core.context, signedInUser.user.toTag(), list, false, it)
            it.toString()
        }
        sendDocumentQueue.put(SendDocumentTicket(courseId, user, serializedDocument, true, emptyList()))
    }

    /**
     * Uses the current channel's course. Without a channel, nothing happens.
     */
    fun triggerQueryTimelineUnreadCount() = runOnUi {
        courseChannel?.courseId?.let { triggerQueryTimelineUnreadCount(it) }
    }

    /**
     * Applies only to servers with API version below 12. For example, version 11 triggers a query
     * and version 12 returns at once.
     */
    fun triggerQueryUnreadSharedFilesCount(courseId: Long) {
        if (12 <= signedInUser.apiVersion)
            return

        runOnUi {
            triggerQueryTimelineUnreadCount(courseId)
        }
    }

    /**
     * A null course id is ignored. On the UI thread, the previous query is cancelled, then the
     * endpoint is picked by API version: below 12 counts unread shared files, 12 and up counts
     * unread timeline entries.
     */
    fun triggerQueryTimelineUnreadCount(courseId: Long?) {
        if (courseId == null)
            return

        runOnUi {
            countTimelineUnreadHandle?.cancel()
            countTimelineUnreadHandle = null
            if (signedInUser.apiVersion < 12)
                queryUnreadSharedFilesCount(courseId)
            else
                queryUnreadTimelineEntriesCount(courseId)
        }
    }

    private fun queryUnreadSharedFilesCount(courseId: Long) {
        // Both endpoints end in the same callback, which posts a TimelineUnreadCountEvent for the
        // course.
        countTimelineUnreadHandle = core.promiseGetUnreadSharedFilesCount(courseId).finish(QueryUnreadTimelineEntriesCountCallback(this, courseId)).submit()
    }

    private fun queryUnreadTimelineEntriesCount(courseId: Long) {
        countTimelineUnreadHandle = core.promiseGetUnreadTimelineEntriesCount(courseId).finish(QueryUnreadTimelineEntriesCountCallback(this, courseId)).submit()
    }

    /**
     * A cancelled result changes nothing, because it was replaced by a newer query whose handle
     * must stay. An error is logged and a value is posted. Either one clears the handle, and a
     * result with neither leaves it set.
     */
    internal fun onQueryUnreadTimelineCountFinished(params: FinishParams<Int>, courseId: Long) {
        val result = params.asResult()
        if (!result.cancelToken.isCanceled) {
            result.exception?.let {
                countTimelineUnreadHandle = null
                LoiLog.e("Failed to get unread shared files count.", it)
            } ?: result.value?.let { unreadSharedFileCount ->
                countTimelineUnreadHandle = null
                core.bus.post(TimelineUnreadCountEvent(courseId, unreadSharedFileCount))
            }
        }
    }

    /**
     * Like the unread query, this applies only below API version 12. The work runs on the UI
     * thread.
     */
    fun triggerClearUnreadSharedFiles(courseId: Long) {
        if (12 <= signedInUser.apiVersion)
            return

        runOnUi(ClearUnreadSharedFilesAction(this, courseId))
    }

    /**
     * The core result is cast without a check, so a wrong type surfaces later where the value is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    fun promiseGetTimeline(courseId: Long, before: Long?)
        = core.promiseGetTimeline(courseId, before) as Promise<Timeline>

    @Suppress("UNCHECKED_CAST")
    fun promiseGetTimelineEntries(courseId: Long, count: Long?, before: Long?, after: Long?)
        = core.promiseGetTimelineEntries(courseId, count, before, after) as Promise<TimelineOnApi12>

    fun reportScreenReceiverReadyStatus(courseId: Long, screenSharingId: String, isReadied: Boolean) {
        runOnUi(ReportScreenReceiverReadyStatusTask(this, courseId, screenSharingId, isReadied))
    }

    fun resetScreenReceiverReadyStatus() {
        runOnUi(ResetScreenReceiverReadyStatusTask(this))
    }

    /**
     * The two queries run in parallel. Each value is widened to Any so promiseWhenAll can join
     * them, and the callback combines them into one status.
     */
    fun promiseGetScreenDistributionStatus(courseId: Long, screenSharingId: String): Promise<ScreenDistributionStatus>
        = promiseWhenAll(
            core.promiseListUserStatus(courseId, true).succeeded { defer<Any> { it.value } },
            core.promiseListScreenSharingReadyStatus(courseId, screenSharingId).succeeded { defer<Any> { it.value } }
        ).succeeded(ScreenDistributionStatusCallback(this, courseId, screenSharingId))

    fun promiseUploadScreenSharingTemporaryDocument(courseId: Long, clips: Collection<Clip>, onProgress: (Transfer<Progress>) -> Unit)
        = core.promiseUploadScreenSharingTemporaryDocument(courseId, clips, onProgress)

    /**
     * Stops distribution before dropping the reference. With no distributor, nothing happens.
     */
    fun destroyScreenDistributor() {
        screenDistributor?.let {
            it.stopDistribution()
            screenDistributor = null
        }
    }

    /**
     * Reuses the editor distributor when course and document match. Otherwise it destroys the
     * current one and recurses once, and the recursion creates the new one because the field is
     * then null. For example, an editor on (1, 10) asked for (1, 11) is replaced.
     */
    fun initEditorScreenDistributor(courseId: Long, documentId: Long): EditorScreenDistributor
        = when (val l_screenDistributor = screenDistributor) {
            is EditorScreenDistributor -> when {
                l_screenDistributor.courseId == courseId && l_screenDistributor.documentId == documentId ->
                    run { l_screenDistributor }
                else -> run {
                    destroyScreenDistributor()
                    initEditorScreenDistributor(courseId, documentId)
                }
            }
            else -> run {
                destroyScreenDistributor()
                EditorScreenDistributor(core, courseId, documentId, SCREEN_SHARING_OPERATOR).also { screenDistributor = it }
            }
        }

    /**
     * Same reuse rule as the editor case, matched on course id and the anonymous flag.
     */
    fun initSubmissionScreenDistributor(courseId: Long, anonymous: Boolean): SubmissionScreenDistributor
        = when (val l_screenDistributor = screenDistributor) {
            is SubmissionScreenDistributor -> when {
                l_screenDistributor.courseId == courseId && l_screenDistributor.anonymous == anonymous ->
                    run { l_screenDistributor }
                else -> run {
                    destroyScreenDistributor()
                    initSubmissionScreenDistributor(courseId, anonymous)
                }
            }
            else -> run {
                destroyScreenDistributor()
                SubmissionScreenDistributor(core, courseId, anonymous, SCREEN_SHARING_OPERATOR).also { screenDistributor = it }
            }
        }

    /**
     * Returns the current submission distributor only if it accepts the fullscreen command, and
     * null otherwise.
     */
    fun getAuthorPresentingSubmissionScreenDistributor(command: ScreenSharingCommands.Fullscreen): SubmissionScreenDistributor? = when(val screenDistributor = screenDistributor) {
        is SubmissionScreenDistributor -> when {
            screenDistributor.acceptable(command) -> screenDistributor
            else -> null
        }
        else -> null
    }

    fun createScreenDistributionStatusMonitor()
        = ScreenDistributionStatusMonitor(core)

    /**
     * This distributor is not stored in screenDistributor, so destroyScreenDistributor and
     * shutDown never stop it. The caller owns it.
     */
    fun createAuthorPresentationScreenDistributor(baseCommand: ScreenSharingCommands.Fullscreen)
        = AuthorPresentationScreenDistributor(core, baseCommand, SCREEN_SHARING_OPERATOR)

    /**
     * Only teachers reset screen sharing. The reset runs on SCREEN_SHARING_OPERATOR inside a
     * promise submitted to the distributor scheduler, and its handle is not kept, so it cannot be
     * cancelled here.
     */
    fun ensureCloseScreenSharingSession() {
        if (!signedInUser.user.isTeacher) {
            return
        }

        promiseWhen {
            core.promiseResetScreenSharing().getOn(SCREEN_SHARING_OPERATOR, it)
        }.submitOn(ScreenDistributor.SCHEDULER)
    }

    internal data class MyScreenReceiverReadyStatus(
        val courseId: Long,
        val screenSharingId: String,
        val isReadied: Boolean
    )

    /**
     * These executors live in the companion object, so all sessions in the process share them.
     * Each has one thread, so work of each kind runs one task at a time.
     */
    companion object {
        internal val NOTIFICATION_CLIENT = Executors.newSingleThreadExecutor()
        private val NOTE_UPLOADER = Executors.newSingleThreadExecutor()
        private val SUBMIT_UPLOADER = Executors.newSingleThreadExecutor()
        private val SHARE_UPLOADER = Executors.newSingleThreadExecutor()
        private val MATERIAL_SAVER = Executors.newSingleThreadExecutor()

        internal val SCREEN_RECEIVER_STATE_REPORTER = Scheduler(1)
        private val SCREEN_SHARING_OPERATOR = Scheduler(1)

        /**
         * Building the session starts its workers before the saved note is imported.
         */
        fun restoreInstanceState(savedState: Parcelable?, core: UserSessionCore)
            = UserSession(core).apply { restoreInstanceState(savedState) }

        fun promiseFullySignOut(session: UserSession)
            = session.promiseFullySignOut()

        fun promiseSignOut(session: UserSession)
            = session.promiseSignOut()

        /**
         * Works without a transaction over the whole loop. An asset that has a valid server id
         * loses only its local reference row. Any other asset loses its row, thumbnail, reference
         * and data directory in a transaction of its own. Completed references are removed at the
         * end.
         */
        fun unsafeDeleteUnreferencedAssets(context: Context) {
            Database.open().use { connection ->
                val unreferencedAssets = connection.unsafeFindUnreferencedAllAssets()
                for (localAssetId in unreferencedAssets) {
                    val remoteId = connection.findServerIdByAssetId(localAssetId)
                    if (Database.isValidObjectId(remoteId)) {
                        LoiLog.d("Missing unreferenced local asset reference. id=$localAssetId")
                        connection.removeLocalAssetReferenceByAssetId(localAssetId)
                    } else Connection.Transaction(connection.orma).use { transaction ->
                        try {
                            LoiLog.d("Deleting unreferenced local asset. id=$localAssetId")
                            connection.removeAssetById(localAssetId)
                            connection.removeLocalAssetThumbnailByAssetId(localAssetId)
                            connection.removeLocalAssetReferenceByAssetId(localAssetId)
                            // A failed directory delete is only logged. The database rows are
                            // already removed in the transaction, and it still commits.
                            if (!FileUtils.delete(LocalFileManager.getAssetDataDir(context, remoteId, localAssetId)))
                                LoiLog.w("Failed to delete unreferenced local asset. But ignoring. id=$localAssetId")
                            else
                                LoiLog.d("Succeeded to delete unreferenced local asset. id=$localAssetId")
                        } catch (e: Throwable) {
                            // Marks this asset's transaction failed and rethrows, which ends the
                            // loop. Assets handled earlier stay deleted.
                            transaction.notifyFailed()
                            throw e
                        }
                    }
                }
                connection.unsafeRemoveAllCompletedLocalAssetReference()
            }
        }
    }
}
