/*
 * Decodes image files into ARGB_8888 bitmaps, reads EXIF orientation, applies orientation and
 * scaling through a Matrix, fits bitmaps into size or area limits, and maps between MIME types,
 * compress formats and extensions before writing bitmaps to files. Decoding runs from a file
 * through its descriptor: a bounds-only pass gives the width, height and MIME type,
 * calculateInSampleSize picks a power-of-two reduction, and getBitmap decodes and converts to
 * ARGB_8888. Orientation is read separately from the file path and applied later by
 * correctOrientationAndScale, correctOrientationAndScaleFit or keepInSize. Every method is static,
 * and JPEG_DEFAULT_QUALITY is the only shared state.
 */
package tv.dratenix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.dratenix.support.LoiLog;

public class BitmapUtil {

    /**
     * Quality passed to every compress call in writeToFile, whatever the format.
     */
    private static int JPEG_DEFAULT_QUALITY = 85;

    /**
     * Long side of the display, capped at 3840; for a 1080x2340 display this gives 2340.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    private static int getDefaultLoadableWidth(@NonNull final Context context) {
        return Math.min(3840, Math.max(
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels));
    }

    /**
     * Short side of the display, capped at 2160; for a 1080x2340 display this gives 1080, so the
     * pair is orientation-free.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    private static int getDefaultLoadableHeight(@NonNull final Context context) {
        return Math.min(2160, Math.min(
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels));
    }

    private BitmapUtil() {
    }

    /**
     * Compares targetWidth with the longer limit and targetHeight with the shorter one; for
     * example target 1000x500 against limits 1920x1080 gives true because 1000 < 1920.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
    public static boolean isShrinkRequired(final int targetWidth, final int targetHeight,
                                           final int maxWidth, final int maxHeight) {
        final int maxSize = Math.max(maxWidth, maxHeight);
        final int minSize = Math.min(maxWidth, maxHeight);
        return targetWidth < maxSize || targetHeight < minSize;
    }

    public static int getExifOrientation(@NonNull final ExifInterface exif) {
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    }

    /**
     * Only .jpg, .jpeg, .jpe and .webp files are opened; any other extension returns
     * ORIENTATION_UNDEFINED without reading the file, and the ExifInterface constructor may throw
     * IOException.
     */
    public static int getExifOrientation(@NonNull final String filePath) throws IOException {
        final String ext = FilePathUtils.getExtension(filePath).toLowerCase();

        if (!ext.equals(".jpg") && !ext.equals(".jpeg") && !ext.equals(".jpe") && !ext.equals(".webp")) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }

        //noinspection ConstantConditions
        return getExifOrientation(new ExifInterface(filePath));
    }

    /**
     * Flip values count as needing a rotate too; only NORMAL and UNDEFINED return false.
     */
    @SuppressWarnings("unused")
    public static boolean isRotateRequired(@NonNull final ExifInterface exif) {
        final int orientation = getExifOrientation(exif);

        return orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED;
    }

    /**
     * Compares long side with long side and short side with short side, so a portrait request
     * matches a landscape image. The factor keeps doubling while both halved sides still reach the
     * request; for example 4000x3000 against 1920x1080 gives 2, because at 4 the short side would
     * be 750 < 1080.
     */
    public static int calculateInSampleSize(
            final int width, final int height, final int reqWidth, final int reqHeight) {
        final int maxSize = Math.max(width, height);
        final int minSize = Math.min(width, height);
        final int reqMax = Math.max(reqWidth, reqHeight);
        final int reqMin = Math.min(reqWidth, reqHeight);

        int inSampleSize = 1; // 2の累乗でなければならない
        // If the image already fits the request, the factor stays 1 and no downsampling happens.
        if (maxSize > reqMax || minSize > reqMin) {
            while (minSize / (inSampleSize * 2) >= reqMin && maxSize / (inSampleSize * 2) >= reqMax) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The bounds-only decode allocates no pixels; outMimeType stays null when the format can't be
     * decoded, and that case throws IllegalArgumentException.
     */
    public static BitmapInfo queryBitmapInfo(@NonNull final FileDescriptor fileDescriptor) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        //noinspection ConstantConditions
        if (options.outMimeType == null) {
            throw new IllegalArgumentException("Unsupported format.");
        }

        return new BitmapInfo(options.outWidth, options.outHeight, options.outMimeType);
    }

    /**
     * The stream, and with it the descriptor, is closed as soon as the bounds are read.
     */
    public static BitmapInfo queryBitmapInfo(@NonNull final File imageFile) throws IOException {
        try (final FileInputStream inputStream = new FileInputStream(imageFile)) {
            return queryBitmapInfo(inputStream.getFD());
        }
    }

    /**
     * Uses the caller's BitmapInfo and skips the bounds pass; on OutOfMemoryError it logs, asks
     * for a GC and retries once with the same sample size, then wraps a second failure in
     * OutOfMemoryException.
     */
    @SuppressWarnings("unused")
    private static Bitmap safeDecodeFileDescriptor(
            @NonNull final FileDescriptor fileDescriptor, @NonNull final BitmapInfo info,
            final int reqWidth, final int reqHeight) throws IOException {
        // The sample size is computed once and reused for the retry.
        final int inSampleSize = calculateInSampleSize(
                info.getWidth(), info.getHeight(),
                reqWidth, reqHeight);

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            return getBitmap(fileDescriptor, options);
        } catch (final OutOfMemoryError e) {
            LoiLog.w("OutOfMemoryError occurred. Retry with gc.", e);
            System.gc();

            try {
                // A new Options object is used, so nothing from the failed attempt carries over
                // into the retry.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                return getBitmap(fileDescriptor, options);
            } catch (final OutOfMemoryError e2) {
                throw new OutOfMemoryException(e2);
            }
        }
    }

    /**
     * Same retry path as the overload above, but it first reads the bounds from the same
     * descriptor to choose the sample size.
     */
    private static Bitmap safeDecodeFileDescriptor(
            @NonNull final FileDescriptor fileDescriptor,
            final int reqWidth, final int reqHeight) throws IOException {
        final BitmapInfo info = queryBitmapInfo(fileDescriptor);
        final int inSampleSize = calculateInSampleSize(
                info.getWidth(), info.getHeight(),
                reqWidth, reqHeight);

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            return getBitmap(fileDescriptor, options);
        } catch (final OutOfMemoryError e) {
            LoiLog.w("OutOfMemoryError occurred. Retry with gc.", e);
            System.gc();

            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                return getBitmap(fileDescriptor, options);
            } catch (final OutOfMemoryError e2) {
                throw new OutOfMemoryException(e2);
            }
        }
    }

    /**
     * A null decode result becomes IOException. A bitmap already in ARGB_8888 is detached and
     * returned; any other config is copied into a new ARGB_8888 bitmap. The container is closed on
     * exit from either branch.
     */
    private static Bitmap getBitmap(final FileDescriptor fileDescriptor, final BitmapFactory.Options options)
            throws IOException {
        final Bitmap temp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        if (temp == null) {
            throw new IOException();
        }

        try (final BitmapContainer decodedBitmap = new BitmapContainer(temp)) {
            if (decodedBitmap.get().getConfig() == Bitmap.Config.ARGB_8888) {
                return decodedBitmap.detach();
            } else {
                return converAsARGB8888(temp);
            }
        }
    }

    /**
     * Draws the source at the origin with a default Paint into a new bitmap of the same size; the
     * source is left as it is and the caller holds both.
     */
    private static Bitmap converAsARGB8888(Bitmap srcBitmap) {
        final Bitmap bitmap = Bitmap.createBitmap(
                srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas conversionCanvas = new Canvas(bitmap);
        conversionCanvas.drawBitmap(srcBitmap, 0, 0, new Paint());
        return bitmap;
    }

    /**
     * The BitmapInfo must describe this same file, because its width and height alone choose the
     * sample size.
     */
    public static Bitmap safeDecodeFile(
            @NonNull final File imageFile, @NonNull final BitmapInfo info,
            final int reqWidth, final int reqHeight) throws IOException {
        try (final FileInputStream inputStream = new FileInputStream(imageFile)) {
            return safeDecodeFileDescriptor(inputStream.getFD(), info, reqWidth, reqHeight);
        }
    }

    /**
     * Requests the display-derived limits, so on a 1080x2340 display the request is 2340x1080.
     */
    public static Bitmap safeDecodeFile(
            @NonNull final Context context, @NonNull final File imageFile, @NonNull final BitmapInfo info)
            throws IOException {
        return safeDecodeFile(imageFile, info, getDefaultLoadableWidth(context), getDefaultLoadableHeight(context));
    }

    private static Bitmap safeDecodeFile(
            @NonNull final File imageFile, final int reqWidth, final int reqHeight) throws IOException {
        try (final FileInputStream inputStream = new FileInputStream(imageFile)) {
            return safeDecodeFileDescriptor(inputStream.getFD(), reqWidth, reqHeight);
        }
    }

    public static Bitmap safeDecodeFile(@NonNull final Context context, @NonNull final File imageFile)
            throws IOException {
        return safeDecodeFile(imageFile, getDefaultLoadableWidth(context), getDefaultLoadableHeight(context));
    }

    /**
     * The bitmap is returned as decoded and is not rotated; the orientation is read from the path
     * afterwards and is UNDEFINED for extensions other than the JPEG and WebP ones.
     */
    public static BitmapAndOrientation safeDecodeFileAndGetOrientation(
            @NonNull final Context context, @NonNull final File imageFile)
            throws IOException {
        final Bitmap bitmap = safeDecodeFile(imageFile, getDefaultLoadableWidth(context), getDefaultLoadableHeight(context));
        final int orientation = getExifOrientation(imageFile.getAbsolutePath());
        return new BitmapAndOrientation(bitmap, orientation);
    }

    /**
     * The fitted size is rounded and each side is clamped to at least 1 pixel, because
     * createScaledBitmap rejects zero dimensions.
     */
    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public static Bitmap scaleFitToSize(@NonNull final Bitmap bitmap, final int widthLimit, final int heightLimit) {
        final PointF result = Math2D.fitWithinSize(widthLimit, heightLimit, bitmap.getWidth(), bitmap.getHeight());
        final Point size = Math2D.roundPoint(result);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, size.x), Math.max(1, size.y), true);
    }

    /**
     * Returns the same instance when both sides are within the limit; otherwise it fits into a
     * square one pixel smaller, so a 4000x3000 bitmap with limit 2048 is fitted within 2047x2047.
     */
    @SuppressWarnings("unused")
    public static Bitmap keepInSize(@NonNull final Bitmap bitmap, final int sizeLimit) {
        if (bitmap.getWidth() <= sizeLimit && bitmap.getHeight() <= sizeLimit) {
            return bitmap;
        }

        return scaleFitToSize(bitmap, sizeLimit - 1, sizeLimit - 1);
    }

    /**
     * The size check uses the raw bitmap sides, and orientation does not change whether they fit.
     */
    @SuppressWarnings("unused")
    public static BitmapAndOrientation keepInSize(@NonNull final BitmapAndOrientation src, final int sizeLimit) {
        final Bitmap bitmap = src.getBitmap();
        if (bitmap.getWidth() <= sizeLimit && bitmap.getHeight() <= sizeLimit) {
            return src;
        }

        // The fit uses the size after orientation correction; only the width of the fit is passed
        // on, as the target width of the corrected image.
        final float limit = sizeLimit - 1;
        final int orientation = src.getExifOrientation();
        final PointF scaledSize = Math2D.fitWithinSize(limit, limit,
                getWidth(bitmap.getWidth(), bitmap.getHeight(), orientation),
                getHeight(bitmap.getWidth(), bitmap.getHeight(), orientation));
        // The new wrapper is built from the corrected bitmap alone, without the source orientation
        // value.
        final Bitmap result = correctOrientationAndScale(bitmap, src.getExifOrientation(), scaledSize.x);
        return new BitmapAndOrientation(result);
    }

    /**
     * Clamps each rounded side to at least 1 pixel, as scaleFitToSize does.
     */
    public static Bitmap scaleFitToArea(@NonNull final Bitmap bitmap, final int areaLimit) {
        final PointF result = Math2D.fitWithinArea(areaLimit, bitmap.getWidth(), bitmap.getHeight());
        final Point size = Math2D.roundPoint(result);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, size.x), Math.max(1, size.y), true);
    }

    /**
     * scaledWidth is the output width after correction, so the orientations that swap axes divide
     * it by the source height. For example a 4000x3000 source with ROTATE_90 and scaledWidth 1500
     * gives 0.5 and a 1500x2000 result. createBitmap sizes the output to the bounds of the
     * transformed source rectangle, with filtering on.
     */
    public static Bitmap correctOrientationAndScale(
            @NonNull final Bitmap src, final int exifOrientation, final float scaledWidth) {
        final Matrix matrix = new Matrix();

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                final float sx2 = scaledWidth / src.getWidth();
                // A negative x scale mirrors the image, and the translate moves the mirrored image
                // back into positive x.
                matrix.postScale(-sx2, sx2);
                matrix.postTranslate(sx2 * src.getWidth(), 0.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                final float sx3 = scaledWidth / src.getWidth();
                matrix.postRotate(180.0f, (float) src.getWidth() * 0.5f, (float) src.getHeight() * 0.5f);
                matrix.postScale(sx3, sx3);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                final float sx4 = scaledWidth / src.getWidth();
                matrix.postScale(sx4, -sx4);
                matrix.postTranslate(0.0f, sx4 * src.getHeight());
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                final float sx5 = scaledWidth / src.getHeight();
                // Rotation by -90 about the origin followed by a negative y scale combines a
                // quarter turn with a mirror.
                matrix.postRotate(-90.0f, 0.0f, 0.0f);
                matrix.postScale(sx5, -sx5);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                final float sx6 = scaledWidth / src.getHeight();
                matrix.postRotate(90.0f, (float) src.getWidth() * 0.5f, (float) src.getHeight() * 0.5f);
                matrix.postScale(sx6, sx6);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                final float sx7 = scaledWidth / src.getHeight();
                matrix.postRotate(90.0f, 0.0f, 0.0f);
                matrix.postScale(sx7, -sx7);
                matrix.postTranslate(sx7 * src.getHeight(), sx7 * src.getWidth());
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                final float sx8 = scaledWidth / src.getHeight();
                matrix.postRotate(270.0f, (float) src.getWidth() * 0.5f, (float) src.getHeight() * 0.5f);
                matrix.postScale(sx8, sx8);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                final float sx9 = scaledWidth / src.getWidth();
                // The matrix is still the identity here, so preScale and postScale give the same
                // uniform scale.
                matrix.preScale(sx9, sx9);
                break;
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Fits the size as it will be after correction, then passes only the fitted width, since the
     * scale in correctOrientationAndScale is uniform.
     */
    public static Bitmap correctOrientationAndScaleFit(
            @NonNull final Bitmap src, final int exifOrientation, final int widthLimit, final int heightLimit) {
        final PointF scaledSize = Math2D.fitWithinSize(widthLimit, heightLimit,
                getWidth(src.getWidth(), src.getHeight(), exifOrientation),
                getHeight(src.getWidth(), src.getHeight(), exifOrientation));
        return correctOrientationAndScale(src, exifOrientation, scaledSize.x);
    }

    @SuppressWarnings("unused")
    public static Bitmap correctOrientationAndScaleFit(
            @NonNull final Bitmap src, @NonNull final ExifInterface exif, final int widthLimit, final int heightLimit) {
        return correctOrientationAndScaleFit(src, getExifOrientation(exif), widthLimit, heightLimit);
    }

    /**
     * The leading character is removed as the dot, so ".jpg" is looked up as "jpg"; null, empty or
     * dot-only input returns false, as does an extension with no known MIME type. JPEG, BMP and
     * GIF count as having no alpha.
     */
    public static boolean hasNoAlpha(@Nullable final String extWithDot) {
        if (extWithDot == null || extWithDot.length() <= 1) {
            return false;
        }

        final String ext = extWithDot.substring(1);
        @SuppressWarnings("ConstantConditions") final String mimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        return mimeType != null && (
                mimeType.equalsIgnoreCase("image/jpeg") ||
                        mimeType.equalsIgnoreCase("image/bmp") ||
                        mimeType.equalsIgnoreCase("image/gif"));
    }

    /**
     * Any compress format other than JPEG, PNG or WEBP throws IllegalArgumentException instead of
     * returning false.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
    public static boolean matchMimeTypeAndCompressFormat(
            @NonNull final String mime, @NonNull final Bitmap.CompressFormat format) {
        switch (format) {
            case JPEG:
                return mime.equalsIgnoreCase("image/jpeg");
            case PNG:
                return mime.equalsIgnoreCase("image/png");
            case WEBP:
                return mime.equalsIgnoreCase("image/webp");
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Uses the same JPEG, BMP and GIF set as hasNoAlpha; every other type, including image/webp,
     * maps to PNG.
     */
    public static Bitmap.CompressFormat getCompressFormatFromMimeType(@NonNull final String mime) {
        if (mime.equalsIgnoreCase("image/jpeg") || mime.equalsIgnoreCase("image/bmp") || mime.equalsIgnoreCase("image/gif")) {
            return Bitmap.CompressFormat.JPEG;
        } else {
            return Bitmap.CompressFormat.PNG;
        }
    }

    @SuppressWarnings("unused")
    public static String getExtension(@NonNull final Bitmap.CompressFormat format) {
        switch (format) {
            case JPEG:
                return ".jpg";
            case PNG:
                return ".png";
            case WEBP:
                return ".webp";
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * FileOutputStream truncates an existing file. The buffered stream is flushed before the
     * nested try blocks close both streams, inner first.
     */
    public static void writeToFile(
            @NonNull final Bitmap src, @NonNull final File file, @NonNull final Bitmap.CompressFormat format
    ) throws IOException {
        try (final FileOutputStream outStream = new FileOutputStream(file)) {
            try (final BufferedOutputStream outputStream = new BufferedOutputStream(outStream)) {
                src.compress(format, JPEG_DEFAULT_QUALITY, outputStream);
                outputStream.flush();
            }
        }
    }

    /* Bitmapの向きを修正した後の画像サイズを取得する */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static int getHeight(int width, int height, int exifOrientation) {
        // The four orientations that turn by a quarter swap the sides; for a 4000x3000 bitmap with
        // ROTATE_90 the result is 4000. Unknown values keep the height.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return height;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return height;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return width;
            default:
                return height;
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static int getRotationDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return 0;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            default:
                return 0;
        }
    }

    /* Bitmapの向きを修正した後の画像サイズを取得する */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static int getWidth(int width, int height, int exifOrientation) {
        // Mirrors getHeight: the width becomes the source height for TRANSPOSE, ROTATE_90,
        // TRANSVERSE and ROTATE_270, so for a 4000x3000 bitmap with ROTATE_90 the result is 3000.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return width;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return width;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return height;
            default:
                return width;
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean shouldFlipHorizontal(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return false;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return true;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return false;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return false;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return true;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return false;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return true;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return false;
            default:
                return false;
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static boolean shouldFlipVertical(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return false;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return false;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return false;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return true;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return false;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return false;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return false;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return false;
            default:
                return false;
        }
    }
}
