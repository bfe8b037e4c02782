package tv.dratenix.promise;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import tv.dratenix.support.LoiLog;

/**
 * A chain of steps that runs only when it is submitted, or taken into a running chain with get.
 * The steps run one after another on the thread that runs the chain; a step that returns a
 * deferred still to be completed (work posted to the UI thread) is waited for. A cancelled chain
 * skips its success and failure steps; then, finish and watch steps still run and see it
 * cancelled. What the steps push onto the scope is closed when the submitted chain has ended.
 */
public abstract class Promise<T> {
	private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger();

		@Override
		public Thread newThread(@NonNull Runnable r) {
			Thread thread = new Thread(r, "promise-" + mCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});

	Promise() {
	}

	/** Runs the chain within a run; never throws an Exception, which becomes a failed result. */
	@NonNull
	abstract Result<T> run(@NonNull Execution execution);

	/** Runs the callback with the value when this succeeded; failure and cancel pass by. */
	public final <R> Promise<R> succeeded(@NonNull final SuccessCallback<T, R> callback) {
		final Promise<T> upstream = this;
		return new Promise<R>() {
			@NonNull
			@Override
			Result<R> run(@NonNull final Execution execution) {
				final Result<T> result = upstream.run(execution);
				if (!result.isSucceeded()) {
					return result.cast();
				}
				return execution.call(new Callable<Deferred<R>>() {
					@Override
					public Deferred<R> call() throws Exception {
						return callback.run(new SuccessParams<>(result.getValue(), execution.getCancelToken(), execution.getScope(), execution.getTag()));
					}
				});
			}
		};
	}

	/** Runs the callback when this failed, and takes its outcome instead; cancel passes by. */
	public final Promise<T> failed(@NonNull final FailCallback<T> callback) {
		final Promise<T> upstream = this;
		return new Promise<T>() {
			@NonNull
			@Override
			Result<T> run(@NonNull final Execution execution) {
				final Result<T> result = upstream.run(execution);
				if (!result.isFailed()) {
					return result;
				}
				return execution.call(new Callable<Deferred<T>>() {
					@Override
					public Deferred<T> call() throws Exception {
						return callback.run(new StepParams<>(result, execution));
					}
				});
			}
		};
	}

	/** Runs the callback whatever this ended in, and takes its outcome. */
	public final <R> Promise<R> then(@NonNull final ThenCallback<T, R> callback) {
		final Promise<T> upstream = this;
		return new Promise<R>() {
			@NonNull
			@Override
			Result<R> run(@NonNull final Execution execution) {
				final Result<T> result = upstream.run(execution);
				return execution.call(new Callable<Deferred<R>>() {
					@Override
					public Deferred<R> call() throws Exception {
						return callback.run(new StepParams<>(result, execution));
					}
				});
			}
		};
	}

	/** Runs the callback whatever this ended in; the outcome passes on unless the callback throws. */
	public final Promise<T> finish(@NonNull final FinishCallback<T> callback) {
		final Promise<T> upstream = this;
		return new Promise<T>() {
			@NonNull
			@Override
			Result<T> run(@NonNull Execution execution) {
				final Result<T> result = upstream.run(execution);
				try {
					callback.run(new StepParams<>(result, execution));
				} catch (Exception e) {
					return execution.failure(e);
				}
				return result;
			}
		};
	}

	/** Lets the callback see the outcome, which passes on unless the callback throws. */
	public final Promise<T> watch(@NonNull final WatchCallback<T> callback) {
		final Promise<T> upstream = this;
		return new Promise<T>() {
			@NonNull
			@Override
			Result<T> run(@NonNull Execution execution) {
				final Result<T> result = upstream.run(execution);
				try {
					callback.run(new StepParams<>(result, execution));
				} catch (Exception e) {
					return execution.failure(e);
				}
				return result;
			}
		};
	}

	/** Replaces the value of a success. */
	public final <R> Promise<R> exchange(final R value) {
		final Promise<T> upstream = this;
		return new Promise<R>() {
			@NonNull
			@Override
			Result<R> run(@NonNull Execution execution) {
				final Result<T> result = upstream.run(execution);
				if (!result.isSucceeded()) {
					return result.cast();
				}
				return execution.success(value);
			}
		};
	}

	/**
	 * Runs this again and again until the callback answers true; the last round's outcome is the
	 * loop's. The rounds share one counter (RepeatParams.getIndex, UntilParams.getIndex) that only
	 * they move. A cancelled chain ends the loop.
	 */
	public final Promise<T> until(@NonNull final UntilCallback callback) {
		final Promise<T> upstream = this;
		return new Promise<T>() {
			@NonNull
			@Override
			Result<T> run(@NonNull Execution outer) {
				final Execution execution = outer.withIndex(new AtomicInteger());
				while (true) {
					final Result<T> result = upstream.run(execution);
					final Result<Boolean> stop = execution.call(new Callable<Deferred<Boolean>>() {
						@Override
						public Deferred<Boolean> call() throws Exception {
							return callback.run(new LoopParams(result, execution));
						}
					});
					if (!stop.isSucceeded()) {
						return stop.cast();
					}
					if (Boolean.TRUE.equals(stop.getValue()) || execution.isCanceled()) {
						return result;
					}
				}
			}
		};
	}

	/** The same chain, run on the given executor; the chain that takes it in waits for it. */
	public final Promise<T> promiseOn(@NonNull final Executor executor) {
		final Promise<T> upstream = this;
		return new Promise<T>() {
			@NonNull
			@Override
			Result<T> run(@NonNull Execution execution) {
				return upstream.runOn(executor, execution).asResult();
			}
		};
	}

	/** Starts the chain on a background thread. */
	@NonNull
	public final Canceller submit() {
		return submitOn(DEFAULT_EXECUTOR);
	}

	/** Starts the chain on the executor; its scope is closed when it has ended. */
	@NonNull
	public final Canceller submitOn(@NonNull Executor executor) {
		final Execution.Token token = new Execution.Token(null);
		final ArrayCloseableStack scope = new ArrayCloseableStack();
		final Execution execution = new Execution(token, scope, null, new AtomicInteger());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Result<T> result = Promise.this.run(execution);
					if (result.isFailed()) {
						LoiLog.d("Promise failed.", result.getException());
					}
				} finally {
					closeQuietly(scope);
				}
			}
		});
		return token;
	}

	/** Runs the chain here, as a part of the chain that the parent state belongs to. */
	@NonNull
	public final Deferred<T> get(@NonNull TaggedCancelState parent) {
		return Defer.of(run(child(parent)));
	}

	/** Runs the chain on the executor, as a part of the parent's chain, and waits for it. */
	@NonNull
	public final Deferred<T> getOn(@NonNull Executor executor, @NonNull Tagged parent) {
		return Defer.of(runOn(executor, child(parent)).asResult());
	}

	@NonNull
	private Deferred<T> runOn(@NonNull Executor executor, @NonNull final Execution execution) {
		final Deferred<T> deferred = new Deferred<>();
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Result<T> result = null;
					try {
						result = Promise.this.run(execution);
					} finally {
						deferred.complete(result != null ? result : execution.<T>failure(new IllegalStateException("Chain ended abnormally.")));
					}
				}
			});
		} catch (RuntimeException e) {
			deferred.complete(execution.<T>failure(e));
		}
		return deferred;
	}

	@NonNull
	private static Execution child(@NonNull Tagged parent) {
		final CancelToken parentToken = parent instanceof TaggedCancelState
			? ((TaggedCancelState) parent).getCancelToken() : null;
		final ArrayCloseableStack scope = parent instanceof ExecutionContext
			? ((ExecutionContext) parent).getScope() : new ArrayCloseableStack();
		final AtomicInteger index = parent instanceof EntryParams
			? ((EntryParams) parent).getIndex() : new AtomicInteger();
		return new Execution(new Execution.Token(parentToken), scope, parent.getTag(), index);
	}

	static void closeQuietly(@NonNull ArrayCloseableStack scope) {
		try {
			scope.close();
		} catch (IOException | RuntimeException e) {
			LoiLog.w("Failed to close the scope.", e);
		}
	}

	/** A chain that starts with the callback. */
	static <T> Promise<T> start(@NonNull final WhenCallback<T> callback) {
		return new Promise<T>() {
			@NonNull
			@Override
			Result<T> run(@NonNull final Execution execution) {
				if (execution.isCanceled()) {
					return Results.cancel();
				}
				return execution.call(new Callable<Deferred<T>>() {
					@Override
					public Deferred<T> call() throws Exception {
						return callback.run(execution);
					}
				});
			}
		};
	}

	/**
	 * A chain that runs all the chains at once and succeeds with their values in their order; the
	 * first failure (in that order) fails it, after all of them have ended.
	 */
	static <T> Promise<List<T>> all(@NonNull final List<? extends Promise<? extends T>> promises) {
		return new Promise<List<T>>() {
			@NonNull
			@Override
			Result<List<T>> run(@NonNull Execution execution) {
				final ArrayList<Deferred<? extends T>> started = new ArrayList<>(promises.size());
				for (Promise<? extends T> promise : promises) {
					started.add(promise.runOn(DEFAULT_EXECUTOR, execution));
				}
				final ArrayList<T> values = new ArrayList<>(started.size());
				Result<List<T>> outcome = null;
				for (Deferred<? extends T> deferred : started) {
					final Result<? extends T> result = deferred.asResult();
					if (outcome == null && !result.isSucceeded()) {
						outcome = execution.adopt(result).cast();
					}
					values.add(result.getValue());
				}
				return outcome != null ? outcome : execution.<List<T>>success(values);
			}
		};
	}

	/** A chain with a known outcome. */
	static <T> Promise<T> of(@NonNull final Result<T> outcome) {
		return new Promise<T>() {
			@NonNull
			@Override
			Result<T> run(@NonNull Execution execution) {
				return execution.adopt(outcome);
			}
		};
	}
}
