/*
 * Callback that appends each AssetTag it receives to the assets list.
 */
package tv.dratenix.loilonote.model

internal class NoteSerializerReadAssets1(private val assets: ArrayList<AssetTag>) : (AssetTag) -> Unit {
    override fun invoke(it: AssetTag) {
        assets.add(it)
    }
}
