/*
 * Serves as the per-clip body of a promise-based for-each that prepares upload data. Each call
 * takes the next index, renders the clip's page thumbnail into a temp file appended to
 * outputThumbnails, then stores the annotation asset's thumbnail in outputAnnotations at that
 * index if one exists. Last it reports progress and lets the loop continue.
 */
package tv.dratenix.loilonote.session

import android.graphics.Bitmap
import android.graphics.PointF
import java.io.File
import tv.dratenix.loilonote.model.LocalFileManager
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.model.clip.SupportedMediaTypes
import tv.dratenix.napis.AnnotationLayerUploadPackage
import tv.dratenix.napis.MutableAnnotationLayerUploadPackage
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ExecutionContext
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.BitmapContainer
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.SimpleProgress
import tv.dratenix.utils.TempFile

/**
 * Results go into the list and package the caller passed in, so callers read them from those
 * objects.
 */
internal class CreateUploadThumbnailOfClipsLambda(
    private val core: UserSessionCore,

    private val execContext: ExecutionContext,
    private val outputThumbnails: ArrayList<File>,
    private val outputAnnotations: MutableAnnotationLayerUploadPackage,
    private val onProgress: (SimpleProgress) -> Unit,
    private val clips: List<Clip>
) : (ForEachParams<Clip, Unit>) -> Deferred<ForEachOp> {
    override fun invoke(clipEntry: ForEachParams<Clip, Unit>): Deferred<ForEachOp> {
        // The counter lives in the loop parameters, so each call gets a distinct number; the third
        // invocation gets 2, which keys both the annotation slot and the progress report.
        val index = clipEntry.index.getAndIncrement()

        val future = clipEntry.value
            .promiseCreateDocumentPageThumbnail(core.context)
            .succeeded { p ->
                defer {
                    // use releases the rendered bitmap after writing, even if writing throws.
                    BitmapContainer(p.value).use { thumbContainer ->
                        val compressFormat = if (clipEntry.value.notHaveAlpha) {
                            Bitmap.CompressFormat.JPEG
                        } else {
                            Bitmap.CompressFormat.PNG
                        }

                        val previewFileType = if (clipEntry.value.notHaveAlpha) {
                            SupportedMediaTypes.IMAGE_JPEG
                        } else {
                            SupportedMediaTypes.IMAGE_PNG
                        }.extension

                        val ref = LocalFileManager.createTempFile(
                            core.context,
                            "thumb",
                            previewFileType
                        ).let {
                            // The temp file goes onto the execution context's scope as a TempFile,
                            // and the returned reference supplies the path used below.
                            execContext.scope.push(TempFile(it))
                        }

                        BitmapUtil.writeToFile(
                            thumbContainer.get(),
                            ref.file(),
                            compressFormat
                        )

                        outputThumbnails.add(ref.file())
                    }
                }
            }.succeeded { params ->
                val annotation = clipEntry.value.gadgets.annotation
                val assetTag = annotation?.asset

                if (annotation != null && assetTag != null) {
                    val clipSize = PointF(
                        clipEntry.value.contentWidth,
                        clipEntry.value.contentHeight
                    )

                    core.promiseGetAssetThumbnailFile(
                        assetTag,
                        0,
                        ThumbnailSize.MEDIUM,
                        clipSize
                    ) { }.succeeded {
                        defer {
                            // Stored at this clip's index rather than appended, with the
                            // annotation's own size alongside the fetched file.
                            outputAnnotations.set(
                                index,
                                AnnotationLayerUploadPackage.Item(
                                    annotation.size.x,
                                    annotation.size.y,
                                    it.value
                                )
                            )
                        }
                    }.get(params)
                } else {
                    // Clips lacking an annotation or asset still resolve, so the chain reaches the
                    // progress step.
                    deferSuccess(Unit)
                }
            }.succeeded {
                defer {
                    // The index is zero-based, so the first clip reports 0 of clips.size.
                    onProgress(SimpleProgress(index, clips.size))

                    ForEachOp.CONTINUE
                }
            }

        // The chain above is only built here; get runs it with this clip's entry.
        return future.get(clipEntry)
    }
}
