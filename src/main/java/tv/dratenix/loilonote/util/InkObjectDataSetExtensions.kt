/*
 * Flattens an ink data set into an ImmutableInkObjectDataSet with the same generation, width and
 * height. Unless the base is ignored or tryGetBase gives null, the base objects come first,
 * followed by the trimmed contents.
 */
package tv.dratenix.loilonote.util

import tv.dratenix.rendering.ink.ImmutableInkObjectDataSet
import tv.dratenix.rendering.ink.InkObjectData
import tv.dratenix.rendering.ink.InkObjectDataSet

fun InkObjectDataSet.simplify(): InkObjectDataSet {
    val base = tryGetBase()
    if (isIgnoreBase || base == null) {
        // The base is ignored or absent.
        return ImmutableInkObjectDataSet(generation, width, height, trimContents())
    }

    val objects = arrayListOf<InkObjectData>()
    objects.addAll(base)
    objects.addAll(trimContents())
    return ImmutableInkObjectDataSet(generation, width, height, objects)
}
