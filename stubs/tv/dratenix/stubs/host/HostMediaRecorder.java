/*
 * Stand-in for the device's sound recorder, android.media.MediaRecorder (a Robolectric shadow, registered in
 * robolectric.properties in place of Robolectric's ShadowMediaRecorder, which writes nothing). The host has no
 * microphone: nothing is heard, so getMaxAmplitude answers 0 and a take has no samples. At stop (and at a reset
 * or release while recording, where the device's recorder finishes the file too) it writes the output file as
 * the recorder was set to make it: MPEG-4 with one AAC sound track at the set sampling rate and channel count,
 * lasting from start to stop on the host's clock (SystemClock, which tests move through the looper), cut at the
 * set maximum duration. Reaching that maximum is told to the info listener on the looper that started the take.
 * As on the device, prepare, start and stop in the wrong state throw, and reset, stop and release bring the
 * recorder back to its settings when made (its listeners kept). The error listener is the real class's own:
 * nothing fails on the host while recording.
 */
package tv.dratenix.stubs.host;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MediaRecorder.class)
public class HostMediaRecorder {
    private static final int INITIAL = 0, CONFIGURED = 1, PREPARED = 2, RECORDING = 3;
    /** The AAC sampling frequencies that have an index in the AudioSpecificConfig, by that index. */
    private static final int[] FREQUENCIES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    @RealObject private MediaRecorder recorder;
    private MediaRecorder.OnInfoListener infoListener;
    private int state;
    private int outputFormat;
    private int audioEncoder;
    private String path;
    private int rate;
    private int channels;
    private int bitRate;
    private int maxDuration;
    private long startedAt;
    private Handler handler;
    private final Runnable maxDurationReached = new Runnable() {
        @Override
        public void run() {
            if (infoListener != null) infoListener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        }
    };

    public HostMediaRecorder() {
        reset();
    }

    @Implementation
    protected void setAudioSource(int source) { }

    @Implementation
    protected void setOutputFormat(int format) {
        // No state is checked here: called after prepare or start, the recorder goes back to
        // configured, where the device's recorder throws IllegalStateException.
        outputFormat = format;
        state = CONFIGURED;
    }

    @Implementation
    protected void setOutputFile(String file) {
        path = file;
    }

    @Implementation
    protected void setAudioEncoder(int encoder) {
        audioEncoder = encoder;
    }

    @Implementation
    protected void setAudioSamplingRate(int samplingRate) {
        rate = samplingRate;
    }

    @Implementation
    protected void setAudioChannels(int numChannels) {
        channels = numChannels;
    }

    @Implementation
    protected void setAudioEncodingBitRate(int bitsPerSecond) {
        bitRate = bitsPerSecond;
    }

    @Implementation
    protected void setMaxDuration(int millis) {
        maxDuration = millis;
    }

    @Implementation
    protected void setOnInfoListener(MediaRecorder.OnInfoListener listener) {
        infoListener = listener;
    }

    @Implementation
    protected void prepare() throws IOException {
        if (state != CONFIGURED || path == null) throw new IllegalStateException("prepare called before the output was set");
        // Other formats and encoders fail here, unlike the device's recorder, which also records
        // them (THREE_GPP with AMR_NB, for one).
        if (outputFormat != MediaRecorder.OutputFormat.MPEG_4 || audioEncoder != MediaRecorder.AudioEncoder.AAC) {
            throw new IOException("the host records MPEG-4 with AAC only");
        }
        state = PREPARED;
    }

    @Implementation
    protected void start() {
        if (state != PREPARED) throw new IllegalStateException("start called before prepare");
        state = RECORDING;
        startedAt = SystemClock.uptimeMillis();
        if (maxDuration > 0) {
            // The maximum-duration message goes to the looper of the thread that calls start,
            // unlike the device's recorder, which sends its events to the looper of the thread
            // that made it, else the main looper.
            handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            handler.postDelayed(maxDurationReached, maxDuration);
        }
    }

    @Implementation
    protected int getMaxAmplitude() {
        return 0;
    }

    @Implementation
    protected void stop() {
        if (state != RECORDING) throw new IllegalStateException("stop called while not recording");
        reset();
    }

    /** Back to the settings when made: 8000 Hz mono, no bit rate told, no limit; a take under way is written. */
    @Implementation
    protected void reset() {
        try {
            if (state == RECORDING) {
                if (handler != null) handler.removeCallbacks(maxDurationReached);
                long millis = SystemClock.uptimeMillis() - startedAt;
                if (maxDuration > 0) millis = Math.min(millis, maxDuration);
                try (FileOutputStream out = new FileOutputStream(path)) {
                    out.write(mpeg4(millis));
                } catch (IOException e) {
                    throw new RuntimeException("stop failed: " + path, e);
                }
            }
        } finally {
            state = INITIAL;
            outputFormat = 0;
            audioEncoder = 0;
            path = null;
            rate = 8000;
            channels = 1;
            bitRate = 0;
            maxDuration = 0;
            handler = null;
        }
    }

    @Implementation
    protected void release() {
        // Unlike the device's recorder, which cannot be used after release, this one goes back to
        // its settings when made and can record again.
        reset();
    }

    /** The file: ftyp, then moov with one sound track whose sample tables list no samples. */
    private byte[] mpeg4(long millis) {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        return concat(
                box("ftyp", tag("mp42"), ints(0), tag("isom"), tag("mp42")),
                box("moov",
                        // version and flags, creation and modification times, timescale (ms), duration, rate
                        // 1.0, volume 1.0, a unit matrix, the next track's id
                        box("mvhd", ints(0, 0, 0, 1000, (int) millis, 0x10000), shorts(0x100, 0), ints(0, 0), matrix,
                                ints(0, 0, 0, 0, 0, 0, 2)),
                        box("trak",
                                // flags enabled, in movie and in preview; track 1; volume 1.0; no frame size
                                box("tkhd", ints(7, 0, 0, 1, 0, (int) millis, 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0)),
                                box("mdia",
                                        // timescale the sampling rate, duration in samples (rounded up, so that
                                        // a reader's whole milliseconds are the take's), language "und"
                                        box("mdhd", ints(0, 0, 0, rate, (int) ((millis * rate + 999) / 1000)), shorts(0x55c4, 0)),
                                        box("hdlr", ints(0, 0), tag("soun"), ints(0, 0, 0), tag("SoundHandler\0")),
                                        box("minf",
                                                box("smhd", ints(0, 0)),
                                                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                                                box("stbl",
                                                        box("stsd", ints(0, 1), mp4a()),
                                                        box("stts", ints(0, 0)),
                                                        box("stsc", ints(0, 0)),
                                                        box("stsz", ints(0, 0, 0)),
                                                        box("stco", ints(0, 0))))))));
    }

    /**
     * The sound sample entry: its channel count, 16-bit samples and rate (16.16), and an esds whose decoder
     * config is MPEG-4 audio with an AudioSpecificConfig of AAC-LC at the set rate and channel count.
     */
    private byte[] mp4a() {
        int index = 0;
        while (index < FREQUENCIES.length && FREQUENCIES[index] != rate) index++;
        // Object type 2 (AAC-LC), the frequency index (15: the rate follows in 24 bits), the channel
        // configuration, then three zero bits of GASpecificConfig.
        long config = 2L << 4 | Math.min(index, 15);
        int bits = 9;
        if (index >= FREQUENCIES.length) {
            config = config << 24 | rate;
            bits += 24;
        }
        config = (config << 4 | channels) << 3;
        bits += 7;
        byte[] audioSpecificConfig = new byte[bits / 8];
        for (int i = 0; i < audioSpecificConfig.length; i++) audioSpecificConfig[i] = (byte) (config >>> (bits - 8 * (i + 1)));
        byte[] esds = box("esds", ints(0),
                // ES 1, no flags; decoder config: MPEG-4 audio (0x40), audio stream (0x15), no buffer size,
                // the bit rate as maximum and average; SL config predefined 2
                descriptor(3, shorts(1), new byte[] {0},
                        descriptor(4, new byte[] {0x40, 0x15, 0, 0, 0}, ints(bitRate, bitRate), descriptor(5, audioSpecificConfig)),
                        descriptor(6, new byte[] {2})));
        return box("mp4a", ints(0), shorts(0, 1), ints(0, 0), shorts(channels, 16, 0, 0),
                ints(rate < 0x10000 ? rate << 16 : 0), esds);
    }

    private static byte[] box(String type, byte[]... body) {
        byte[] content = concat(body);
        return concat(ints(8 + content.length), tag(type), content);
    }

    private static byte[] descriptor(int tag, byte[]... body) {
        byte[] content = concat(body);
        return concat(new byte[] {(byte) tag, (byte) content.length}, content);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length);
        for (int value : values) buffer.putShort((short) value);
        return buffer.array();
    }

    private static byte[] tag(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
