/*
 * Fetches every course in the school with the session's client and token and writes the response
 * into a temp file registered with the call's scope. It then hands that file, the cached text and
 * the cache file to NotOwnCoursesSuccessCallback.
 */
package tv.dratenix.loilonote.session

import java.io.File
import kotlin.jvm.internal.Ref
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.napis.getAllCoursesInSchool
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessParams
import tv.dratenix.utils.TempFile

internal class NotOwnCoursesFetch(internal val outer: NotOwnCoursesLoad, internal val cacheText: Ref.ObjectRef<String?>, internal val courseFile: File): (SuccessParams<HttpClientAndToken>) -> Deferred<Unit> {

	override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<Unit> {
		// The temp file is named with "school_course" and created in the session context's temp
		// area.
		val file = it.scope.push(TempFile(LocalFileManager.createTempFile(this@NotOwnCoursesFetch.outer.core.context, "school_course")))
		return it.value.client.getAllCoursesInSchool(it.value.token)
				.writeTo(file.file())
				.promise()
				.succeeded(NotOwnCoursesSuccessCallback(this,  file))
				.get(it)
	}
}
