package tv.dratenix.loilonote.model

import com.google.gson.JsonObject
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedString

/**
 * A teacher's account as the server nests it in another object, read the way the user lists read
 * theirs.
 */
object SimpleAccount {
    /**
     * Null when the object is missing or has no id.
     */
    fun from(json: JsonObject?): UserTag? {
        // A null object yields null at once, so callers never see an account built from missing
        // data.
        json ?: return null
        val id = json.getNamedLong("id")
        // A zero id counts as no account, and null is returned, not a user.
        if (id == 0L) return null
        // A missing username becomes an empty string rather than failing the read.
        val username = json.getNamedString("username") ?: ""
        return UserTag(id, UserNameFormatter.formatName(username, json.getNamedString("first_name"),
                json.getNamedString("last_name"), json.getNamedString("lang")), username, true)
    }
}
