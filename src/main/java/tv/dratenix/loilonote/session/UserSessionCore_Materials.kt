/*
 * Extension functions on UserSessionCore that manage the material box: they copy, move, delete and
 * rename documents and folders, create subfolders, list a folder's contents as model objects, and
 * save a note document as a new material. Each remote call runs inside promiseRunUserFunction,
 * which supplies the client and token, and its result flows on through the promise chain. Listing
 * a folder looks up each file's author with a further call before the contents object is built.
 * Saving runs three phases in order (asset upload, thumbnail creation, then zipping and upload),
 * feeds one ProgressComposer, and posts SaveToMaterialsEvent to the bus while running and once at
 * the end.
 */
package tv.dratenix.loilonote.session

import com.google.gson.JsonArray

import java.io.File
import java.util.ArrayList

import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxFolderContents
import tv.dratenix.loilonote.model.MaterialBoxRoot
import tv.dratenix.loilonote.model.NoteSerializer
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.UserNameFormatter
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.napis.addDocumentGroupSubfolderIn
import tv.dratenix.napis.deleteDocumentGroups
import tv.dratenix.napis.deleteDocuments
import tv.dratenix.napis.copyDocumentGroups
import tv.dratenix.napis.copyDocuments
import tv.dratenix.napis.getMaterialBoxContents
import tv.dratenix.napis.moveDocumentGroups
import tv.dratenix.napis.moveDocuments
import tv.dratenix.napis.renameDocument
import tv.dratenix.napis.renameDocumentGroup
import tv.dratenix.napis.uploadFileToMaterialBox
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.Promise
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.TempFile
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedDateTimeISO8601
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject
import tv.dratenix.series.NodeUtils

/**
 * The ids string is passed on unchanged. The response has no body, so only success or failure
 * matters, and exchange turns the result into Unit.
 */
fun UserSessionCore.promiseCopyFiles(fileIds: String, destinationToken: String): Promise<Unit> =
		promiseRunUserFunction {
			it.value.client.copyDocuments(it.value.token, destinationToken, fileIds)
					.noBody().promise().get(it)
		}.exchange(Unit)

fun UserSessionCore.promiseCopyFolders(folderIds: String, destinationToken: String): Promise<Unit> =
		promiseRunUserFunction {
			it.value.client.copyDocumentGroups(it.value.token, destinationToken, folderIds)
					.noBody().promise().get(it)
		}.exchange(Unit)

fun UserSessionCore.promiseMoveFiles(fileIds: String, destinationToken: String): Promise<Unit> =
		promiseRunUserFunction {
			it.value.client.moveDocuments(it.value.token, destinationToken, fileIds)
					.noBody().promise().get(it)
		}.exchange(Unit)

fun UserSessionCore.promiseMoveFolders(folderIds: String, destinationToken: String): Promise<Unit> =
		promiseRunUserFunction {
			it.value.client.moveDocumentGroups(it.value.token, destinationToken, folderIds)
					.noBody().promise().get(it)
		}.exchange(Unit)

fun UserSessionCore.promiseDeleteFiles(documentIds: String): Promise<Unit> =
		promiseRunUserFunction {
			it.value.client.deleteDocuments(it.value.token, documentIds)
					.noBody().promise().get(it)
		}.exchange(Unit)

fun UserSessionCore.promiseDeleteFolders(folderIds: String): Promise<Unit> =
		promiseRunUserFunction {
			it.value.client.deleteDocumentGroups(it.value.token, folderIds)
					.noBody().promise().get(it)
		}.exchange(Unit)

fun UserSessionCore.promiseRenameFile(fileName: String, fileToken: String): Promise<Unit> =
		promiseRunUserFunction {
			// fileToken is parsed with toLong before the call, so a non-numeric token throws
			// NumberFormatException. The folder rename below passes its token as a string instead.
			// In both renames the returned JSON body is discarded by exchange.
			it.value.client.renameDocument(it.value.token, fileToken.toLong(), fileName)
					.asJsonObject().promise().get(it)
		}.exchange(Unit)

fun UserSessionCore.promiseRenameFolder(folderName: String, folderToken: String): Promise<Unit> =
		promiseRunUserFunction {
			it.value.client.renameDocumentGroup(it.value.token, folderToken, folderName)
					.asJsonObject().promise().get(it)
		}.exchange(Unit)

fun UserSessionCore.promiseCreateNewFolder(folderName: String, folderToken: String): Promise<Long> =
		promiseRunUserFunction {
			it.value.client.addDocumentGroupSubfolderIn(it.value.token, folderToken, folderName)
					.asJsonObject().promise().get(it)
		}.succeeded {
			// The new folder's id is read from the "id" field of the response body and becomes the
			// promise's value.
			deferSuccess(it.value.body.getNamedLong("id"))
		}

fun UserSessionCore.promiseListMaterialBoxFolderContents(folder: MaterialBoxFolder): Promise<MaterialBoxFolderContents> =
		promiseRunUserFunction {
			it.value.client.getMaterialBoxContents(it.value.token, folder.token)
					.asJsonObject().promise().get(it)
		}.succeeded { params ->
			val body = params.value.body

			// Subfolders are built synchronously before the file loop starts, so the list is
			// complete when the final contents object is assembled.
			val subFolders = ArrayList<MaterialBoxFolder>()
			// turn sub-folders into objects
			for (entry in (body.getNamedArray("subfolders") ?: JsonArray())) {
				// Entries that are not JSON objects are skipped, and a missing name falls back to
				// "Untitled".
				val json = entry.safeAsJsonObject() ?: continue
				val id = json.getNamedLong("id")
				val name = json.getNamedString("name") ?: "Untitled"
				subFolders.add(MaterialBoxFolder.createSubFolder(folder, name, id))
			}

			// turn files into objects
			val files = ArrayList<MaterialBoxFile>()
			// The documents array is walked with files as the shared operand. Each step that finds
			// a JSON object appends one MaterialBoxFile to entry.operand, which is files, and then
			// continues. A missing array behaves like an empty one.
			promiseForEach(body.getNamedArray("documents") ?: JsonArray(), files) { entry ->
				val json = entry.value.safeAsJsonObject() ?: return@promiseForEach deferSuccess(ForEachOp.CONTINUE)

				val id = json.getNamedLong("id")
				val name = json.getNamedString("name") ?: "Untitled"
				// A missing extension becomes an empty string, while timestamp and thumbnailUrl
				// are passed on as read.
				val extension = json.getNamedString("extension") ?: ""
				val timestamp = json.getNamedDateTimeISO8601("timestamp")
				val thumbnailUrl = json.getNamedString("asset_proxy")
				val authorId = json.getNamedLong("author_id")

				// If the author lookup fails, the failure is logged and replaced with
				// UserTag(authorId). This keeps one unknown author from failing the whole listing.
				promiseRetrieveUser(authorId)
						.failed { failParams ->
							LoiLog.w("Failed to retrieve user($authorId)", failParams.exception)
							deferSuccess(UserTag(authorId))
						}.succeeded { userParams ->
							defer {
								entry.operand.add(MaterialBoxFile(name, id, extension, userParams.value, timestamp, thumbnailUrl))
								ForEachOp.CONTINUE
							}
						}.get(entry)
			}.succeeded { filesParams ->
				deferSuccess(
						MaterialBoxFolderContents(
								filesParams.value,
								subFolders
						)
				)
			}.get(params)
		}

/**
 * Builds the private folder locally with no network call. Its display name is the signed-in user's
 * formatted name wrapped in the private_folder_format string.
 */
fun UserSessionCore.getMaterialBoxPrivateFolder(): MaterialBoxFolder {
	val signedInUser = signedInUser
	val folderName =
			UserNameFormatter.formatName(signedInUser.user.signInId, signedInUser.user.firstName, signedInUser.user.lastName, signedInUser.user.lang)
	return MaterialBoxFolder.createPrivateFolder(context.getString(R.string.private_folder_format, folderName))
}

fun UserSessionCore.promiseListMaterialBoxHomeFolderContents(root: MaterialBoxRoot): Promise<MaterialBoxFolderContents> =
		promiseListMaterialBoxFolderContents(root.homeFolder)
				.succeeded { params ->
					val privateFolder = getMaterialBoxPrivateFolder()
					// The school folder exists only when the session has a school document group
					// id; otherwise it is null.
					val schoolFolder = signedInUser.schoolDocumentGroupId?.let { schoolDocumentGroupId ->
						MaterialBoxFolder.createSchoolFolder(context.getString(R.string.school_public_folder), schoolDocumentGroupId)
					}
					// The teacher folder needs both isTeacher and a teacher group id. A teacher
					// with no group id gets null.
					val teacherFolder =
							if (signedInUser.user.isTeacher)
								signedInUser.teacherDocumentGroupId?.let { teacherDocumentGroupId ->
									MaterialBoxFolder.createTeacherFolder(context.getString(R.string.teacher_public_folder), teacherDocumentGroupId)
								}
							else
								null
					// The home listing's result is combined with the root's class folders and the
					// three pseudo folders, and the two optional folders may be null.
					deferSuccess(
							MaterialBoxFolderContents(
									params.value,
									root.classFolders,
									privateFolder,
									schoolFolder,
									teacherFolder
							)
					)
				}

/**
 * The ticket's document is deserialized, and the top node of its first body is enumerated to the
 * end. The resulting clips list is shared by all three phases.
 */
fun UserSessionCore.promiseSaveToMaterials(ticket: SaveToMaterialsTicket): Promise<Unit> =
		promiseWhen { entry ->
			val clips =
					ticket.document.reader()
							.use { reader ->
								NodeUtils.getTop(NoteSerializer
										.deserializeDocumentBody(context, false, reader)
										.first())
										.enumerateUntilEnd()
										.toList()
							}

			// Three phases share one composer, and next(n) marks the start of phase n. A running
			// event is posted only when compose returns a non-null value.
			val composer = ProgressComposer(3)
			composer.next(1)
			promiseUploadAssetsInClips(clips) { progress ->
				composer.compose(progress)?.let {
					bus.post(SaveToMaterialsEvent(entry, PublishState.RUNNING, it))
				}
			}.succeeded { executionContext ->
				composer.next(2)

				// Both containers are sized to the clip count. The thumbnail step fills them, and
				// they are then handed to the upload call.
				val uploadClipThumbnails = ArrayList<File>(clips.size)
				val captionPackage = MutableAnnotationLayerUploadPackage(clips.size)
				promiseCreateUploadThumbnailOfClips(executionContext, clips,
						uploadClipThumbnails, captionPackage) { progress ->
					composer.compose(progress)?.let {
						bus.post(SaveToMaterialsEvent(executionContext, PublishState.RUNNING, it))
					}
				}.succeeded { executionContext1 ->
					composer.next(3)

					// The temp file is pushed onto the execution context's scope, so its lifetime
					// is tied to that scope, not to this block.
					val localFile =
							executionContext.scope.push(
									TempFile(LocalFileManager.createTempFile(context, "material", SupportedMediaTypes.LOILONOTE_FRAGMENT_EXTENSION)))

					NoteSerializer.zipDocument(context, ticket.author, clips, true, localFile.file())

					// Asset remote ids are listed only here, after the first phase has run
					// promiseUploadAssetsInClips on the same clips.
					val assetIds = listAssetRemoteIds(clips)
					promiseRunUserFunction { args ->
						args.value.client.uploadFileToMaterialBox(args.value.token, ticket.courseId, ticket.folderToken, ticket.materialName, clips.size, localFile.file(), assetIds, uploadClipThumbnails, captionPackage) { progress ->
							composer.compose(progress)?.let {
								bus.post(SaveToMaterialsEvent(args, PublishState.RUNNING, it))
							}
						}.asJsonObject().promise().get(args)
					}.succeeded {
						// The upload response is discarded, and the chain resolves with Unit.
						defer { }
					}.get(executionContext1)
				}.get(executionContext)
			}.get(entry)
		}.watch { params ->
			val result = params.asResult()
			// No final event is posted after cancellation. A failure posts FAILED with null
			// progress and the exception; otherwise SUCCEEDED is posted.
			if (!result.cancelToken.isCanceled) {
				val exception = result.exception
				if (exception != null) {
					bus.post(SaveToMaterialsEvent(params, PublishState.FAILED, null, exception))
				} else {
					bus.post(SaveToMaterialsEvent(params, PublishState.SUCCEEDED))
				}
			}
		}
