/*
 * Holds a layer package that is filled in by index. The size is fixed at construction, while
 * isEmpty and get reflect only the items already set, and get returns null for any other index.
 */
package tv.dratenix.napis

import android.support.v4.util.ArrayMap

class MutableAnnotationLayerUploadPackage(
    override val size: Int
) : AnnotationLayerUploadPackage {
    private val items = ArrayMap<Int, AnnotationLayerUploadPackage.Item>()

    override fun isEmpty(): Boolean = items.isEmpty()

    override operator fun get(index: Int) = items.get(index)

    operator fun set(index: Int, item: AnnotationLayerUploadPackage.Item) {
        items.put(index, item)
    }
}
