/*
 * Records a track's index, MIME type and format, and classifies the track as video or audio by its
 * MIME prefix; a track of any other type has both flags false.
 */
package tv.dratenix.media;

import android.media.MediaFormat;
import android.support.annotation.NonNull;

import java.io.IOException;

abstract class MediaTrackInfo {

    final int index;

    @NonNull
    final String mime;

    @NonNull
    final MediaFormat format;

    final boolean isVideo;

    final boolean isAudio;

    public MediaTrackInfo(int index, @NonNull String mime, @NonNull MediaFormat format) throws IOException {
        this.index = index;
        this.mime = mime;
        this.format = format;
        this.isVideo = mime.startsWith("video/");
        this.isAudio = mime.startsWith("audio/");
    }
}
