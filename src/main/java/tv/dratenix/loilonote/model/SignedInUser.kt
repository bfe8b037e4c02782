/*
 * Contract for the signed-in session, which exposes both a personal user and a generic user, each
 * with its own token. The renewal and impersonate calls take a user, an auth token, an API version
 * and school details, and return a new SignedInToken. The expire and invalidate calls drop tokens
 * or users, and replaceServer switches the server identity. toJsonString serialises the state and
 * may throw IOException.
 */
package tv.dratenix.loilonote.model

import java.io.IOException
import tv.dratenix.napis.ServerIdentity
import tv.dratenix.napis.SignedInToken

interface SignedInUser {
  val user: User
  val token: SignedInToken
  val genericToken: SignedInToken
  val schoolName: String
  val schoolDocumentGroupId: Long?
  val teacherDocumentGroupId: Long?
  val apiVersion: Long
  val credential: Credential
  val isGenericUser: Boolean
  val isPersonalized: Boolean

  fun replaceServer(server: ServerIdentity)
  fun renewalUser(
    personalUser: User,
    authToken: String,
    apiVersion: Long,
    schoolName: String,
    schoolDocumentGroupId: Long?,
    teacherDocumentGroupId: Long?
  ): SignedInToken
  fun expireToken(authToken: String)
  val server: ServerIdentity
  fun impersonate(
    personalUser: User,
    authToken: String,
    apiVersion: Long,
    schoolName: String,
    schoolDocumentGroupId: Long?,
    teacherDocumentGroupId: Long?
  ): SignedInToken
  val genericUser: User
  fun invalidate()
  fun invalidateUser()
  fun invalidateGenericUser()
  fun renewalGenericUser(genericUser: User, authToken: String, apiVersion: Long, schoolName: String): SignedInToken
  fun expireGenericToken(authToken: String)

  @Throws(IOException::class)
  fun toJsonString(): String
}
