/*
 * Wraps one course as a thread-safe CourseChannel and CourseInfo. Its ids are fixed from the
 * Course, while its descriptive data can be replaced later. Each mutable value lives in its own
 * atomic reference, so single getters read without locking. Every mutator takes the write lock,
 * while courseInfo and exportInfo take the read lock so they see a consistent set of fields.
 * importInfo loads a PortableCourseInfo snapshot and marks the info as loaded; until then,
 * courseInfo and exportInfo both return null.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.CourseChannel
import tv.dratenix.loilonote.model.CourseInfo
import tv.dratenix.loilonote.model.MaterialBoxRoot
import tv.dratenix.loilonote.model.OpenSubmissionInfo
import tv.dratenix.loilonote.model.PortableCourseInfo
import tv.dratenix.loilonote.model.UserTag

class SafeCourseChannel(course: Course) : CourseChannel, CourseInfo {

    /**
     * Channel path built from the course id, so id 42 gives "/course/42".
     */
    val channel = "/course/${course.id}"

    var missingInBackground = false

    override val courseId = course.id

    override val userGroupId = course.userGroupId

    override val subjectId = course.subjectId

    /**
     * Groups updates: writers hold the write lock, so readers under the read lock never see a
     * half-applied import.
     */
    private val lock = ReentrantReadWriteLock()

    private val subjectNameRef = AtomicReference(course.subjectName)

    override val subjectName: String
        get() = subjectNameRef.get()

    private val userGroupNameRef = AtomicReference(course.userGroupName)

    override val userGroupName: String
        get() = userGroupNameRef.get()

    private val isCourseInfoLoadedRef = AtomicBoolean()

    /**
     * Returns this object only after importInfo has run; before then, callers get null.
     */
    override val courseInfo: CourseInfo?
        get() {
            val lock = lock.readLock()
            lock.withLock {
                if (isCourseInfoLoadedRef.get()) {
                    return this
                }
                return null
            }
        }

    private val userGroupCodeRef = AtomicReference<String?>()

    override val userGroupCode: String?
        get() = userGroupCodeRef.get()

    private val teachersRef = AtomicReference<List<UserTag>>(emptyList())

    override val teachers: List<UserTag>
        get() = teachersRef.get()

    private val studentsRef = AtomicReference<List<UserTag>>(emptyList())

    override val students: List<UserTag>
        get() = studentsRef.get()

    private val materialBoxRootRef = AtomicReference<MaterialBoxRoot?>(null)

    override val materialBoxRoot: MaterialBoxRoot?
        get() = materialBoxRootRef.get()

    private val isTunnelEnabledRef = AtomicBoolean()

    override val isTunnelEnabled: Boolean
        get() = isTunnelEnabledRef.get()

    /**
     * Returns the previous value, which lets the caller tell whether the flag actually changed.
     * For example, an old value of false with a new value of true means the flag was just enabled.
     */
    fun getAndSetTunnelEnabled(value: Boolean): Boolean {
        lock.write {
            return isTunnelEnabledRef.getAndSet(value)
        }
    }

    private val isScreenLockedRef = AtomicBoolean()

    override val isScreenLocked: Boolean
        get() = isScreenLockedRef.get()

    fun getAndSetScreenLocked(value: Boolean): Boolean {
        lock.write {
            return isScreenLockedRef.getAndSet(value)
        }
    }

    private val submissionInfoRef = AtomicReference<OpenSubmissionInfo?>()

    override val submissionInfo: OpenSubmissionInfo?
        get() = submissionInfoRef.get()

    fun setSubmissionInfo(info: OpenSubmissionInfo) {
        lock.write {
            submissionInfoRef.set(info)
        }
    }

    /**
     * Returns false when no submission info is set; otherwise it returns whatever updateMessage
     * reports for that submission number.
     */
    fun updateSubmissionInfo(submissionNumber: Long, message: String): Boolean {
        lock.write {
            val info = submissionInfoRef.get()
            return info?.updateMessage(submissionNumber, message) ?: false
        }
    }

    fun deleteSubmissionInfo(submissionNumber: Long): Boolean {
        lock.write {
            val info = submissionInfoRef.get()
            return info?.deleteSubmission(submissionNumber) ?: false
        }
    }

    fun resetSubmissionInfo() {
        lock.write {
            submissionInfoRef.set(null)
        }
    }

    /**
     * Snapshots all descriptive fields under the read lock so that an import cannot interleave
     * with it. Returns null until importInfo has loaded data.
     */
    fun exportInfo(): PortableCourseInfo? {
        val lock = lock.readLock()
        lock.withLock {
            if (!isCourseInfoLoadedRef.get()) {
                return null
            }
            return PortableCourseInfo(
                    subjectName,
                    userGroupName,
                    userGroupCode,
                    teachers,
                    students,
                    materialBoxRoot,
                    isTunnelEnabled,
                    isScreenLocked
            )
        }
    }

    /**
     * A null info is ignored and leaves the loaded flag unchanged. The loaded flag is set last,
     * after every field, and all of this happens inside the write lock.
     */
    fun importInfo(info: PortableCourseInfo?) {
        if (info == null) {
            return
        }
        lock.write {
            subjectNameRef.set(info.subjectName)
            userGroupNameRef.set(info.userGroupName)
            userGroupCodeRef.set(info.userGroupCode)
            teachersRef.set(info.teachers)
            studentsRef.set(info.students)
            materialBoxRootRef.set(info.materialBoxRoot)
            isTunnelEnabledRef.set(info.isTunnelEnabled)
            isScreenLockedRef.set(info.isScreenLocked)
            isCourseInfoLoadedRef.set(true)
        }
    }
}
