package tv.dratenix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimePlayerTest {
	private static final class Clip implements DurationAdapter {
		/**
		 * 300_000 µs makes a 300 ms clip.
		 */
		@Override public long getDurationUs() { return 300_000; }
		@Override public void registerObserver(DurationObserver observer) {}
		@Override public void unregisterObserver(DurationObserver observer) {}
	}

	private static void awaitPosition(TimePlayer player, long timeUs) throws InterruptedException {
		// The position moves on the player's own schedule, so this polls up to 250 × 20 ms = 5 s.
		for (int i = 0; i < 250 && player.getCurrentTimeUs() != timeUs; ++i) Thread.sleep(20);
		assertEquals(timeUs, player.getCurrentTimeUs());
	}

	@Test
	public void playsThroughTheClipAndSeeks() throws Exception {
		TimePlayer player = new TimePlayer("clip", new Clip());
		// A semaphore rather than a latch, because a seek report is awaited twice: after start and
		// after seekTo.
		Semaphore playingFromSeek = new Semaphore(0);
		CountDownLatch completed = new CountDownLatch(1);
		player.setOnCurrentPositionChangedListener((p, generation, wasSeek) -> {
			if (wasSeek) playingFromSeek.release();
		});
		player.setOnPlaybackCompletedListener((p, generation) -> completed.countDown());
		try {
			player.play();
			player.start();
			// Start seeks to the beginning; the first report after a seek comes once it plays on from there.
			assertTrue(playingFromSeek.tryAcquire(5, TimeUnit.SECONDS));
			assertTrue(player.isPlaying());

			// The player's clock is the system clock, which the test moves.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			awaitPosition(player, 100_000);

			// 100 ms plus 300 ms passes the 300 ms end, and the position stops at 300_000.
			ShadowSystemClock.advanceBy(Duration.ofMillis(300));
			assertTrue(completed.await(5, TimeUnit.SECONDS));
			assertEquals(300_000, player.getCurrentTimeUs());
			assertTrue(player.isPlaybackCompleted());
			assertFalse(player.isPlaying());

			// A seek clears completion, so playing goes on from there rather than from the beginning.
			player.seekTo(100_000);
			awaitPosition(player, 100_000);
			player.play();
			assertTrue(playingFromSeek.tryAcquire(5, TimeUnit.SECONDS));
			// 100_000 µs plus 50 ms gives 150_000 µs.
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			awaitPosition(player, 150_000);
		} finally {
			// The player is released even when an assertion fails.
			player.close();
		}
	}
}
