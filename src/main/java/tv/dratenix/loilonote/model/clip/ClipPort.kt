/*
 * Maps each clip side to its outward unit normal, with positive Y pointing down, so TOP gives -1.
 */
package tv.dratenix.loilonote.model.clip

enum class ClipPort {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    fun toUnitNormalX() = when (this) {
        TOP, BOTTOM -> 0.0f
        RIGHT -> 1.0f
        else -> -1.0f
    }

    fun toUnitNormalY() = when (this) {
        TOP -> -1.0f
        BOTTOM -> 1.0f
        else -> 0.0f
    }
}
