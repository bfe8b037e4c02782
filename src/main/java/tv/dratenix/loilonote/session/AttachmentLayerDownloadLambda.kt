/*
 * Downloads one page's attachment layer for a document into a temporary file, reporting HTTP
 * progress, and hands back that file once the response succeeds. The lambda takes a client and
 * token and registers the temp file on the promise scope. It then streams the response into that
 * file and chains the task, which yields the file.
 */
package tv.dratenix.loilonote.session

import java.io.File
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.napis.getAttachmentLayer
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.HttpProgress
import tv.dratenix.promise.http.ResponseFile
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.TempFile

internal class AttachmentLayerDownloadLambda(
	val session: UserSessionCore,
	val documentId: Long,
	val layerType: DocumentAttachmentLayerType,
	val pageIndex: Int,
	private val progressReporter: ProgressReporter<HttpProgress>,
	val cacheId: String
) : (SuccessParams<HttpClientAndToken>) -> Deferred<File> {
	override fun invoke(it: SuccessParams<HttpClientAndToken>): Deferred<File> {
		val token = it.value.token
		val serverId = token.server.id

		val tempFile = it.scope.push(
			TempFile(LocalFileManager.createTempFile(session.context))
		)

		// Each progress update is forwarded unchanged to the reporter given at construction.
		return it.value.client.getAttachmentLayer(token, documentId, layerType, pageIndex)
			.writeTo(tempFile.file())
			.progress(object : ProgressReporter<HttpProgress> {
				override fun report(progress: HttpProgress) {
					progressReporter.report(progress)
				}
			})
			.promise()
			.succeeded(AttachmentLayerDownloadTask(this, tempFile, serverId))
			.get(it)
	}
}

internal class AttachmentLayerDownloadTask(
	private val owner: AttachmentLayerDownloadLambda,
	private val tempFile: TempFile,
	private val serverId: Long
) : SuccessCallback<ResponseFile, File> {
	override fun run(params: SuccessParams<ResponseFile>): Deferred<File> = defer {
		// The !! throws if detach returns null instead of a file.
		tempFile.detach()!!
	}
}
