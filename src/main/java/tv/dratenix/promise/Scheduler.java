package tv.dratenix.promise;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on a fixed number of background threads; with one thread, work runs one piece at a
 * time in the order it came.
 */
public final class Scheduler implements Executor {
	private static final AtomicInteger sCount = new AtomicInteger();

	@NonNull
	private final ExecutorService mExecutor;

	/**
	 * The pool throws IllegalArgumentException when threads is below 1. Threads start lazily,
	 * named scheduler-<id>-<n>.
	 */
	public Scheduler(final int threads) {
		final int id = sCount.incrementAndGet();
		mExecutor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
			private final AtomicInteger mCount = new AtomicInteger();

			@Override
			public Thread newThread(@NonNull Runnable r) {
				Thread thread = new Thread(r, "scheduler-" + id + "-" + mCount.incrementAndGet());
				// Daemon threads, so a scheduler left open does not keep the process alive.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	@Override
	public void execute(@NonNull Runnable command) {
		mExecutor.execute(command);
	}
}
