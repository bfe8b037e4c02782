/*
 * Stand-in for the device's media metadata reader, android.media.MediaMetadataRetriever, which decodes
 * nothing under Robolectric. It reads the file's own header: a WAV file's fmt and data chunks (its
 * duration), an MP4 file's boxes (the duration of moov/mvhd, each track's kind from its hdlr and a
 * video track's frame size from its tkhd). A video's frame is a plain black frame of that size.
 */
package tv.dratenix.stubs.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private final Map<Integer, String> metadata = new HashMap<>();
    private FileChannel file;
    private long start;
    private long end;
    /** The frame size of the last track header read. */
    private int width;
    private int height;

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        metadata.clear();
        try {
            file = new FileInputStream(fd).getChannel();
            start = offset;
            end = Math.min(file.size(), offset + length);
            if (tag(start).equals("RIFF") && tag(start + 8).equals("WAVE")) {
                readWav();
            } else if (tag(start + 4).equals("ftyp")) {
                readBoxes(start, end);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (!metadata.containsKey(MediaMetadataRetriever.METADATA_KEY_DURATION)) {
            throw new IllegalArgumentException("setDataSource failed: status = 0x80000000");
        }
    }

    private ByteBuffer read(long position, int size, ByteOrder order) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(order);
        while (buffer.hasRemaining() && file.read(buffer, position + buffer.position()) > 0) { }
        if (buffer.hasRemaining()) throw new IOException("truncated file");
        buffer.flip();
        return buffer;
    }

    private String tag(long position) throws IOException {
        byte[] tag = new byte[4];
        read(position, 4, ByteOrder.BIG_ENDIAN).get(tag);
        return new String(tag, "ISO-8859-1");
    }

    /** RIFF chunks after "WAVE": fmt holds the bytes per second, data the sound's bytes. */
    private void readWav() throws IOException {
        long byteRate = 0;
        for (long at = start + 12; at + 8 <= end; ) {
            String id = tag(at);
            long size = read(at + 4, 4, ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            if (id.equals("fmt ")) byteRate = read(at + 16, 4, ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            if (id.equals("data") && byteRate > 0) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(size * 1000 / byteRate));
                metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
            }
            at += 8 + size + (size & 1);
        }
    }

    /** The boxes between from and to; moov, trak and mdia are opened, mvhd, tkhd and hdlr read. */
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
            if (size < 8) break;
            int version = body + 1 <= to ? read(body, 1, ByteOrder.BIG_ENDIAN).get() : 0;
            switch (type) {
                case "moov": case "trak": case "mdia":
                    readBoxes(body, at + size);
                    break;
                case "mvhd": {
                    ByteBuffer b = read(body + 4, version == 1 ? 28 : 16, ByteOrder.BIG_ENDIAN);
                    b.position(version == 1 ? 16 : 8);
                    long timescale = b.getInt() & 0xffffffffL;
                    long duration = version == 1 ? b.getLong() : b.getInt() & 0xffffffffL;
                    if (timescale > 0) metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration * 1000 / timescale));
                    metadata.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
                    break;
                }
                case "tkhd": {
                    ByteBuffer b = read(body + 4 + (version == 1 ? 32 : 20) + 52, 8, ByteOrder.BIG_ENDIAN);
                    width = b.getInt() >>> 16;
                    height = b.getInt() >>> 16;
                    break;
                }
                case "hdlr": {
                    String handler = tag(body + 8);
                    if (handler.equals("soun")) metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                    if (handler.equals("vide")) {
                        metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                        // The box order is trak: tkhd, then mdia: hdlr; the frame size is the video track's.
                        metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
                        metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
                    }
                    break;
                }
            }
            at += size;
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        return metadata.get(keyCode);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (!metadata.containsKey(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) return null;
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
