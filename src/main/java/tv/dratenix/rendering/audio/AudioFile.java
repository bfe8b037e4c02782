/*
 * Immutable pairing of an audio file with an offset in microseconds, which the player passes to
 * the mixer when attaching it.
 */
package tv.dratenix.rendering.audio;

import android.support.annotation.NonNull;

import java.io.File;

public final class AudioFile {

	@NonNull
	private final File mFile;

	private final long mOffsetTimeUs;

	public AudioFile(@NonNull final File file, final long offsetTimeUs) {
		mFile = file;
		mOffsetTimeUs = offsetTimeUs;
	}

	@NonNull
	public File getFile() {
		return mFile;
	}

	public long getOffsetTimeUs() {
		return mOffsetTimeUs;
	}

	@Override
	public String toString() {
		return "AudioFile{" +
				"mFile=" + mFile +
				", mOffsetTimeUs=" + mOffsetTimeUs +
				'}';
	}
}
