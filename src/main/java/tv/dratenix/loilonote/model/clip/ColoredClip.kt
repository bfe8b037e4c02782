/*
 * Marks a clip whose color can be read and replaced.
 */
package tv.dratenix.loilonote.model.clip

interface ColoredClip {
    var color: Int
}
