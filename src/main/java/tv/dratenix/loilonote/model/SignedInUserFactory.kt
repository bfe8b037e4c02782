/*
 * Builds, restores and serializes signed-in sessions in two forms: a generic login that can later
 * impersonate a personal user, and a plain personal login. create picks the form from a flag. Each
 * form's toJsonString writes an object with is_generic, user, token, school_name and optional
 * group IDs. fromJsonString reads that object back, takes the password from a Credential (it is
 * not written to JSON), and rejects data whose sign-in ID differs. Each session guards its mutable
 * state with its own ReentrantLock. Signing out nulls the token, school ID and password, after
 * which guarded accessors throw SignedOutException.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.stream.JsonWriter
import java.io.StringWriter
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import tv.dratenix.napis.ServerIdentity
import tv.dratenix.napis.ServerInformation
import tv.dratenix.napis.SignedInToken
import tv.dratenix.utils.Json
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

/**
 * [SignedInUser] のファクトリ.
 */
object SignedInUserFactory {
  /**
   * [SignedInUser] を生成する.
   *
   * @param isGeneric `true` なら総合ログインユーザを対象とする
   * @param schoolId ユーザの学校 ID
   * @param password ユーザのパスワード
   * @param user ユーザ (利用者) データ
   * @param token 認証トークン
   * @param schoolName 学校名
   * @param schoolDocumentGroupId 学校のノートグループ
   * @param teacherDocumentGroupId ユーザの先生ノートグループ
   * @return 生成された [SignedInUser] オブジェクト
   */
  fun create(isGeneric: Boolean,
             schoolId: String,
             password: String,
             user: User,
             token: SignedInToken,
             schoolName: String,
             schoolDocumentGroupId: Long,
             teacherDocumentGroupId: Long?): SignedInUser
  {
    // The generic branch drops both group IDs; a generic session only gets group IDs later,
    // through impersonate.
    return when (isGeneric) {
      true -> @Suppress("DEPRECATION")
              GenericSignedInUser(schoolId, password, user, token, schoolName)
      false -> PersonalSignedInUser(schoolId, password, user, token, schoolName, schoolDocumentGroupId, teacherDocumentGroupId)
    }
  }

  /**
   * JSON 文字列から [SignedInUser] オブジェクトを生成する.
   *
   * @param jsonString JSON 文字列
   * @param with サインイン ID の照合とパスワードに使う [Credential] オブジェクト
   * @return [SignedInUser] オブジェクト, もしデータ異常が発生したら `null`
   */
  @Suppress("DEPRECATION")
  fun fromJsonString(context: Context, jsonString: String, with: Credential): SignedInUser? {
    // toJsonString never writes the password, so a Credential without one cannot restore a session
    // and yields null.
    val password = with.password ?: return null
    // Input that does not parse to a JSON object returns null instead of throwing.
    val json = Json.parse(jsonString).safeAsJsonObject() ?: return null
    val isGeneric = json.getNamedBoolean("is_generic")
    val userJson = json.getNamedObject("user") ?: return null
    val user = userFromJsonObject(userJson) ?: return null
    // The stored session must belong to the user the credential names; a different sign-in ID
    // discards it.
    if (user.signInId != with.signInId) return null
    val tokenJson = json.getNamedObject("token") ?: return null
    val token = tokenFromJsonObject(context, tokenJson) ?: return null
    // A missing school name becomes an empty string rather than rejecting the data.
    val schoolName = json.getNamedString("school_name") ?: ""
    // The top-level key, which toJsonString writes, takes precedence; otherwise the value nested
    // in the user object is used.
    val schoolDocumentGroupId =
            if (json.has("school_document_group_id"))
              json.getNamedLong("school_document_group_id")
            else userJson.getNamedLong("school_document_group_id")
    // Only teachers carry a teacher group; for non-teachers it is always null regardless of stored
    // data. In a generic session the impersonated user decides.
    val isTeacher =
            if (isGeneric) json.getNamedObject("impersonate_user")?.getNamedBoolean("is_teacher") == true
            else user.isTeacher
    // For example, is_teacher false with teacher_document_group_id 42 still gives null here.
    val teacherDocumentGroupId =
            if (isTeacher) (
                if (json.has("teacher_document_group_id"))
                  json.getNamedLong("teacher_document_group_id")
                else userJson.getNamedLong("teacher_document_group_id"))
            else null

    if (isGeneric) {
      // The school ID also comes from the credential, because toJsonString does not write it.
      val genericUser = GenericSignedInUser(with.schoolId, password, user, token, schoolName)

      // The impersonated user and token are optional; if either is missing or fails to parse, the
      // generic session is returned without impersonation instead of failing the restore.
      val impersonateUserJson = json.getNamedObject("impersonate_user")
      val impersonateUser = when (impersonateUserJson != null) {
        true -> userFromJsonObject(impersonateUserJson)
        false -> null
      }
      val impersonateTokenJson = json.getNamedObject("impersonate_token")
      val impersonateToken = when (impersonateTokenJson != null) {
        true -> tokenFromJsonObject(context, impersonateTokenJson)
        false -> null
      }

      // Only the auth token and API version of the stored impersonate token are passed on;
      // impersonate rebuilds the personal token on the generic token's server.
      if (impersonateUser != null && impersonateToken != null) {
        genericUser.impersonate(
                impersonateUser,
                impersonateToken.authToken,
                impersonateToken.apiVersion,
                schoolName,
                schoolDocumentGroupId,
                teacherDocumentGroupId)
      }

      return genericUser
    }
    else return PersonalSignedInUser(with.schoolId, password, user, token, schoolName, schoolDocumentGroupId, teacherDocumentGroupId)
  }

  /**
   * Writes fields into an object the caller has already opened and must close; the keys match
   * those userFromJsonObject reads.
   */
  private fun appendJsonObjectTo(user: User, jw: JsonWriter) {
    jw.run {
      name("user_id").value(user.userId)
      name("sign_in_id").value(user.signInId)
      name("first_name").value(user.firstName)
      name("last_name").value(user.lastName)
      name("lang").value(user.lang)
      name("is_teacher").value(user.isTeacher)
    }
  }

  /**
   * Returns null when sign_in_id is absent or user_id is 0; the names, lang and teacher flag are
   * passed through as read.
   */
  private fun userFromJsonObject(userJson: JsonObject): User? {
    return run {
      // return@run leaves only the run block, making the whole expression null.
      val signInId = userJson.getNamedString("sign_in_id") ?: return@run null
      val userId = userJson.getNamedLong("user_id")
      // user_id が欠けている (0) ユーザは無効とみなす
      if (userId == 0L) return@run null
      val firstName = userJson.getNamedString("first_name")
      val lastName = userJson.getNamedString("last_name")
      val lang = userJson.getNamedString("lang")
      val isTeacher = userJson.getNamedBoolean("is_teacher")

      User(
              userId,
              signInId,
              firstName,
              lastName,
              lang,
              isTeacher)
    }
  }

  /**
   * server_url holds the frontend URL, which tokenFromJsonObject feeds back to
   * ServerInformation.create to rebuild the server.
   */
  private fun appendJsonObjectTo(token: SignedInToken, jw: JsonWriter) {
    jw.run {
      name("server_id").value(token.server.id)
      name("server_url").value(token.server.frontendUrl)
      name("auth_token").value(token.authToken)
      name ("api_version").value(token.apiVersion)
    }
  }

  /**
   * Any exception thrown while building the server or token becomes null, so fromJsonString treats
   * it like any other bad data.
   */
  fun tokenFromJsonObject(context: Context, tokenJson: JsonObject): SignedInToken? {
    return try {
      val frontendUrl = tokenJson.getNamedString("server_url")
      val serverInfo = ServerInformation.create(context, frontendUrl)
      val serverId = tokenJson.getNamedLong("server_id")
      val server = ServerIdentity(serverId, serverInfo)
      val authToken = tokenJson.getNamedString("auth_token")
      val apiVersion = tokenJson.getNamedLong("api_version")
      return SignedInToken(server, authToken, apiVersion)
    } catch (e: Exception) { null }
  }

  /**
   * Holds two layers: the generic login (user, token, school ID, password) and an optional
   * personal identity set by impersonate. user and token refer to the personal layer, genericUser
   * and genericToken to the generic one.
   */
  private class GenericSignedInUser(schoolId: String, password: String, genericUser: User, genericToken: SignedInToken, schoolName: String): SignedInUser {
    /**
     * The lock must be reentrant because locked members call other locked members, for example
     * credential calls ensureGenericToken and toJsonString reads isPersonalized.
     */
    private val lock = ReentrantLock()
    /**
     * Nullable so that invalidateGenericUser can clear the credentials.
     */
    private var schoolId: String? = schoolId
    private var password: String? = password
    @Suppress("LeakingThis")
    private var _apiVersion: Long = genericToken.apiVersion
    private var _schoolName: String = schoolName
    private var _genericUser: User = genericUser
    private var _genericToken: SignedInToken? = genericToken
    private var _personalUser: User? = null
    private var _personalToken: SignedInToken? = null
    /**
     * Both group IDs stay null until impersonate or renewalUser sets them.
     */
    private var _schoolDocumentGroupId: Long? = null
    private var _teacherDocumentGroupId: Long? = null

    /**
     * The session counts as signed in only while the token, school ID and password are all
     * present.
     */
    private fun ensureGenericToken() {
      lock.withLock {
        if (_genericToken == null ||
                schoolId == null ||
                password == null)
          throw SignedOutException()
      }
    }

    private fun ensurePersonalToken() {
      lock.withLock {
        if (_personalToken == null) throw SignedOutException()
      }
    }

    override val server: ServerIdentity
      get() {
        return lock.withLock {
          // The personal server wins when impersonating; after invalidateGenericUser both tokens
          // are null and the !! throws.
          _personalToken?.server ?: _genericToken!!.server
        }
      }

    /**
     * Safe calls leave a cleared token null, so replacing the server after sign-out changes
     * nothing.
     */
    override fun replaceServer(server: ServerIdentity) {
      lock.withLock {
        _genericToken = _genericToken?.replaceServer(server)
        _personalToken = _personalToken?.replaceServer(server)
      }
    }

    /**
     * Clears the whole session, generic credentials included, not just the personal layer.
     */
    override fun invalidate() {
      invalidateGenericUser()
    }

    override val apiVersion: Long
      get() = lock.withLock { _apiVersion }

    override val credential: Credential
      get() {
        return lock.withLock {
          ensureGenericToken()
          // schoolId!! holds because ensureGenericToken has just checked it under the same lock.
          Credential(schoolId!!, _genericUser.signInId, password)
        }
      }

    override val schoolName: String
      get() = lock.withLock { _schoolName }

    override val schoolDocumentGroupId: Long?
      get() = lock.withLock { _schoolDocumentGroupId }
    override val teacherDocumentGroupId: Long?
      get() = lock.withLock { _teacherDocumentGroupId }

    @Suppress("DEPRECATION")
    override val isGenericUser: Boolean
      get() = true

    override val genericUser: User
      get() {
        return lock.withLock {
          _genericUser
        }
      }

    override val genericToken: SignedInToken
      get() {
        return lock.withLock {
          ensureGenericToken()
          _genericToken!!
        }
      }

    /**
     * The personal token is cleared first; _personalUser and the group IDs are kept.
     */
    override fun invalidateGenericUser() {
      lock.withLock {
        invalidateUser()
        _genericToken = null
        schoolId = null
        password = null
      }
    }

    override fun expireGenericToken(authToken: String) {
      lock.withLock {
        ensureGenericToken()
        _genericToken = _genericToken!!.expire(authToken)
      }
    }

    /**
     * Updates only the generic layer and the shared API version; the personal token and group IDs
     * are left as they are.
     */
    override fun renewalGenericUser(genericUser: User, authToken: String, apiVersion: Long, schoolName: String): SignedInToken {
      return lock.withLock {
        ensureGenericToken()
        _apiVersion = apiVersion
        _genericUser = genericUser
        _genericToken = _genericToken!!.renewal(authToken, apiVersion)
        _schoolName = schoolName
        _genericToken!!
      }
    }

    /**
     * The personal token reuses the generic token's server. The generic token is reset to the same
     * API version, so both layers report one version.
     */
    override fun impersonate(personalUser: User, authToken: String, apiVersion: Long, schoolName: String, schoolDocumentGroupId: Long?, teacherDocumentGroupId: Long?): SignedInToken {
      return lock.withLock {
        ensureGenericToken()
        _apiVersion = apiVersion
        _genericToken = _genericToken!!.resetApiVersion(apiVersion)
        _personalUser = personalUser
        @Suppress("DEPRECATION")
        _personalToken = SignedInToken(_genericToken!!.server, authToken, apiVersion)
        _schoolName = schoolName
        @Suppress("NAME_SHADOWING")
        _schoolDocumentGroupId = when (schoolDocumentGroupId == 0.toLong()) {
          true -> null
          false -> schoolDocumentGroupId
        }
        _teacherDocumentGroupId = when (teacherDocumentGroupId == 0.toLong()) {
          true -> null
          false -> teacherDocumentGroupId
        }
        _personalToken!!
      }
    }

    override val isPersonalized: Boolean
      get() = lock.withLock { _personalToken != null }

    /**
     * Throws before the first impersonate; after invalidateUser it still returns the last
     * impersonated user.
     */
    override val user: User
      get() = lock.withLock { _personalUser!! }

    override val token: SignedInToken
      get() {
        return lock.withLock {
          ensurePersonalToken()
          _personalToken!!
        }
      }

    /**
     * Drops only the personal token, so isPersonalized becomes false while the generic login stays
     * usable.
     */
    override fun invalidateUser() {
      lock.withLock {
        _personalToken = null
      }
    }

    override fun expireToken(authToken: String) {
      lock.withLock {
        ensurePersonalToken()
        _personalToken = _personalToken!!.expire(authToken)
      }
    }

    /**
     * impersonate requires the generic token and invalidateGenericUser clears both tokens
     * together, which is what the !! on _genericToken below relies on.
     */
    override fun renewalUser(personalUser: User, authToken: String, apiVersion: Long, schoolName: String, schoolDocumentGroupId: Long?, teacherDocumentGroupId: Long?): SignedInToken {
      return lock.withLock {
        ensurePersonalToken()
        _apiVersion = apiVersion
        _genericToken = _genericToken!!.resetApiVersion(apiVersion)
        _personalUser = personalUser
        _personalToken = _personalToken!!.renewal(authToken, apiVersion)
        _schoolName = schoolName
        @Suppress("NAME_SHADOWING")
        _schoolDocumentGroupId = when (schoolDocumentGroupId == 0.toLong()) {
          true -> null
          false -> schoolDocumentGroupId
        }
        _teacherDocumentGroupId = when (teacherDocumentGroupId == 0.toLong()) {
          true -> null
          false -> teacherDocumentGroupId
        }
        _personalToken!!
      }
    }

    /**
     * The whole write runs under the lock, so the output is one consistent snapshot; a signed-out
     * session throws SignedOutException instead.
     */
    override fun toJsonString(): String {
      lock.withLock {
        return StringWriter().use { sw ->
          JsonWriter(sw).use { jw ->
            ensureGenericToken()
            jw.beginObject()
            jw.name("is_generic").value(true)
            jw.name("user").beginObject()
            appendJsonObjectTo(_genericUser, jw)
            jw.endObject()
            jw.name("token").beginObject()
            appendJsonObjectTo(_genericToken!!, jw)
            jw.endObject()
            jw.name("school_name").value(_schoolName)
            // Null group IDs are omitted; fromJsonString then falls back to the key nested in the
            // user object.
            _schoolDocumentGroupId?.let {
              jw.name("school_document_group_id").value(it)
            }
            _teacherDocumentGroupId?.let {
              jw.name("teacher_document_group_id").value(it)
            }
            // The impersonation pair is written only while a personal token exists, matching what
            // fromJsonString needs to re-impersonate.
            if (isPersonalized) {
              jw.run {
                name("impersonate_user").beginObject()
                appendJsonObjectTo(_personalUser!!, this)
                endObject()
                name("impersonate_token").beginObject()
                appendJsonObjectTo(_personalToken!!, this)
                endObject()
              }
            }
            jw.endObject()
            jw.flush()
          }
          sw.toString()
        }
      }
    }
  }

  /**
   * A single identity with no impersonation layer; every generic-only member throws
   * InvalidUserTypeException.
   */
  private class PersonalSignedInUser(schoolId: String, password: String, user: User, token: SignedInToken, schoolName: String, schoolDocumentGroupId: Long?, teacherDocumentGroupId: Long?): SignedInUser {
    private val lock = ReentrantLock()
    private var schoolId: String? = schoolId
    private var password: String? = password
    @Suppress("LeakingThis")
    private var _apiVersion: Long = token.apiVersion
    private var _user: User = user
    private var _token: SignedInToken? = token
    private var _schoolName: String = schoolName
    /**
     * As in impersonate, a group ID of 0 is stored as null.
     */
    private var _schoolDocumentGroupId: Long? = when (schoolDocumentGroupId == 0.toLong()) {
      true -> null
      false -> schoolDocumentGroupId
    }
    private var _teacherDocumentGroupId: Long? = when (teacherDocumentGroupId == 0.toLong()) {
      true -> null
      false -> teacherDocumentGroupId
    }

    /**
     * Signed in only while the token, school ID and password are all present.
     */
    fun ensureToken() {
      lock.withLock {
        if (_token == null || schoolId == null || password == null) throw SignedOutException()
      }
    }

    override val server: ServerIdentity
      get() = lock.withLock { _token!!.server }

    override fun replaceServer(server: ServerIdentity) {
      lock.withLock {
        _token = _token?.replaceServer(server)
      }
    }

    /**
     * For a personal session, invalidating means clearing its only identity.
     */
    override fun invalidate() {
      invalidateUser()
    }

    override val apiVersion: Long
      get() = lock.withLock { _apiVersion }

    override val credential: Credential
      get() {
        return lock.withLock {
          ensureToken()
          Credential(schoolId!!, _user.signInId, password)
        }
      }

    override val schoolName: String
      get() = lock.withLock { _schoolName }

    override val schoolDocumentGroupId: Long?
      get() = lock.withLock { _schoolDocumentGroupId }
    override val teacherDocumentGroupId: Long?
      get() = lock.withLock { _teacherDocumentGroupId }

    @Suppress("DEPRECATION")
    override val isGenericUser: Boolean
      get() = false

    override val genericUser: User
      get() = throw InvalidUserTypeException("Not generic user.")
    override val genericToken: SignedInToken
      get() = throw InvalidUserTypeException("Not generic user.")

    override fun invalidateGenericUser() {
      throw InvalidUserTypeException("Not generic user.")
    }

    override fun expireGenericToken(authToken: String) {
      throw InvalidUserTypeException("Not generic user.")
    }

    override fun renewalGenericUser(genericUser: User, authToken: String, apiVersion: Long, schoolName: String): SignedInToken {
      throw InvalidUserTypeException("Not generic user.")
    }

    override fun impersonate(personalUser: User, authToken: String, apiVersion: Long, schoolName: String, schoolDocumentGroupId: Long?, teacherDocumentGroupId: Long?): SignedInToken {
      throw InvalidUserTypeException("Not generic user.")
    }

    /**
     * Constant; it stays true even after invalidateUser.
     */
    override val isPersonalized: Boolean
      get() = true

    /**
     * Not guarded by ensureToken, so the user stays readable after sign-out.
     */
    override val user: User
      get() = lock.withLock { _user }

    override val token: SignedInToken
      get() {
        return lock.withLock {
          ensureToken()
          _token!!
        }
      }

    /**
     * The token and credentials are cleared together, so ensureToken fails from here on.
     */
    override fun invalidateUser() {
      lock.withLock {
        _token = null
        schoolId = null
        password = null
      }
    }

    override fun expireToken(authToken: String) {
      lock.withLock {
        ensureToken()
        _token = _token!!.expire(authToken)
      }
    }

    /**
     * Replaces the token, user, school name and group IDs in one locked step; 0 group IDs become
     * null as in the constructor.
     */
    override fun renewalUser(personalUser: User, authToken: String, apiVersion: Long, schoolName: String, schoolDocumentGroupId: Long?, teacherDocumentGroupId: Long?): SignedInToken {
      return lock.withLock {
        ensureToken()
        _apiVersion = apiVersion
        _token = _token!!.renewal(authToken, apiVersion)
        _user = personalUser
        _schoolName = schoolName
        @Suppress("NAME_SHADOWING")
        _schoolDocumentGroupId = when (schoolDocumentGroupId == 0.toLong()) {
          true -> null
          false -> schoolDocumentGroupId
        }
        _teacherDocumentGroupId = when (teacherDocumentGroupId == 0.toLong()) {
          true -> null
          false -> teacherDocumentGroupId
        }
        _token!!
      }
    }

    /**
     * Same layout as the generic form but with is_generic false and no impersonate keys; a
     * signed-out session throws SignedOutException.
     */
    override fun toJsonString(): String {
      lock.withLock {
        return StringWriter().use { sw ->
          JsonWriter(sw).use { jw ->
            ensureToken()
            jw.beginObject()
            jw.name("is_generic").value(false)
            jw.name("user").beginObject()
            appendJsonObjectTo(_user, jw)
            jw.endObject()
            jw.name("token").beginObject()
            appendJsonObjectTo(_token!!, jw)
            jw.endObject()
            jw.name("school_name").value(_schoolName)
            _schoolDocumentGroupId?.let {
              jw.name("school_document_group_id").value(it)
            }
            _teacherDocumentGroupId?.let {
              jw.name("teacher_document_group_id").value(it)
            }
            jw.endObject()
            jw.flush()
          }
          sw.toString()
        }
      }
    }
  }
}
