/*
 * Contract for a material box entry: a key, display name, rename, optional caption and lazily
 * loaded image.
 */
package tv.dratenix.loilonote.model

import android.content.Context

interface MaterialBoxItem : LazyLoadingImageSource {
    val key: String
    fun isFolder(): Boolean
    val displayName: String
    fun rename(newName: String)
    fun getCaption(context: Context): String?
}
