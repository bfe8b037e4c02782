package tv.dratenix.promise;

import android.support.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

/**
 * The outcome of a step, either already known or completed later by another thread (for example
 * work posted to the UI thread). A chain waits for it before it goes on.
 */
public final class Deferred<T> {
	private final CountDownLatch mDone = new CountDownLatch(1);
	private volatile Result<T> mResult;

	Deferred() {
	}

	Deferred(@NonNull Result<T> result) {
		complete(result);
	}

	boolean complete(@NonNull Result<T> result) {
		synchronized (mDone) {
			if (mResult != null) {
				return false;
			}
			mResult = result;
		}
		mDone.countDown();
		return true;
	}

	/**
	 * Waits until the outcome is known and returns it. An interrupted wait gives a failed result.
	 */
	@NonNull
	public Result<T> asResult() {
		try {
			mDone.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Results.fail(e);
		}
		return mResult;
	}
}
