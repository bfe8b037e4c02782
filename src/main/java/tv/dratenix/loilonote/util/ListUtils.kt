/*
 * Two list helpers: a linear search for the element with the smallest distance, and a
 * concatenation that copies only when both sides have elements.
 */
package tv.dratenix.loilonote.util

inline
fun <R : kotlin.Comparable<R>, T> List<T>.indexOfNearest (distance: (T) -> R): Int {
    val count = size
    if (count <= 0) return -1
    var indexOfNearest = 0
    var nearest = distance(get(0))
    for (i in 1..count - 1) {
        val value = distance(get(i))
        // The strict comparison keeps the earliest of equal minima: distances [3, 1, 1] give index
        // 1.
        if (nearest > value) {
            indexOfNearest = i
            nearest = value
        }
    }
    return indexOfNearest
}

fun <E> List<E>?.concat(other: List<E>?): List<E> {
    val hasFirst = this?.size ?: 0 > 0
    val hasSecond = other?.size ?: 0 > 0
    // A new list is built only here; in every other case one of the inputs is returned as is, so
    // later changes to that list show through.
    if (hasFirst && hasSecond) {
        val merged = ArrayList<E>((this?.size ?: 0) + (other?.size ?: 0))
        this?.let { merged.addAll(it) }
        other?.let { merged.addAll(it) }
        return merged
    }
    if (hasFirst) return this!!
    if (other != null) return other
    return this ?: emptyList()
}
