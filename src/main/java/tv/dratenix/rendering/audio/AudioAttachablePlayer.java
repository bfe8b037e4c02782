/*
 * Wraps a master Player in a MediaMixer registered with the play controller, and keeps an optional
 * audio-file engine attached to that mixer. The adapter notifies the inner observer when its file
 * changes; the observer builds a MediaEngine from the file, swaps it into the atomic reference,
 * detaches and closes the old engine, then attaches the new one at the file's offset, or detaches
 * and closes when the file is gone. start and stop act on whichever engine is current, and close
 * tears everything down once.
 */
package tv.dratenix.rendering.audio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import tv.dratenix.media.MediaEngine;
import tv.dratenix.media.MediaMixer;
import tv.dratenix.media.Player;
import tv.dratenix.rendering.layers.PlayController;
import tv.dratenix.support.LoiLog;

public final class AudioAttachablePlayer implements Closeable {

	private boolean mIsRecycled;

	private final Lock mLock = new ReentrantLock();

	@Nullable
	private final String mId;

	private final AudioFileAdapter mAudioFileAdapter;

	@NonNull
	private final PlayController mController;

	private final AtomicReference<MediaEngine> mAudioPlayer;

	private final MediaMixer mMediaMixer;

	public AudioAttachablePlayer(
			@Nullable final String id,
			@NonNull final Player master,
			@NonNull final AudioFileAdapter audioFileAdapter,
			@NonNull final PlayController controller) throws IOException {
		// Any failure here runs close on the partly built instance, then rethrows.
		try {
			mId = id;
			mAudioFileAdapter = audioFileAdapter;
			mController = controller;
			mMediaMixer = new MediaMixer(master);
			mController.registerPlayer(mMediaMixer);

			mAudioPlayer = new AtomicReference<>();
			mAudioFileAdapter.registerObserver(mAudioFileObserver);

			// Calls the observer directly so a file already set on the adapter is attached now
			// rather than on the next change.
			if (mAudioFileAdapter.getAudioFile() != null) {
				mAudioFileObserver.onAudioFileChanged();
			}
		} catch (final Exception e) {
			close();
			throw e;
		}
	}

	public void start() {
		final MediaEngine mediaEngine = mAudioPlayer.get();
		// Returns without action when no file is attached, and avoids restarting an engine that is
		// already running.
		if (mediaEngine == null || mediaEngine.isStarted()) {
			return;
		}
		try {
			mediaEngine.startAudio();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		final MediaEngine mediaEngine = mAudioPlayer.get();
		if (mediaEngine != null) {
			mediaEngine.stop();
		}
	}

	@Override
	public void close() {
		// The flag makes close idempotent and also silences later observer callbacks.
		if (mIsRecycled) {
			return;
		}
		mIsRecycled = true;
		mAudioFileAdapter.unregisterObserver(mAudioFileObserver);
		// The mixer can still be null if the constructor failed before creating it.
		if (mMediaMixer != null) {
			mController.unregisterPlayer(mMediaMixer);
			mMediaMixer.detachSlavePlayer();
			mMediaMixer.close();
		}
		// getAndSet(null) hands the engine to exactly one closer, so it is not closed twice.
		final MediaEngine mediaEngine = mAudioPlayer.getAndSet(null);
		if (mediaEngine != null) {
			mediaEngine.close();
		}
	}

	private final AudioFileObserver mAudioFileObserver = new AudioFileObserver() {
		@Override
		public void onAudioFileChanged() throws IOException {
			if (mIsRecycled) {
				return;
			}
			LoiLog.d("Audio file changed.");
			// The lock serializes swaps, so two change notifications cannot interleave their
			// detach and attach steps.
			mLock.lock();
			try {
				final AudioFile audioFile = mAudioFileAdapter.getAudioFile();
				if (audioFile != null) {
					LoiLog.d("attach new audio file.");
					final MediaEngine player = MediaEngine.fromFile(
							mId,
							audioFile.getFile(),
							null,
							mController.getDisallowOutOfRangePlayback(),
							true
					);
					// The new engine is built before the swap; the old one is then detached from
					// the mixer before it is closed, and only afterwards is the new one attached.
					final MediaEngine oldPlayer = mAudioPlayer.getAndSet(player);
					if (oldPlayer != null) {
						LoiLog.d("(attach)close old player.");
						mMediaMixer.detachSlavePlayer();
						oldPlayer.close();
					}
					mMediaMixer.attachSlavePlayer(player, audioFile.getOffsetTimeUs());
				} else {
					LoiLog.d("detach audio file.");
					final MediaEngine oldPlayer = mAudioPlayer.getAndSet(null);
					if (oldPlayer != null) {
						LoiLog.d("(detach)close old player.");
						mMediaMixer.detachSlavePlayer();
						oldPlayer.close();
					}
				}
			} finally {
				mLock.unlock();
			}
		}
	};
}
