package tv.dratenix.promise;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.Callable;

/**
 * Runs work on the thread of a looper; the main dispatcher is the UI thread's.
 */
public final class Dispatcher {
	private static volatile Dispatcher sMainDispatcher;

	@NonNull
	private final Handler mHandler;

	private Dispatcher(@NonNull Looper looper) {
		mHandler = new Handler(looper);
	}

	@NonNull
	public static Dispatcher getMainDispatcher() {
		Dispatcher dispatcher = sMainDispatcher;
		// The looper is compared, not just kept, so that a new main looper (a test's) gets a new
		// handler.
		if (dispatcher == null || dispatcher.mHandler.getLooper() != Looper.getMainLooper()) {
			dispatcher = new Dispatcher(Looper.getMainLooper());
			sMainDispatcher = dispatcher;
		}
		return dispatcher;
	}

	public boolean isCurrentThread() {
		return mHandler.getLooper().getThread() == Thread.currentThread();
	}

	/** Runs the work now when on this dispatcher's thread, else posts it. */
	public void run(@NonNull Runnable runnable) {
		if (isCurrentThread()) {
			runnable.run();
		} else {
			post(runnable);
		}
	}

	public void post(@NonNull Runnable runnable) {
		mHandler.post(runnable);
	}

	public void post(@NonNull Runnable runnable, long delayMillis) {
		mHandler.postDelayed(runnable, delayMillis);
	}

	/** Posts the work after the delay; cancelling takes it off the queue if it has not run yet. */
	@NonNull
	public Cancellable postWithCancel(@NonNull final Runnable runnable, long delayMillis) {
		final Object token = new Object();
		mHandler.postAtTime(runnable, token, android.os.SystemClock.uptimeMillis() + delayMillis);
		return new Cancellable() {
			@Override
			public void cancel() {
				mHandler.removeCallbacksAndMessages(token);
			}
		};
	}

	/**
	 * Calls the work on this dispatcher's thread: now when already there, else posted. The
	 * returned deferred completes with its value or exception.
	 */
	@NonNull
	public <T> Deferred<T> call(@NonNull final Callable<T> callable) {
		final Deferred<T> deferred = new Deferred<>();
		run(new Runnable() {
			@Override
			public void run() {
				try {
					deferred.complete(Results.success(callable.call()));
				} catch (Exception e) {
					deferred.complete(Results.<T>fail(e));
				}
			}
		});
		return deferred;
	}
}
