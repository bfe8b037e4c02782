/*
 * Turns picture files, bitmaps and ink data into saved images and thumbnails. Full pictures are
 * rotated per EXIF and scaled to fit 1280 by 960, or copied unchanged when that is not needed and
 * the format already matches. Thumbnails are sized from a fixed pixel area chosen by
 * ThumbnailSize. Intermediate bitmaps live in BitmapContainer blocks, and detach() takes out the
 * bitmap that is returned or that belongs to the caller.
 */
package tv.dratenix.loilonote.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import android.media.ExifInterface
import java.io.File
import java.io.IOException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.rendering.imaging.BitmapRenderer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.InstantInkLayer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.BitmapContainer
import tv.dratenix.utils.BitmapInfo
import tv.dratenix.utils.BitmapUtil
import tv.dratenix.utils.FileUtils
import tv.dratenix.utils.Math2D

object AssetUtils {
    private const val MAX_IMAGE_WIDTH = 1280
    private const val MAX_IMAGE_HEIGHT = 960
    private const val THUMBNAIL_WIDTH_SMALL = 100
    private const val THUMBNAIL_HEIGHT_SMALL = 75
    private const val THUMBNAIL_WIDTH_MEDIUM = 640
    private const val THUMBNAIL_HEIGHT_MEDIUM = 480

    @Throws(IOException::class)
    private fun safeDecodeFileDescriptor(input: File, inputInfo: BitmapInfo): Bitmap {
        return BitmapUtil.safeDecodeFile(input, inputInfo, 2560, 2560)
    }

    @Throws(IOException::class)
    fun savePictureAssetFile(context: Context, input: File, inputInfo: BitmapInfo, output: File, outputFormat: Bitmap.CompressFormat): Bitmap {
        val exifInterface = ExifInterface(input.absolutePath)
        // Re-encoding is forced when EXIF asks for rotation or the image exceeds 1280 by 960, even
        // if the format already matches.
        if (BitmapUtil.isRotateRequired(exifInterface)
                || BitmapUtil.isShrinkRequired(MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, inputInfo.width, inputInfo.height)) {
            BitmapContainer(safeDecodeFileDescriptor(input, inputInfo)).use { container ->
                BitmapContainer(BitmapUtil.correctOrientationAndScaleFit(container.get(), exifInterface, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT)).use { scaledBitmapContainer ->
                    if (container.get() === scaledBitmapContainer.get()) {
                        container.detach()
                    }
                    BitmapUtil.writeToFile(scaledBitmapContainer.get(), output, outputFormat)
                    return scaledBitmapContainer.detach()
                }
            }
        } else if (BitmapUtil.matchMimeTypeAndCompressFormat(inputInfo.mimeType, outputFormat)) {
            // The format already matches and no resizing is needed, so the bytes are copied
            // unchanged and the copy is decoded for the return value.
            FileUtils.copy(input, output)
            return BitmapUtil.safeDecodeFile(context, output, inputInfo)
        } else {
            BitmapContainer(BitmapUtil.safeDecodeFile(context, input, inputInfo)).use { container ->
                BitmapUtil.writeToFile(container.get(), output, outputFormat)
                return container.detach()
            }
        }
    }

    @Throws(IOException::class)
    fun savePictureAssetFile(inputBitmap: Bitmap, output: File, outputFormat: Bitmap.CompressFormat) {
        if (BitmapUtil.isShrinkRequired(MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, inputBitmap.width, inputBitmap.height)) {
            BitmapContainer(BitmapUtil.scaleFitToSize(inputBitmap, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT)).use { container ->
                val bitmap = container.get()
                // If scaling returned the input itself, detaching keeps the container from acting
                // on the caller's bitmap.
                if (bitmap === inputBitmap) {
                    container.detach()
                }
                BitmapUtil.writeToFile(bitmap, output, outputFormat)
            }
        } else {
            BitmapUtil.writeToFile(inputBitmap, output, outputFormat)
        }
    }

    /**
     * MEDIUM gives 640 * 480 = 307200 pixels, and every other ThumbnailSize gives 100 * 75 = 7500.
     */
    private fun getThumbnailArea(size: ThumbnailSize): Int =
            if (size == ThumbnailSize.MEDIUM) THUMBNAIL_WIDTH_MEDIUM * THUMBNAIL_HEIGHT_MEDIUM else THUMBNAIL_WIDTH_SMALL * THUMBNAIL_HEIGHT_SMALL

    /**
     * saveDrawnThumbnailFile and createDrawnThumbnail repeat these same sizing steps, so their
     * renders match this result.
     */
    fun getThumbnailBitmapSize(contentWidth: Float, contentHeight: Float, size: ThumbnailSize): Point {
        val thumbnailArea = getThumbnailArea(size)
        val expectedThumbnailSize = Math2D.fitWithinArea(thumbnailArea.toFloat(), contentWidth, contentHeight)
        return Math2D.roundPoint(expectedThumbnailSize)
    }

    @Throws(IOException::class)
    fun saveThumbnailFile(original: Bitmap, output: File, outputFormat: Bitmap.CompressFormat, size: ThumbnailSize) {
        val thumbnailArea = getThumbnailArea(size)
        BitmapContainer(BitmapUtil.scaleFitToArea(original, thumbnailArea)).use { container ->
            val bitmap = container.get()
            if (bitmap === original) {
                container.detach()
            }
            BitmapUtil.writeToFile(bitmap, output, outputFormat)
        }
    }

    @Throws(IOException::class)
    fun saveDrawnThumbnailFile(dataSet: InkObjectDataSet, output: File, size: ThumbnailSize, contentSize: PointF?) {
        LayerComposer<CanvasProxy>().use { composer ->
            val thumbnailArea = getThumbnailArea(size)
            val s = contentSize ?: PointF(dataSet.width, dataSet.height)
            val expectedThumbnailSize = Math2D.fitWithinArea(thumbnailArea.toFloat(), s.x, s.y)
            val expectedThumbnailInitialSize = Math2D.roundPoint(expectedThumbnailSize)
            composer.appendLayer(InstantInkLayer(s.x, s.y, dataSet))
            val rendered = BitmapRenderer.render(expectedThumbnailInitialSize.x, expectedThumbnailInitialSize.y, composer.unsafeGetLayer())
            BitmapContainer(rendered).use { container ->
                BitmapUtil.writeToFile(container.get(), output, Bitmap.CompressFormat.PNG)
            }
        }
    }

    /**
     * Sizes and renders the same way as saveDrawnThumbnailFile, but returns the rendered bitmap
     * from the composer block instead of writing it.
     */
    fun createDrawnThumbnail(dataSet: InkObjectDataSet, size: ThumbnailSize, contentSize: PointF?): Bitmap {
        return LayerComposer<CanvasProxy>().use { composer ->
            val thumbnailArea = getThumbnailArea(size)
            val s = contentSize ?: PointF(dataSet.width, dataSet.height)
            val expectedThumbnailSize = Math2D.fitWithinArea(thumbnailArea.toFloat(), s.x, s.y)
            val expectedThumbnailInitialSize = Math2D.roundPoint(expectedThumbnailSize)
            composer.appendLayer(InstantInkLayer(s.x, s.y, dataSet))
            BitmapRenderer.render(expectedThumbnailInitialSize.x, expectedThumbnailInitialSize.y, composer.unsafeGetLayer())
        }
    }
}
