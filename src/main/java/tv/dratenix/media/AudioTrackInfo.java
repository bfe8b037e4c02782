/*
 * Describes an audio track and fixes its duration in microseconds at construction. The duration
 * comes from the track format when it has one, and otherwise from the file's metadata at the given
 * offset and length.
 */
package tv.dratenix.media;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;

import java.io.FileDescriptor;
import java.io.IOException;

class AudioTrackInfo extends MediaTrackInfo {
  private long durationUs;

  public AudioTrackInfo(
      @NonNull FileDescriptor fd,
      long offset,
      long length,
      int index,
      @NonNull String mimeType,
      @NonNull MediaFormat format) throws IOException {
    super(index, mimeType, format);

    if (format.containsKey(MediaFormat.KEY_DURATION)) {
      this.durationUs = format.getLong(MediaFormat.KEY_DURATION);
    } else {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(fd, offset, length);
        // The retriever reports milliseconds, so multiplying by 1000 gives microseconds. parseLong
        // throws if the metadata value is missing or not numeric.
        this.durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
      } finally {
        // Runs in finally, so the retriever is released even when parsing throws.
        retriever.release();
      }
    }
  }

  public long getAudioDurationUs() {
    return this.durationUs;
  }
}
