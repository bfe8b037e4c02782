/*
 * Describes an image source that is loaded on demand by mipmap level. A caller asks for a level,
 * passing the level already shown and a progress callback, and gets a promise back. Registered
 * observers are told through onContentUpdated.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import tv.dratenix.promise.Promise
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

interface LazyLoadingImageSource {
    val hasImage: Boolean
    val emptyBackgroundColor: Int

    fun registerObserver(observer: Observer)
    fun unregisterObserver(observer: Observer)

    fun promiseGetImage(context: Context,
                        requestLevel: MipmapLevel,
                        currentLevel: MipmapLevel?,
                        onProgress: (MipmapProgress) -> Unit): Promise<Unit>


    interface Observer {
        fun onContentUpdated()
    }
}
