/*
 * Records a title change from originalTitle to newTitle, together with a count.
 */
package tv.dratenix.loilonote.session

class RenameInfo(
        val originalTitle: String,
        val newTitle: String,
        val count: Int
)
