/*
 * A media file's tracks as its own header lists them, for the host's media stand-ins
 * (HostMediaExtractor, ShadowMediaMetadataRetriever). A WAV file's fmt and data chunks give one sound
 * track whose samples are its PCM data, cut into chunks; an MP4 file's boxes give the duration of
 * moov/mvhd and a track per sound or video trak: its kind (hdlr), duration (mdhd, else mvhd's), sound
 * rate and channels or frame size (stsd, else tkhd), and its samples from the sample tables (stts times,
 * stsz sizes, stsc and stco/co64 places, stss sync samples; no stss means all are sync).
 */
package tv.dratenix.stubs.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class HostMediaFile {
    /** The bytes of PCM data in one WAV sample, at most (whole frames). */
    private static final int WAV_SAMPLE_BYTES = 4096;

    static final class Track {
        /** The hdlr's handler: "soun" or "vide". */
        String kind;
        String mime;
        int sampleRate;
        int channelCount;
        /** Bits per PCM sample (WAV only). */
        int bitsPerSample;
        int width;
        int height;
        /** -1 when no header gives it. */
        long durationUs = -1;
        long timescale;
        /** Each sample's place in the file (from its start), size, time and sync flag. */
        long[] offsets = new long[0];
        int[] sizes = new int[0];
        long[] timesUs = new long[0];
        boolean[] sync = new boolean[0];

        // The sample tables, as read, until the trak ends.
        private long[] chunkOffsets = new long[0];
        private int[] stscFirstChunk = new int[0];
        private int[] stscSamplesPerChunk = new int[0];
        private int[] sttsCount = new int[0];
        private int[] sttsDelta = new int[0];
        private int[] syncSamples;
    }

    /** "audio/x-wav" or "video/mp4"; null when the file is neither. */
    String mime;
    /** The file's duration (WAV data, MP4 mvhd); -1 when no header gives it. */
    long durationUs = -1;
    final List<Track> tracks = new ArrayList<>();

    private final FileChannel file;
    private final long start;
    private final long end;
    /** The trak being read, and its frame size from tkhd. */
    private Track track;
    private int tkhdWidth;
    private int tkhdHeight;

    private HostMediaFile(FileChannel file, long start, long end) {
        this.file = file;
        this.start = start;
        this.end = end;
    }

    /** Reads the file's header between offset and offset + length. The descriptor stays open. */
    static HostMediaFile read(FileDescriptor fd, long offset, long length) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        HostMediaFile media = new HostMediaFile(channel, offset, Math.min(channel.size(), offset + length));
        try {
            if (media.end - media.start >= 12 && media.tag(offset).equals("RIFF") && media.tag(offset + 8).equals("WAVE")) {
                media.readWav();
            } else if (media.end - media.start >= 8 && media.tag(offset + 4).equals("ftyp")) {
                media.mime = "video/mp4";
                media.readBoxes(offset, media.end);
            }
        } catch (RuntimeException e) {
            throw new IOException("malformed header", e);
        }
        return media;
    }

    /** Reads size bytes at position (from the file's start). */
    static ByteBuffer read(FileChannel file, long position, int size, ByteOrder order) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(order);
        while (buffer.hasRemaining() && file.read(buffer, position + buffer.position()) > 0) { }
        if (buffer.hasRemaining()) throw new IOException("truncated file");
        buffer.flip();
        return buffer;
    }

    private ByteBuffer read(long position, int size, ByteOrder order) throws IOException {
        return read(file, position, size, order);
    }

    private String tag(long position) throws IOException {
        byte[] tag = new byte[4];
        read(position, 4, ByteOrder.BIG_ENDIAN).get(tag);
        return new String(tag, "ISO-8859-1");
    }

    /** RIFF chunks after "WAVE": fmt holds the format, data the sound's bytes. */
    private void readWav() throws IOException {
        Track wav = new Track();
        int blockAlign = 0;
        long byteRate = 0;
        for (long at = start + 12; at + 8 <= end; ) {
            String id = tag(at);
            long size = read(at + 4, 4, ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            if (id.equals("fmt ")) {
                ByteBuffer b = read(at + 8, 16, ByteOrder.LITTLE_ENDIAN);
                // The format code is skipped, so any WAV comes out as audio/raw; a device's
                // extractor gives A-law or µ-law data its own mime type.
                b.getShort();
                wav.channelCount = b.getShort();
                wav.sampleRate = b.getInt();
                byteRate = b.getInt() & 0xffffffffL;
                blockAlign = b.getShort();
                wav.bitsPerSample = b.getShort();
            }
            if (id.equals("data") && byteRate > 0 && blockAlign > 0) {
                wav.kind = "soun";
                wav.mime = "audio/raw";
                wav.durationUs = size * 1000000 / byteRate;
                long data = Math.min(size, end - at - 8) / blockAlign * blockAlign;
                int chunk = Math.max(blockAlign, WAV_SAMPLE_BYTES / blockAlign * blockAlign);
                int count = (int) ((data + chunk - 1) / chunk);
                wav.offsets = new long[count];
                wav.sizes = new int[count];
                wav.timesUs = new long[count];
                wav.sync = new boolean[count];
                for (int i = 0; i < count; i++) {
                    wav.offsets[i] = at + 8 - start + (long) i * chunk;
                    wav.sizes[i] = (int) Math.min(chunk, data - (long) i * chunk);
                    wav.timesUs[i] = (long) i * chunk * 1000000 / byteRate;
                    wav.sync[i] = true;
                }
                durationUs = wav.durationUs;
                mime = "audio/x-wav";
                tracks.add(wav);
                return;
            }
            at += 8 + size + (size & 1);
        }
    }

    /** The boxes between from and to; the containers down to stbl are opened. */
    private void readBoxes(long from, long to) throws IOException {
        for (long at = from; at + 8 <= to; ) {
            long size = read(at, 4, ByteOrder.BIG_ENDIAN).getInt() & 0xffffffffL;
            String type = tag(at + 4);
            long body = at + 8;
            if (size == 1) {
                size = read(at + 8, 8, ByteOrder.BIG_ENDIAN).getLong();
                body += 8;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < body - at) break;
            size = Math.min(size, to - at);
            switch (type) {
                case "moov": case "mdia": case "minf": case "stbl":
                    readBoxes(body, at + size);
                    break;
                case "trak":
                    track = new Track();
                    tkhdWidth = 0;
                    tkhdHeight = 0;
                    readBoxes(body, at + size);
                    endTrack();
                    track = null;
                    break;
                case "mvhd": case "tkhd": case "mdhd": case "hdlr": case "stsd":
                case "stts": case "stsc": case "stsz": case "stco": case "co64": case "stss":
                    readBox(type, read(body, (int) (at + size - body), ByteOrder.BIG_ENDIAN));
                    break;
            }
            at += size;
        }
    }

    /** A full box's body b (version and flags first). */
    private void readBox(String type, ByteBuffer b) {
        int version = b.get();
        b.position(4);
        if (type.equals("mvhd")) {
            b.position(version == 1 ? 20 : 12);
            long timescale = b.getInt() & 0xffffffffL;
            long duration = version == 1 ? b.getLong() : b.getInt() & 0xffffffffL;
            if (timescale > 0) durationUs = duration * 1000000 / timescale;
            return;
        }
        if (track == null) return;
        switch (type) {
            case "tkhd":
                b.position(4 + (version == 1 ? 32 : 20) + 52);
                tkhdWidth = b.getInt() >>> 16;
                tkhdHeight = b.getInt() >>> 16;
                break;
            case "mdhd": {
                b.position(version == 1 ? 20 : 12);
                track.timescale = b.getInt() & 0xffffffffL;
                long duration = version == 1 ? b.getLong() : b.getInt() & 0xffffffffL;
                if (track.timescale > 0) track.durationUs = duration * 1000000 / track.timescale;
                break;
            }
            case "hdlr":
                b.position(8);
                byte[] handler = new byte[4];
                b.get(handler);
                track.kind = new String(handler, StandardCharsets.ISO_8859_1);
                break;
            case "stsd":
                // The first sample entry: size, format, 6 reserved bytes, data reference index, then
                // the sound's channels and rate or the video's width and height.
                if (b.getInt() < 1 || b.remaining() < 36) break;
                int entry = b.position();
                if ("soun".equals(track.kind)) {
                    track.channelCount = b.getShort(entry + 24);
                    track.sampleRate = b.getInt(entry + 32) >>> 16;
                } else if ("vide".equals(track.kind)) {
                    track.width = b.getShort(entry + 32) & 0xffff;
                    track.height = b.getShort(entry + 34) & 0xffff;
                }
                break;
            case "stts": {
                int count = b.getInt();
                track.sttsCount = new int[count];
                track.sttsDelta = new int[count];
                for (int i = 0; i < count; i++) {
                    track.sttsCount[i] = b.getInt();
                    track.sttsDelta[i] = b.getInt();
                }
                break;
            }
            case "stsc": {
                int count = b.getInt();
                track.stscFirstChunk = new int[count];
                track.stscSamplesPerChunk = new int[count];
                for (int i = 0; i < count; i++) {
                    track.stscFirstChunk[i] = b.getInt();
                    track.stscSamplesPerChunk[i] = b.getInt();
                    b.getInt();
                }
                break;
            }
            case "stsz": {
                int size = b.getInt();
                int count = b.getInt();
                track.sizes = new int[count];
                for (int i = 0; i < count; i++) track.sizes[i] = size != 0 ? size : b.getInt();
                break;
            }
            case "stco": case "co64": {
                int count = b.getInt();
                track.chunkOffsets = new long[count];
                for (int i = 0; i < count; i++) {
                    track.chunkOffsets[i] = type.equals("co64") ? b.getLong() : b.getInt() & 0xffffffffL;
                }
                break;
            }
            case "stss": {
                int count = b.getInt();
                track.syncSamples = new int[count];
                for (int i = 0; i < count; i++) track.syncSamples[i] = b.getInt();
                break;
            }
        }
    }

    /** Keeps a sound or video trak, with its samples laid out from its sample tables. */
    private void endTrack() {
        Track t = track;
        if ("soun".equals(t.kind)) {
            // Every sound trak is called AAC and every video trak AVC, whatever format its stsd
            // entry names; a device's extractor gives that format's mime type.
            t.mime = "audio/mp4a-latm";
        } else if ("vide".equals(t.kind)) {
            t.mime = "video/avc";
            if (t.width == 0 && t.height == 0) {
                t.width = tkhdWidth;
                t.height = tkhdHeight;
            }
        } else {
            return;
        }
        if (t.durationUs < 0) t.durationUs = durationUs;
        int count = t.sizes.length;
        t.offsets = new long[count];
        t.timesUs = new long[count];
        t.sync = new boolean[count];
        // Places: chunk by chunk, each chunk's samples one after another.
        int sample = 0;
        for (int chunk = 0, entry = 0; chunk < t.chunkOffsets.length && sample < count; chunk++) {
            while (entry + 1 < t.stscFirstChunk.length && t.stscFirstChunk[entry + 1] <= chunk + 1) entry++;
            long offset = t.chunkOffsets[chunk];
            int perChunk = entry < t.stscSamplesPerChunk.length ? t.stscSamplesPerChunk[entry] : 0;
            for (int i = 0; i < perChunk && sample < count; i++, sample++) {
                t.offsets[sample] = offset;
                offset += t.sizes[sample];
            }
        }
        if (sample < count) {
            // Samples that no chunk holds are not in the file.
            count = sample;
            t.sizes = Arrays.copyOf(t.sizes, count);
            t.offsets = Arrays.copyOf(t.offsets, count);
            t.timesUs = new long[count];
            t.sync = new boolean[count];
        }
        // Times: the decoding time deltas, run by run.
        long time = 0;
        sample = 0;
        for (int run = 0; run < t.sttsCount.length; run++) {
            for (int i = 0; i < t.sttsCount[run] && sample < count; i++, sample++) {
                t.timesUs[sample] = t.timescale > 0 ? time * 1000000 / t.timescale : 0;
                time += t.sttsDelta[run];
            }
        }
        for (; sample < count; sample++) t.timesUs[sample] = t.timescale > 0 ? time * 1000000 / t.timescale : 0;
        // Sync samples: those stss numbers (from 1), or all.
        if (t.syncSamples == null) {
            Arrays.fill(t.sync, true);
        } else {
            for (int number : t.syncSamples) if (number >= 1 && number <= count) t.sync[number - 1] = true;
        }
        tracks.add(t);
    }
}
