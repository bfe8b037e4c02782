/*
 * Creates a Promise of TData from a ProgressPromiseLoader typed by data and progress.
 */
package tv.dratenix.promise.support;

import android.support.annotation.NonNull;

import tv.dratenix.promise.Promise;

public interface ProgressPromiseFactory<TData, TProgress> {
	@NonNull
	Promise<TData> createPromise(@NonNull final ProgressPromiseLoader<TData, TProgress> loader);
}
