package tv.dratenix.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The way the Java renderers and players use the library: a loop that runs on its own executor
 * until its canceller is called, and resources held by a Detachable.
 */
// The app's own Application class is not in the build yet; this test needs none of it.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RendererChainTest {
	@Test
	public void loopRunsOnItsExecutorUntilCancelled() throws Exception {
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch finished = new CountDownLatch(1);
		// A one-element array, so the anonymous callback can write a result the test reads.
		final boolean[] sawCancel = new boolean[1];
		Canceller canceller = Promises.when(new WhenCallback<Void>() {
			@Override
			public Deferred<Void> run(@NonNull WhenParams params) throws Exception {
				// The loop ends only when the canceller sets the token; it never finishes on its
				// own.
				while (!params.getCancelToken().isCanceled()) {
					// Counting down on every pass does no harm: the count stays at zero after the
					// first.
					running.countDown();
					Thread.sleep(1);
				}
				// Ends the chain as canceled, not as a success.
				return Defer.cancel();
			}
		}).finish(new FinishCallback<Void>() {
			@Override
			public void run(FinishParams<Void> params) {
				// Read in the finish callback, which runs after the loop has left.
				sawCancel[0] = params.getCancelToken().isCanceled();
				finished.countDown();
			}
		}).submitOn(executor);

		assertTrue(running.await(5, TimeUnit.SECONDS));
		// Cancel only after the loop is known to be running on the executor.
		canceller.cancel();
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		assertTrue(sawCancel[0]);
		// Shut down so the executor's thread does not outlive the test.
		executor.shutdown();
	}

	@Test
	public void detachableClosesItsResourceUnlessDetached() throws IOException {
		final AtomicInteger closes = new AtomicInteger();
		Closeable resource = new Closeable() {
			@Override
			public void close() {
				closes.incrementAndGet();
			}
		};
		// Closing a Detachable that was never detached closes its resource; ref() leaves ownership
		// with it.
		try (Detachable<Closeable> owned = new Detachable<>(resource)) {
			owned.ref();
		}
		assertEquals(1, closes.get());

		Closeable kept;
		try (Detachable<Closeable> owned = new Detachable<>(resource)) {
			// detach hands the resource back, and the close at the end of the block leaves it
			// open.
			kept = owned.detach();
		}
		assertEquals(1, closes.get());
		assertEquals(resource, kept);
	}
}
