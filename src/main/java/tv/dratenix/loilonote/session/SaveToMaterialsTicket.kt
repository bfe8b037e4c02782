/*
 * Describes one save-to-materials request: the target course and folder token, the material name,
 * the author, and the document.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserTag

class SaveToMaterialsTicket(
        val courseId: Long,
        val folderToken: String,
        val materialName: String,
        val author: UserTag,
        val document: String
)
