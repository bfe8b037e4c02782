/*
 * Adds orientation to a track's MediaFormat. The rotation comes from KEY_ROTATION when the format
 * has it, otherwise from MediaMetadataRetriever metadata read from the same file region. Rotations
 * of 90 or 270 set mFlipXY, which swaps the width and height getters, e.g. a 1920x1080 track at 90
 * reports 1080x1920.
 */
package tv.dratenix.media;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.annotation.NonNull;

import java.io.FileDescriptor;
import java.io.IOException;

import tv.dratenix.support.LoiLog;
import tv.dratenix.support.Numbers;

@SuppressWarnings("WeakerAccess")
class VideoTrackInfo extends MediaTrackInfo {
    private final boolean mFlipXY;

    private final int mSurfaceRotation;

    public VideoTrackInfo(@NonNull final FileDescriptor fileDescriptor,
                          final long offset,
                          final long length,
                          final int track,
                          @NonNull final String mimeType,
                          @NonNull final MediaFormat format) throws IOException {
        super(track, mimeType, format);

        if (Build.VERSION.SDK_INT >= 23) {
        }

        // On this path the surface rotation stays 0 and only the width and height swap.
        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            final int rotation = format.getInteger(MediaFormat.KEY_ROTATION);
            mFlipXY = rotation == 90 || rotation == 270;
            mSurfaceRotation = 0;
            LoiLog.d("video flipXY=" + mFlipXY + ", rotation=" + rotation);
        } else {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The retriever reads the same offset and length as the track, and the finally
                // block releases it even when this call or the read throws.
                retriever.setDataSource(fileDescriptor, offset, length);

                final String rotationS = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // Missing or non-numeric rotation metadata is treated as unrotated.
                if (rotationS == null) {
                    mFlipXY = false;
                    mSurfaceRotation = 0;
                    LoiLog.d("video flipXY=false");
                } else {
                    final Integer rotation = Numbers.tryParseInt(rotationS);
                    if (rotation == null) {
                        mFlipXY = false;
                        mSurfaceRotation = 0;
                        LoiLog.d("video flipXY=false");
                    } else {
                        mFlipXY = rotation == 90 || rotation == 270;
                        LoiLog.d("video flipXY=" + mFlipXY + ", rotation=" + rotation);
                        // Multiples of 360 become 0 and other values pass through unchanged: 180
                        // gives 180 and 360 gives 0.
                        mSurfaceRotation = (rotation % 360 != 0) ? rotation : 0;
                    }
                }
            } finally {
                retriever.release();
            }
        }
    }

    public int getVideoWidth() {
        return mFlipXY ? format.getInteger(MediaFormat.KEY_HEIGHT) : format.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getVideoHeight() {
        return mFlipXY ? format.getInteger(MediaFormat.KEY_WIDTH) : format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    public int getVideoSurfaceRotation() {
        return mSurfaceRotation;
    }

    public long getVideoDurationUs() {
        return format.getLong(MediaFormat.KEY_DURATION);
    }
}
