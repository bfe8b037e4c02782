/*
 * Loads the pages for a fullscreen screen-sharing command. It fetches the document's clips and the
 * author's user record through the user session and joins the two with promiseWhenAll. It then
 * tags each clip with its page index and that user, and returns them wrapped in DocumentClips.
 * Progress from the clip fetch is posted to the inherited progress value as it arrives. A missing
 * command or a missing session yields a failed promise.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.DocumentAttachment
import tv.dratenix.loilonote.model.DocumentPageTag
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.UserTag
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.DocumentClips
import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseFail
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.promiseWhenAll
import tv.dratenix.support.LoiLog

class FullScreenReceiverPageViewModel(application: Application) : SingleTaskViewModel<DocumentClips, Progress>(application) {
    fun load(command: ScreenSharingCommands.Fullscreen?) {
        submit {
            if (command != null) {
                val application = getApplication<DrateNixNoteApplication>()
                val userSession = application.userSession
                if (userSession != null) {
                    // Results come back in argument order: index 0 holds the clip list and index 1
                    // holds the user. The casts at the join rely on this order.
                    promiseWhenAll(
                        promiseWhen {
                            userSession.promiseGetDocumentClips(command.documentId) {
                                progress.postValue(it.data)
                            }.succeeded {
                                defer { it.value }
                            }.get(it)
                        },
                        promiseWhen {
                            // An author id of 0 skips the lookup and uses an empty UserTag.
                            if (command.authorId == 0L) {
                                defer { UserTag() }
                            } else {
                                // A failed user lookup is logged and mapped to a UserTag holding
                                // just the author id, so this branch does not reject.
                                userSession.promiseRetrieveUser(command.authorId).failed {
                                    defer {
                                        LoiLog.w("Failed to retrieve user.", it.exception)
                                        UserTag(command.authorId)
                                    }
                                }.succeeded {
                                    defer { it.value }
                                }.get(it)
                            }
                        }
                    ).succeeded {
                        defer {
                            val clips = it.value[0] as ArrayList<Clip>
                            val user = it.value[1] as UserTag

                            // Each clip's zero-based position becomes its page index, so the third
                            // clip is page 2. Every clip points at the LATEST attachment of the
                            // same document.
                            clips.forEachIndexed { index, clip ->
                                clip.documentPageTag = DocumentPageTag(
                                    command.documentId,
                                    index,
                                    user,
                                    DocumentAttachment.LATEST
                                )
                            }

                            DocumentClips(command.documentId, clips)
                        }
                    }
                } else {
                    promiseFail<DocumentClips>(SignedOutException())
                }
            } else {
                // A null command is reported as a failed promise rather than thrown.
                promiseFail<DocumentClips>(NullPointerException())
            }
        }
    }
}
