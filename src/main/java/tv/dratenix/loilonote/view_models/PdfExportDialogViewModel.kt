/*
 * Exports clips to a PDF at the given temporary file URI string, runs the export promise through
 * the inherited submit and posts its progress data.
 */
package tv.dratenix.loilonote.view_models

import android.app.Application
import java.io.File
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.PdfExporter
import tv.dratenix.loilonote.model.PortableClips
import tv.dratenix.promise.Progress
import tv.dratenix.promise.kotlin.promiseFail

class PdfExportDialogViewModel(application: Application) : SingleTaskViewModel<File, Progress>(application) {
    fun exportPdf(clips: PortableClips?, tmpPdfFileUriString: String?) {
        submit {
            when {
                // The checks run in order, so when both arguments are null only the clips message
                // is reported; a new PdfExporter is built for each call and needs no user session.
                clips == null -> promiseFail(IllegalArgumentException("Clips is null."))
                tmpPdfFileUriString == null -> promiseFail(IllegalArgumentException("Tmp pdf file is null."))
                else -> PdfExporter(getApplication<DrateNixNoteApplication>(), clips, tmpPdfFileUriString).promiseExport {
                    progress.postValue(it.data)
                }
            }
        }
    }
}
