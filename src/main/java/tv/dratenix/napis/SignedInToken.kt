/*
 * Immutable sign-in state holding a server, an optional auth token and an API version, where a
 * null token means expired. Every change returns a new instance.
 */
package tv.dratenix.napis

class SignedInToken(val server: ServerIdentity, private val _authToken: String?, val apiVersion: Long) {
    val authToken: String
        get() = _authToken ?: throw AuthTokenExpiredException()

    val isExpired: Boolean
        get() = _authToken == null

    /**
     * Only a matching current token clears it, so expiring with an older token leaves a renewed
     * one in place.
     */
    fun expire(authToken: String): SignedInToken {
        if (_authToken == null) {
            return this
        }

        if (_authToken != authToken) {
            return this
        }

        return SignedInToken(server, null, apiVersion)
    }

    fun renewal(authToken: String, apiVersion: Long): SignedInToken {
        return SignedInToken(server, authToken, apiVersion)
    }

    fun resetApiVersion(apiVersion: Long): SignedInToken {
        return SignedInToken(server, _authToken, apiVersion)
    }

    /**
     * Reads authToken, so this throws AuthTokenExpiredException when already expired.
     */
    fun replaceServer(server: ServerIdentity): SignedInToken {
        return SignedInToken(server, authToken, apiVersion)
    }
}
