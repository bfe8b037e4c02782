/*
 * A plain user record whose name is formatted again on every read; toTag copies that name into a
 * UserTag.
 */
package tv.dratenix.loilonote.model

class User(val userId: Long, val signInId: String, val firstName: String?, val lastName: String?, val lang: String?, val isTeacher: Boolean) {
    fun toTag() = UserTag(userId, name, signInId, isTeacher)
    
    val name: String
        get() = UserNameFormatter.formatName(signInId, firstName, lastName, lang)
}
