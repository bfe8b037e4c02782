/*
 * Builds the list of school courses that are not the user's own. It first shows a cached copy from
 * disk through onProgress, then starts a network fetch through NotOwnCoursesFetch, which gets the
 * cached text and the cache file.
 */
package tv.dratenix.loilonote.session

import kotlin.jvm.internal.Ref
import tv.dratenix.loilonote.model.Course
import tv.dratenix.loilonote.model.CourseSerializer
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.WhenParams
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.BackupFile
import tv.dratenix.utils.FileUtils

internal class NotOwnCoursesLoad(internal val core: UserSessionCore, internal val ownCourses: List<Course>, internal val onProgress: (Transfer<List<Course>>) -> Unit): (WhenParams) -> Deferred<Unit> {

	override fun invoke(it: WhenParams): Deferred<Unit> {

		// Reads the cached course list file before network access.
		val serverId = core.signedInUser.token.server.id
		val userId = core.signedInUser.user.userId
		val schoolCoursesFile = LocalFileManager.getSchoolCoursesFile(core.context, serverId, userId)

		// Recovery with the backup extension runs before the existence check, so the check sees
		// the file as it is after recovery.
		BackupFile.recover(schoolCoursesFile, LocalFileManager.BACKUP_EXTENSION)

		// Stays null when there is no cache or reading fails. It is set only after deserialization
		// succeeds, so text that fails to parse is never passed on.
		val cacheText: Ref.ObjectRef<String?> = Ref.ObjectRef()
		cacheText.element = null

		var sections: List<Course>? = null

		if (schoolCoursesFile.exists()) {

			// Any read or parse error is logged and swallowed. This leaves sections null, so no
			// progress is reported from the cache but the fetch below still runs.
			try {

				val text = FileUtils.readAllText(schoolCoursesFile)

				sections = CourseSerializer.deserializeCoursesGroupBySubject(text)
				cacheText.element = text

			} catch (e: Exception) {
				LoiLog.w("Failed to read cache file.", e)
			}

			if (sections != null) {

				val filtered = removeOwnCourses(sections, ownCourses)

				groupAndSortByUserGroup(filtered)

				// The cached result reaches the caller before any network result, under the same
				// WhenParams.
				onProgress.invoke(Transfer(it, filtered))
			}
		}

		return core.promiseRunUserFunction(NotOwnCoursesFetch(this, cacheText, schoolCoursesFile)).get(it)
	}

}
