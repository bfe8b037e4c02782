/*
 * A read-only clip collection that can be looked up by list position or by clip id.
 */
package tv.dratenix.loilonote.model.clip

interface ClipStore : Iterable<Clip> {
    val count: Int

    operator fun get(position: Int): Clip

    operator fun get(clipId: String): Clip?

    fun isEmpty(): Boolean
}
