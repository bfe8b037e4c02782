/*
 * Renders each clip of a PortableClips as one page of an Android PdfDocument and writes the
 * document to a file. promiseExport runs a promiseForEach over the clips: each clip's export layer
 * is drawn onto an offscreen CanvasHolder sized to an A4 pixel box, then redrawn onto a PDF page
 * scaled from image pixels to points. A ProgressComposer splits progress into two phases, page
 * rendering and then file writing. tmpFile is set only once writing begins.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.os.Build
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.Progress
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferCancel
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.rendering.layers.CanvasHolder
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.support.LoiLog
import tv.dratenix.utils.Math2D
import tv.dratenix.utils.ProgressComposer
import tv.dratenix.utils.ScaleTranslation
import tv.dratenix.utils.SimpleProgress

/**
 * tmpFileUriString is passed straight to File, so it is used as a file path.
 */
class PdfExporter(
    val context: Context,
    val clips: PortableClips,
    var tmpFileUriString: String
) {
    private val pdfPixelPerInch = 72
    /**
     * Pixel density of the offscreen render; the A4 sizes below are chosen for this density.
     */
    private val imagePixelPerInch = if(Build.VERSION.SDK_INT < 23) 96 else 150

    // A4 page size in image pixels at imagePixelPerInch
    private val longSidePixel   = if(Build.VERSION.SDK_INT < 23) 1123 else 1754
    /**
     * From API 23 on, scale is 72/150 = 0.48, so a full 1240 x 1754 render gives a 595 x 842 point
     * page.
     */
    private val shortSidePixel  = if(Build.VERSION.SDK_INT < 23) 794 else 1240

    // Converts image pixels to PDF points
    private val scale = pdfPixelPerInch / imagePixelPerInch.toFloat()

    private var _tmpFile: File? = null
    /**
     * Reading this before an export reaches the write step throws, because the getter unwraps the
     * null backing field with !!.
     */
    var tmpFile: File
        get() = _tmpFile!!
        private  set(value) { _tmpFile = value }

    fun promiseExport(onProgress: (Transfer<Progress>) -> Unit): Promise<File> {
        LoiLog.d("Start export PDF.")
        return promiseWhen { params ->
            val pdf = PdfDocument()

            // Closing the document is pushed onto the promise scope rather than done here, since
            // pages are added and written in later steps of the chain.
            params.scope.push {
                LoiLog.d("PdfDocument closing.")
                pdf.close()
            }

            // Counts the clips handled so far; it is used both as the page number and as the
            // progress numerator.
            var index = 0
            val composer = ProgressComposer(2)
            // Phase 1 of 2 covers page rendering.
            composer.next(1)

            val maxProgress = clips.clips.size

            promiseForEach(clips.clips) { param ->
                param.value.promiseGetExportLayer(context).succeeded {
                    defer {
                        index += 1
                        val layer = it.value as Layer

                        // Fits the clip's content size into the short-by-long A4 pixel box, so
                        // each page stays portrait-sized.
                        val sizeF = Math2D.fitWithinSize(
                            shortSidePixel.toFloat(),
                            longSidePixel.toFloat(),
                            param.value.contentWidth,
                            param.value.contentHeight
                        );

                        // The holder is released by use once each clip is drawn.
                        CanvasHolder(Math.round(sizeF.x), Math.round(sizeF.y), null).use { holder ->

                            layer.reset(0, holder)

                            try {
                                try {
                                    layer.nextFrame(0, holder, false)

                                    // A page is added only when prepareFrame returns true.
                                    // Otherwise the clip yields no page, but index has still
                                    // advanced.
                                    if (layer.prepareFrame(
                                            0,
                                            holder,
                                            ScaleTranslation.IDENTITY
                                        )
                                    ) {
                                        val page = pdf.startPage(
                                            PdfDocument.PageInfo.Builder(
                                                Math.round(scale * holder.width),
                                                Math.round(scale * holder.height),
                                                index
                                            ).create()
                                        )

                                        page.canvas.save()
                                        // Lets the layer draw in image pixels while the output
                                        // lands in PDF points.
                                        page.canvas.scale(scale, scale)
                                        // Points the holder at the page canvas for drawFrame. It
                                        // is set back to null before the canvas is restored.
                                        holder.canvas = page.canvas

                                        layer.drawFrame(0, holder, ScaleTranslation.IDENTITY)

                                        holder.canvas = null
                                        page.canvas.restore()

                                        pdf.finishPage(page)
                                    }

                                } finally {
                                    // endFrame and then invalidate run even when drawing throws.
                                    layer.endFrame()
                                }
                            } finally {
                                layer.invalidate()
                            }

                        }

                        // For example, after 3 of 10 clips this reports 3/10 within phase 1. A
                        // null result means nothing is reported.
                        val p = composer.compose(
                            SimpleProgress(index, maxProgress)
                        );
                        if (p != null) {
                            onProgress(Transfer(
                                it,
                                p
                            ));
                        }

                        ForEachOp.CONTINUE
                    }
                }.get(param)
            }.then {
                // When the loop is both canceled and failed, cancellation wins. A failure is
                // reported only when no cancel was requested.
                if (it.asResult().cancelToken.isCanceled || it.asResult().exception != null) {
                    if(it.asResult().cancelToken.isCanceled.not() && it.asResult().exception != null) {
                        LoiLog.d("Failed to export PDF")
                        return@then deferFail<File>(Exception(it.asResult().exception))
                    }

                    LoiLog.d("Canceled to export PDF.")

                    return@then deferCancel()
                }

                it.asResult().value
                // Phase 2 starts at 0/1000 before writing, so the reported progress moves on once
                // rendering is done.
                composer.next(2)
                val progress = composer.compose(SimpleProgress(0, 1000))

                if (progress != null) {
                    onProgress(Transfer(
                        it,
                        progress
                    ));
                }

                try {
                    tmpFile = File(tmpFileUriString);

                    val fos = FileOutputStream(tmpFile)
                    // use closes the stream even if writeTo throws.
                    fos.use { stream -> pdf.writeTo(stream) }

                    val writtenProgress = composer.compose(SimpleProgress.FINISH)

                    if (writtenProgress != null) {
                        onProgress(Transfer(
                            it,
                            writtenProgress
                        ));
                    }

                    LoiLog.d("Succeeded to export PDF.")
                    return@then deferSuccess(tmpFile)
                } catch (e: FileNotFoundException) {
                    LoiLog.d("Failed to export PDF by FileNotFoundException")
                    return@then deferFail<File>(FileNotFoundException())
                } catch (e: IOException) {
                    LoiLog.d("Failed to export PDF by IOException")
                    return@then deferFail<File>(IOException())
                }
            }.get(params)
        }
    }

}
