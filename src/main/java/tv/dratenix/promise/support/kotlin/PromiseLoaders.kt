package tv.dratenix.promise.support.kotlin

import android.content.Context
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Result
import tv.dratenix.promise.support.ProgressPromiseFactory
import tv.dratenix.promise.support.ProgressPromiseLoader
import tv.dratenix.promise.support.ProgressPromiseLoaderCallbacks

//
// Loaders that run a promise...
//

// The block builds the promise in the background, so what it throws fails the load.
fun <T> createPromiseLoader(context: Context?, promise: (Loader<Result<T>>) -> Promise<T>): Loader<Result<T>> {
    // A null context fails at once with IllegalArgumentException. The progress type is Unit
    // because no progress callbacks are given.
    return ProgressPromiseLoader<T, Unit>(
        requireNotNull(context),
        ProgressPromiseFactory<T, Unit> { promise(it) },
        null
    )
}

@JvmName("createPromiseLoaderOf")
fun <T> Context?.createPromiseLoader(promise: (Loader<Result<T>>) -> Promise<T>): Loader<Result<T>> {
    return createPromiseLoader(this, promise)
}

// The callbacks get progress from the start only when attached is true (the fragment is
// started); attachProgressCallback and detachProgressCallback move them later.
fun <T, P> createProgressPromiseLoader(
    context: Context?,
    callbacks: ProgressPromiseLoaderCallbacks<T, P>,
    attached: Boolean,
    promise: (ProgressPromiseLoader<T, P>) -> Promise<T>
): Loader<Result<T>> {
    // A null context fails at once with IllegalArgumentException.
    return ProgressPromiseLoader(
        requireNotNull(context),
        ProgressPromiseFactory<T, P> { promise(it) },
        if (attached) callbacks else null
    )
}

@JvmName("createProgressPromiseLoaderOf")
fun <T, P> Context?.createProgressPromiseLoader(
    callbacks: ProgressPromiseLoaderCallbacks<T, P>,
    attached: Boolean,
    promise: (ProgressPromiseLoader<T, P>) -> Promise<T>
): Loader<Result<T>> {
    return createProgressPromiseLoader(this, callbacks, attached, promise)
}

@Suppress("UNCHECKED_CAST")
fun <T, P> attachProgressCallback(loaderManager: LoaderManager, id: Int, callbacks: ProgressPromiseLoaderCallbacks<T, P>) {
    (loaderManager.getLoader<Result<T>>(id) as? ProgressPromiseLoader<T, P>)?.attachProgressCallbacks(callbacks)
}

@JvmName("attachProgressCallbackOf")
fun <T, P> LoaderManager.attachProgressCallback(id: Int, callbacks: ProgressPromiseLoaderCallbacks<T, P>) {
    attachProgressCallback(this, id, callbacks)
}

/**
 * Detaches whatever callbacks the loader with the id holds; a missing or other kind of loader is
 * ignored.
 */
fun <T, P> detachProgressCallback(loaderManager: LoaderManager, id: Int, callbacks: ProgressPromiseLoaderCallbacks<T, P>) {
    (loaderManager.getLoader<Result<T>>(id) as? ProgressPromiseLoader<*, *>)?.detachProgressCallbacks()
}

@JvmName("detachProgressCallbackOf")
fun <T, P> LoaderManager.detachProgressCallback(id: Int, callbacks: ProgressPromiseLoaderCallbacks<T, P>) {
    detachProgressCallback(this, id, callbacks)
}

// Cancels the running load of the loader with the id, if there is one.
fun cancelLoader(loaderManager: LoaderManager, id: Int) {
    // Nothing happens when there is no loader with the id.
    loaderManager.getLoader<Any>(id)?.cancelLoad()
}

@JvmName("cancelLoaderOf")
fun LoaderManager.cancelLoader(id: Int) {
    cancelLoader(this, id)
}
