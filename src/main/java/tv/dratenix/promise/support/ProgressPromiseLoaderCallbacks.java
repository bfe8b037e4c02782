/*
 * Promise loader callbacks with one extra hook that receives a progress value for a loader id.
 */
package tv.dratenix.promise.support;

import android.support.annotation.NonNull;

public interface ProgressPromiseLoaderCallbacks<TData, TProgress> extends PromiseLoaderCallbacks<TData> {
	void onLoaderProgress(final int id, @NonNull final TProgress args);
}
