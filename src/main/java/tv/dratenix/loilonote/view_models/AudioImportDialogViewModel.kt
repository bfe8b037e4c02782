/*
 * Imports the audio at a given Uri as an AudioClip by handing it to the signed-in user session
 * inside one submitted task.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import android.net.Uri
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.promise.kotlin.promiseFail

class AudioImportDialogViewModel(application: Application)
    : SingleTaskViewModel<AudioClip, Unit>(application)
{
    fun importAudioClipFrom(uri: Uri?)
    {
        submit {
            // A null Uri fails the task with IllegalArgumentException; no clip is created.
            if (uri == null) {
                promiseFail(IllegalArgumentException())
            } else {
                val session = getApplication<DrateNixNoteApplication>().userSession
                // With no session, the task fails with SignedOutException.
                if (session != null) {
                    session.promiseCreateAudioClip(uri)
                } else promiseFail(SignedOutException())
            }
        }
    }
}
