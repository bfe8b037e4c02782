/*
 * Stand-in for the device's media extractor, android.media.MediaExtractor, which finds no track in any
 * file under Robolectric. It reads the file's own header (HostMediaFile): a WAV file gives one
 * audio/raw track whose samples are its PCM data in chunks, an MP4 file a track per sound or video trak
 * (audio/mp4a-latm with its rate and channels, video/avc with its frame size, each with its duration)
 * whose samples are those its sample tables list. A file that is neither fails as on the device, with
 * an IOException. The selected tracks' samples come out in time order, as a device's extractor gives
 * them. The sample bytes are read when the source is set, since the caller may close its descriptor.
 * Robolectric's decoders (ShadowMediaCodec, which pass the bytes through) take 512-byte buffers unless
 * a decoder is registered for the type, so a file with larger samples registers one for their type with
 * buffers that hold them (on each open: Robolectric forgets registrations between tests).
 */
package tv.dratenix.stubs.host;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaExtractor.class)
public class HostMediaExtractor {
    /** The size of Robolectric's decoder buffers, and the larger sizes registered here by type. */
    private static final int CODEC_BUFFER_SIZE = 512;
    private static final Map<String, Integer> decoderBufferSizes = new HashMap<>();

    private List<HostMediaFile.Track> tracks = Collections.emptyList();
    /** Each track's sample bytes. */
    private byte[][][] samples = new byte[0][][];
    private boolean[] selected = new boolean[0];
    /** Each track's next sample. */
    private int[] next = new int[0];

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        HostMediaFile media = HostMediaFile.read(fd, offset, length);
        if (media.tracks.isEmpty()) throw new IOException("Failed to instantiate extractor.");
        FileChannel file = new FileInputStream(fd).getChannel();
        byte[][][] bytes = new byte[media.tracks.size()][][];
        for (int t = 0; t < bytes.length; t++) {
            HostMediaFile.Track track = media.tracks.get(t);
            bytes[t] = new byte[track.sizes.length][];
            int largest = 0;
            for (int i = 0; i < track.sizes.length; i++) {
                bytes[t][i] = HostMediaFile.read(file, offset + track.offsets[i], track.sizes[i], ByteOrder.BIG_ENDIAN).array();
                largest = Math.max(largest, track.sizes[i]);
            }
            fitDecoder(track.mime, largest);
        }
        tracks = media.tracks;
        samples = bytes;
        selected = new boolean[bytes.length];
        next = new int[bytes.length];
    }

    /** Registers Robolectric's pass-through decoder for mime with buffers that hold sampleSize bytes, where the default's do not. */
    private static void fitDecoder(String mime, int sampleSize) {
        int size = Math.max(sampleSize, decoderBufferSizes.getOrDefault(mime, CODEC_BUFFER_SIZE));
        decoderBufferSizes.put(mime, size);
        if (size > CODEC_BUFFER_SIZE) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        HostMediaFile.Track track = tracks.get(index);
        // No csd-0, csd-1 or max-input-size goes into this format, while a device's extractor
        // gives codec-specific data for AAC and AVC tracks and the largest sample's size.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, track.mime);
        if (track.durationUs >= 0) format.setLong(MediaFormat.KEY_DURATION, track.durationUs);
        if (track.kind.equals("soun")) {
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, track.sampleRate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, track.channelCount);
            if (track.bitsPerSample == 16) format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        } else {
            format.setInteger(MediaFormat.KEY_WIDTH, track.width);
            format.setInteger(MediaFormat.KEY_HEIGHT, track.height);
        }
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index < 0 || index >= tracks.size()) throw new IllegalArgumentException("no track " + index);
        selected[index] = true;
    }

    /** Each selected track goes to its sync sample at or before timeUs, at or after it, or the closer. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t = 0; t < tracks.size(); t++) {
            if (!selected[t]) continue;
            HostMediaFile.Track track = tracks.get(t);
            int count = track.sizes.length;
            int before = -1;
            int after = count;
            for (int i = 0; i < count; i++) {
                if (!track.sync[i]) continue;
                if (track.timesUs[i] <= timeUs) before = i;
                if (track.timesUs[i] >= timeUs) {
                    after = i;
                    break;
                }
            }
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                next[t] = after;
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && before >= 0 && after < count) {
                next[t] = timeUs - track.timesUs[before] <= track.timesUs[after] - timeUs ? before : after;
            } else {
                next[t] = before >= 0 ? before : after;
            }
        }
    }

    /** The selected track whose next sample comes first, or -1 when none has one left. */
    @Implementation
    protected int getSampleTrackIndex() {
        int first = -1;
        for (int t = 0; t < tracks.size(); t++) {
            if (!selected[t] || next[t] >= samples[t].length) continue;
            if (first < 0 || tracks.get(t).timesUs[next[t]] < tracks.get(first).timesUs[next[first]]) first = t;
        }
        return first;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : tracks.get(t).timesUs[next[t]];
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        if (t < 0) return -1;
        return tracks.get(t).sync[next[t]] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    /** Puts the sample at offset and sets the buffer's position and limit around it; -1 when none is left or it does not fit. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0) return -1;
        byte[] sample = samples[t][next[t]];
        if (offset < 0 || sample.length > buffer.capacity() - offset) return -1;
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.flip();
        buffer.position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) return false;
        next[t]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void release() {
        tracks = Collections.emptyList();
        samples = new byte[0][][];
        selected = new boolean[0];
        next = new int[0];
    }
}
