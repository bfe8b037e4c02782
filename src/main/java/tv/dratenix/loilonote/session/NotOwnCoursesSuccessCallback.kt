/*
 * Reads downloaded course text from a temp file and checks it against the cached text. Only when
 * the two differ is the text saved to the course file under a backup guard, parsed and stripped of
 * the user's own courses. The remaining courses are then grouped by user group and reported.
 * Identical text produces no report.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.CourseSerializer
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.BackupFile
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.TempFile

internal class NotOwnCoursesSuccessCallback(
    private val outer: NotOwnCoursesFetch,
    private val tempFile: TempFile
) : SuccessCallback<Any?, Unit> by SuccessCallback({ params ->
  defer {
    val newCacheText = FileUtils.readAllText(tempFile.file())
    if (outer.cacheText.element == null || outer.cacheText.element != newCacheText) {

      BackupFile(outer.courseFile, LocalFileManager.BACKUP_EXTENSION).use { courseFileBackup ->
        FileUtils.ensureDirs(outer.courseFile.parentFile)
        FileUtils.writeAllText(outer.courseFile, newCacheText)

        val allCourses = CourseSerializer.deserializeCoursesGroupBySubject(newCacheText)
        courseFileBackup.delete()

        // The cache file keeps the full list, because own courses are removed only from the
        // reported list.
        val notOwnCourses = removeOwnCourses(allCourses, outer.outer.ownCourses)
        groupAndSortByUserGroup(notOwnCourses)
        outer.outer.onProgress(Transfer(params, notOwnCourses))
      }
    }
  }
})
