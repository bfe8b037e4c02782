/*
 * Stand-in for the device's media metadata reader, android.media.MediaMetadataRetriever, which decodes
 * nothing under Robolectric. It reads the file's own header (HostMediaFile): a WAV file's duration, an
 * MP4 file's duration (moov/mvhd), its sound and video tracks and the first video track's frame size.
 * A video's frame is a plain black frame of that size.
 */
package tv.dratenix.stubs.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private final Map<Integer, String> metadata = new HashMap<>();

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        metadata.clear();
        try {
            HostMediaFile media = HostMediaFile.read(fd, offset, length);
            if (media.durationUs >= 0) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(media.durationUs / 1000));
                metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, media.mime);
            }
            for (HostMediaFile.Track track : media.tracks) {
                if (track.kind.equals("soun")) metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                if (track.kind.equals("vide") && !metadata.containsKey(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) {
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(track.width));
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(track.height));
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (!metadata.containsKey(MediaMetadataRetriever.METADATA_KEY_DURATION)) {
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000");
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        return metadata.get(keyCode);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (!metadata.containsKey(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) return null;
        // The time and option are ignored: every call gives the same black frame, where the
        // device's retriever decodes the frame near the time the option picks.
        Bitmap frame = Bitmap.createBitmap(
                Integer.parseInt(metadata.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                Integer.parseInt(metadata.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        return frame;
    }

    @Implementation
    protected void release() {
        metadata.clear();
    }
}
