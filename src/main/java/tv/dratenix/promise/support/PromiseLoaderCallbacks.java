/*
 * Support-library loader callbacks whose loader result type is Result of TData.
 */
package tv.dratenix.promise.support;

import android.support.v4.app.LoaderManager;

import tv.dratenix.promise.Result;

public interface PromiseLoaderCallbacks<TData> extends LoaderManager.LoaderCallbacks<Result<TData>> {
}
