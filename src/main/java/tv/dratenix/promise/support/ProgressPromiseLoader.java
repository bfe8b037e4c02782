package tv.dratenix.promise.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;

import java.util.concurrent.Callable;

import tv.dratenix.promise.Canceller;
import tv.dratenix.promise.Deferred;
import tv.dratenix.promise.Dispatcher;
import tv.dratenix.promise.Promises;
import tv.dratenix.promise.Result;
import tv.dratenix.promise.ThenCallback;
import tv.dratenix.promise.ThenParams;
import tv.dratenix.promise.Transfer;
import tv.dratenix.promise.WhenCallback;
import tv.dratenix.promise.WhenParams;

/**
 * A loader that runs the factory's promise in the background and delivers its outcome as a
 * Result; progress that the promise reports goes to the attached callbacks on the UI thread.
 * A load started again cancels the one before, whose outcome is then dropped.
 */
public class ProgressPromiseLoader<TData, TProgress> extends Loader<Result<TData>> {
	@NonNull
	private final ProgressPromiseFactory<TData, TProgress> mFactory;
	/**
	 * Volatile, so an attach or detach is seen by the read in the runnable that reportProgress
	 * posts.
	 */
	@Nullable
	private volatile ProgressPromiseLoaderCallbacks<TData, TProgress> mProgressCallbacks;
	/**
	 * The running load, or null when none runs. It is set in onForceLoad and compared in the
	 * delivering step on the UI thread.
	 */
	@Nullable
	private Canceller mCanceller;
	/**
	 * The last outcome. It is delivered again on each start and cleared on reset.
	 */
	@Nullable
	private Result<TData> mResult;

	public ProgressPromiseLoader(@NonNull Context context, @NonNull ProgressPromiseFactory<TData, TProgress> factory, @Nullable ProgressPromiseLoaderCallbacks<TData, TProgress> progressCallbacks) {
		super(context);
		mFactory = factory;
		mProgressCallbacks = progressCallbacks;
	}

	public void attachProgressCallbacks(@Nullable ProgressPromiseLoaderCallbacks<TData, TProgress> callbacks) {
		mProgressCallbacks = callbacks;
	}

	public void detachProgressCallbacks() {
		mProgressCallbacks = null;
	}

	/**
	 * Hands the progress data to the attached callbacks on the UI thread. Progress of a cancelled
	 * load, or with no callbacks attached, is dropped.
	 */
	public void reportProgress(@NonNull final Transfer<TProgress> progress) {
		// Checked here and again on the UI thread, because the load may be cancelled between the
		// post and the run.
		if (progress.getCancelToken().isCanceled()) {
			return;
		}
		Dispatcher.getMainDispatcher().post(new Runnable() {
			@Override
			public void run() {
				final ProgressPromiseLoaderCallbacks<TData, TProgress> callbacks = mProgressCallbacks;
				if (callbacks != null && !progress.getCancelToken().isCanceled()) {
					callbacks.onLoaderProgress(getId(), progress.getData());
				}
			}
		});
	}

	@Override
	protected void onStartLoading() {
		// A kept result is delivered at once. A new load follows only when the content changed or
		// there is no result yet.
		if (mResult != null) {
			deliverResult(mResult);
		}
		if (takeContentChanged() || mResult == null) {
			forceLoad();
		}
	}

	@Override
	protected void onForceLoad() {
		cancelCurrent();
		final ProgressPromiseLoader<TData, TProgress> loader = this;
		// Holds this load's canceller, so the delivering step can tell whether its load is still
		// the current one.
		final Canceller[] self = new Canceller[1];
		final Canceller canceller = Promises.when(new WhenCallback<TData>() {
			@Override
			public Deferred<TData> run(@NonNull WhenParams params) throws Exception {
				// The factory is called inside the step, so what it throws fails the load as a
				// Result.
				return mFactory.createPromise(loader).get(params);
			}
		}).then(new ThenCallback<TData, Void>() {
			@Override
			public Deferred<Void> run(final ThenParams<TData> params) {
				// Delivery goes through the UI thread, where mCanceller and mResult are read and
				// written.
				return Dispatcher.getMainDispatcher().call(new Callable<Void>() {
					@Override
					public Void call() {
						// Only the newest load delivers; a cancelled one has been replaced.
						if (mCanceller != self[0]) {
							return null;
						}
						mCanceller = null;
						// A failure or a cancellation is delivered as a Result too, not thrown.
						mResult = params.asResult();
						deliverResult(mResult);
						return null;
					}
				});
			}
		}).submit();
		self[0] = canceller;
		mCanceller = canceller;
	}

	@Override
	protected boolean onCancelLoad() {
		// True only when a load was running; that load's outcome is then dropped.
		return cancelCurrent();
	}

	@Override
	protected void onReset() {
		cancelCurrent();
		// Cleared so that the next start loads anew.
		mResult = null;
	}

	private boolean cancelCurrent() {
		final Canceller canceller = mCanceller;
		// Cleared before cancelling, so the cancelled load's delivery no longer matches and is
		// dropped.
		mCanceller = null;
		if (canceller == null) {
			return false;
		}
		canceller.cancel();
		return true;
	}
}
