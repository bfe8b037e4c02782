/*
 * Downloads a document's file, moves it into the local document cache and records its extension
 * and size in the database. The lambda streams the HTTP response into a temp file chosen by server
 * and document and registered on the promise scope. On success, the task picks the extension from
 * the response headers and content type, moves the file, writes the record and returns the file.
 */
package tv.dratenix.loilonote.session

import java.io.File
import java.io.IOException
import tv.dratenix.loilonote.db2.Database
import tv.dratenix.loilonote.db2.createOrUpdateDocument
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.napis.downloadFile
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.http.HttpUtils
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class DocumentFileDownloadLambda(
	val session: UserSessionCore,
	val documentId: Long,
	private val progressReporter: ProgressReporter<HttpProgress>
) : (SuccessParams<HttpClientAndToken>) -> Deferred<File> {
	override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
		val token = it.value.token
		val serverId = token.server.id

		val tempFile = it.scope.push(
			TempFile(LocalFileManager.ensureDocumentTempFile(session.context, serverId, documentId))
		)

		// Progress events pass straight through to the caller's reporter.
		return it.value.client.downloadFile(token, documentId)
			.writeTo(tempFile.file())
			.progress(object : ProgressReporter<HttpProgress> {
				override fun report(progress: HttpProgress) {
					progressReporter.report(progress)
				}
			})
			.promise()
			.succeeded(DocumentFileDownloadTask(this, tempFile, serverId))
			.get(it)
	}
}

internal class DocumentFileDownloadTask(
	private val owner: DocumentFileDownloadLambda,
	private val tempFile: TempFile,
	private val serverId: Long
) : SuccessCallback<ResponseFile, File> {
	// Moves the downloaded file into the document cache and records it in the database.
	override fun run(params: SuccessParams<ResponseFile>): Deferred<File> = defer {
		val headers = params.value.headers
		val fileExtension = HttpUtils.getContentFileExtension(headers, params.value.contentType)
		// Size is measured from the temp file before the move, then stored in the database record.
		val length = tempFile.file().length()
		if (!tempFile.renameTo(
				LocalFileManager.getDocumentCacheFile(
					owner.session.context,
					serverId,
					owner.documentId,
					fileExtension
				)
			)
		) {
			throw IOException("Failed to move file.(${tempFile.file().path})")
		}

		// Reached only after a successful move, so a failed rename leaves the database untouched;
		// use closes the database handle even if the write throws.
		Database.open().use {
			it.createOrUpdateDocument(
				serverId,
				owner.documentId,
				fileExtension,
				length
			)
		}
		tempFile.detach()!!
	}
}
