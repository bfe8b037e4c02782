/*
 * Turns screen-sharing messages, given as JSON text or a parsed JsonObject, into command objects,
 * and works out which role the local user plays in each one. The string parse hands a JSON object
 * to the object parse, which reads "id" and "type" and builds End, Fullscreen or Comparison
 * through the companion factories. Pointer trajectories are decoded from each command's top-level
 * "pointer" array. Fullscreen and Comparison share Start's fields and its parcel layout: the base
 * fields and pointers come first, then the subclass fields, and every Parcel constructor must read
 * them back in that exact order. Each subclass works out its behavior on first access and caches
 * it.
 */
package tv.dratenix.loilonote.session

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import tv.dratenix.loilonote.model.ComparisonDocumentTag
import tv.dratenix.loilonote.ui.TrajectoryPointer
import tv.dratenix.loilonote.util.emptyUUIDString
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.utils.ColorStringConverter
import tv.dratenix.utils.Json
import tv.dratenix.utils.kotlin.getNamedArray
import tv.dratenix.utils.kotlin.getNamedBoolean
import tv.dratenix.utils.kotlin.getNamedDouble
import tv.dratenix.utils.kotlin.getNamedFloat
import tv.dratenix.utils.kotlin.getNamedInt
import tv.dratenix.utils.kotlin.getNamedLong
import tv.dratenix.utils.kotlin.getNamedObject
import tv.dratenix.utils.kotlin.getNamedString
import tv.dratenix.utils.kotlin.safeAsJsonObject

/**
 * Groups the command types with the factories and parsers that build them. It carries no state of
 * its own.
 */
class ScreenSharingCommands {

  /**
   * End has a private constructor, so INSTANCE is its only object, and its behavior is always IDLE
   * whatever the message held.
   */
  class End private constructor() : ScreenSharingCommand {
    override val behavior: ScreenSharingBehavior get() = ScreenSharingBehavior.IDLE

    companion object {
      val INSTANCE = End()
    }
  }

  /**
   * Start holds the fields shared by the fullscreen and comparison commands. myClientId and
   * myUserId describe the local side, while clientId, publisherId and presenterId come from the
   * message. Subclasses compare the two sets to choose a behavior.
   */
  abstract class Start protected constructor(
      val myClientId: String, val myUserId: Long, val courseId: Long, val screenSharingId: String,
      val clientId: String?, val publisherId: Long, val presenterId: Long,
      val ready: Boolean,
      val screenWidth: Float, val screenHeight: Float,
      val anonymous: Boolean,
      var pointers: ArrayList<TrajectoryPointer>?
  ) : ScreenSharingCommand, Parcelable {

    /**
     * Writes the shared prefix of the parcel. The Parcel constructors read fields in this exact
     * sequence, so adding, removing or reordering a field here breaks every subclass unless each
     * reader changes with it. A null dest writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
      dest?.writeString(myClientId)
      dest?.writeLong(myUserId)
      dest?.writeLong(courseId)
      dest?.writeString(screenSharingId)
      dest?.writeString(clientId)
      dest?.writeLong(publisherId)
      dest?.writeLong(presenterId)
      dest?.writeBoolean(ready)
      dest?.writeFloat(screenWidth)
      dest?.writeFloat(screenHeight)
      dest?.writeBoolean(anonymous)
      dest?.writeTypedList(pointers)
    }

    /**
     * Reads the shared fields in the same order that writeToParcel writes them, ending with the
     * pointer list.
     */
    protected constructor(source: Parcel) : this(
        source.readString(), source.readLong(), source.readLong(), source.readString(),
        source.readString(), source.readLong(), source.readLong(),
        source.readBoolean(),
        source.readFloat(), source.readFloat(),
        source.readBoolean(),
        source.createTypedArrayList(TrajectoryPointer.CREATOR)
    )
  }

  class Fullscreen(
      myClientId: String, myUserId: Long, courseId: Long, screenSharingId: String,
      clientId: String?, publisherId: Long, presenterId: Long,
      ready: Boolean,
      screenWidth: Float, screenHeight: Float,
      anonymous: Boolean,
      val documentId: Long, val pageIndex: Int, val authorId: Long,
      val scale: Float, val centerX: Float, val centerY: Float,
      val isPlaying: Boolean, playToken: String?,
      val isPlayEnded: Boolean,
      val currentTime: Double,
      pointers: ArrayList<TrajectoryPointer>?
  ) : Start(
      myClientId, myUserId, courseId, screenSharingId,
      clientId, publisherId, presenterId,
      ready,
      screenWidth, screenHeight,
      anonymous,
      pointers
  ) {
    /**
     * A null token is replaced with emptyUUIDString, so the property is never null and
     * writeToParcel always writes a real string.
     */
    val playToken: String = if (playToken != null) {
      playToken
    } else {
      emptyUUIDString
    }

    // Named arguments are evaluated in the written order, which follows the parcel layout
    // (the base fields and pointers first, then this class's fields).
    private constructor(source: Parcel) : this(
        myClientId = source.readString(), myUserId = source.readLong(), courseId = source.readLong(),
        screenSharingId = source.readString(),
        clientId = source.readString(), publisherId = source.readLong(), presenterId = source.readLong(),
        ready = source.readBoolean(),
        screenWidth = source.readFloat(), screenHeight = source.readFloat(),
        anonymous = source.readBoolean(),
        pointers = source.createTypedArrayList(TrajectoryPointer.CREATOR),
        documentId = source.readLong(), pageIndex = source.readInt(), authorId = source.readLong(),
        scale = source.readFloat(), centerX = source.readFloat(), centerY = source.readFloat(),
        isPlaying = source.readBoolean(), playToken = source.readString(),
        isPlayEnded = source.readBoolean(),
        currentTime = source.readDouble()
    )

    /**
     * The super call comes first, so the base fields and pointers sit ahead of the Fullscreen
     * fields, which matches the read order of the private constructor.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
      super.writeToParcel(dest, flags)
      dest?.writeLong(documentId)
      dest?.writeInt(pageIndex)
      dest?.writeLong(authorId)
      dest?.writeFloat(scale)
      dest?.writeFloat(centerX)
      dest?.writeFloat(centerY)
      dest?.writeBoolean(isPlaying)
      dest?.writeString(playToken)
      dest?.writeBoolean(isPlayEnded)
      dest?.writeDouble(currentTime)
    }

    /**
     * Returns 0 because no special objects, such as file descriptors, are written.
     */
    override fun describeContents(): Int = 0

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<Fullscreen> =
          object : Parcelable.Creator<Fullscreen> {
            // Delegates to the private Parcel constructor, which is reachable here because the
            // companion sits inside the class.
            override fun createFromParcel(source: Parcel?): Fullscreen? = source?.let { Fullscreen(it) }
            override fun newArray(size: Int): Array<Fullscreen?> = arrayOfNulls(size)
          }
    }

    /**
     * The behavior is computed once and then cached in _behavior. Every input it reads is a val,
     * so the cached value cannot go stale.
     */
    override val behavior: ScreenSharingBehavior get() {
      if (_behavior == null) {
        _behavior = createBehavior()
      }
      return _behavior!!
    }
    private var _behavior: ScreenSharingBehavior? = null

    /**
     * The checks run in order, and the first match wins. Example with myUserId 5: a publisherId of
     * 5 with the same client and presenterId 0 gives AS_PUBLISHER_IN_FULLSCREEN. A publisherId of
     * 5 with presenterId 7 gives AS_OBSERVER_IN_FULLSCREEN. A publisherId of 3 with presenterId 5
     * gives AS_PRESENTER_IN_FULLSCREEN, and anything else gives AS_RECEIVER_IN_FULLSCREEN.
     */
    private fun createBehavior(): ScreenSharingBehavior {
      // An empty session id means there is no active share, so nothing is shown.
      if (screenSharingId.isEmpty()) {
        return ScreenSharingBehavior.IDLE
      }

      if (publisherId == myUserId) {
        // The same user publishing from a different client is treated as IDLE on this client.
        if (clientId != myClientId) {
          return ScreenSharingBehavior.IDLE
        }
        // A non-zero presenterId means someone else has been handed the presentation, so the
        // publisher only observes.
        if (presenterId != 0L) {
          return ScreenSharingBehavior.AS_OBSERVER_IN_FULLSCREEN
        }
        return ScreenSharingBehavior.AS_PUBLISHER_IN_FULLSCREEN
      }

      if (presenterId == myUserId) {
        return ScreenSharingBehavior.AS_PRESENTER_IN_FULLSCREEN
      }
      return ScreenSharingBehavior.AS_RECEIVER_IN_FULLSCREEN
    }
  }

  /**
   * Comparison carries a grid layout of columnCount by rowCount cells, plus the list of document
   * tags shown in it.
   */
  class Comparison(
      myClientId: String, myUserId: Long, courseId: Long, screenSharingId: String,
      clientId: String?, publisherId: Long, presenterId: Long,
      ready: Boolean,
      screenWidth: Float, screenHeight: Float,
      anonymous: Boolean,
      val columnCount: Int, val rowCount: Int, val height: Float, val scrollOffset: Float,
      val items: List<ComparisonDocumentTag>,
      pointers: ArrayList<TrajectoryPointer>?
  ) : Start(
      myClientId, myUserId, courseId, screenSharingId,
      clientId, publisherId, presenterId,
      ready,
      screenWidth, screenHeight,
      anonymous,
      pointers
  ) {
    // Named arguments are evaluated in the written order, which follows the parcel layout
    // (the base fields and pointers first, then this class's fields).
    private constructor(source: Parcel) : this(
        myClientId = source.readString(), myUserId = source.readLong(), courseId = source.readLong(),
        screenSharingId = source.readString(),
        clientId = source.readString(), publisherId = source.readLong(), presenterId = source.readLong(),
        ready = source.readBoolean(),
        screenWidth = source.readFloat(), screenHeight = source.readFloat(),
        anonymous = source.readBoolean(),
        pointers = source.createTypedArrayList(TrajectoryPointer.CREATOR),
        columnCount = source.readInt(), rowCount = source.readInt(), height = source.readFloat(),
        scrollOffset = source.readFloat(),
        items = source.createTypedArrayList(ComparisonDocumentTag.CREATOR)!!
    )

    /**
     * The grid fields and items are written after the shared prefix, in the order the private
     * constructor reads them. That constructor applies !! to items, so the list it reads back must
     * not be null.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
      super.writeToParcel(dest, flags)
      dest?.writeInt(columnCount)
      dest?.writeInt(rowCount)
      dest?.writeFloat(height)
      dest?.writeFloat(scrollOffset)
      dest?.writeTypedList(items)
    }

    /**
     * Returns 0 because the parcel holds no special objects.
     */
    override fun describeContents(): Int = 0

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<Comparison> =
          object : Parcelable.Creator<Comparison> {
            // A null parcel gives null. Otherwise the private Parcel constructor rebuilds the
            // command.
            override fun createFromParcel(source: Parcel?): Comparison? = source?.let { Comparison(it) }
            override fun newArray(size: Int): Array<Comparison?> = arrayOfNulls(size)
          }
    }

    /**
     * The behavior is computed once and cached, in the same way as in Fullscreen.
     */
    override val behavior: ScreenSharingBehavior get() {
      if (_behavior == null) {
        _behavior = createBehavior()
      }
      return _behavior!!
    }
    private var _behavior: ScreenSharingBehavior? = null

    /**
     * Unlike Fullscreen, presenterId is ignored here, so only IDLE, the publisher role and the
     * receiver role are possible.
     */
    private fun createBehavior(): ScreenSharingBehavior {
      if (screenSharingId.isEmpty()) {
        return ScreenSharingBehavior.IDLE
      }

      if (publisherId == myUserId) {
        // The same user publishing from another client gets IDLE here.
        if (clientId != myClientId) {
          return ScreenSharingBehavior.IDLE
        }
        return ScreenSharingBehavior.AS_PUBLISHER_IN_COMPARISON
      }

      return ScreenSharingBehavior.AS_RECEIVER_IN_COMPARISON
    }
  }

  companion object {
    /**
     * Returns the shared End singleton, so no new object is made.
     */
    fun end(): End {
      return End.INSTANCE
    }

    fun fullscreen(
        myClientId: String, myUserId: Long, courseId: Long, screenSharingId: String,
        clientId: String?, publisherId: Long, presenterId: Long,
        ready: Boolean,
        screenWidth: Float, screenHeight: Float,
        anonymous: Boolean,
        documentId: Long, pageIndex: Int, authorId: Long,
        scale: Float, centerX: Float, centerY: Float,
        isPlaying: Boolean, playToken: String?,
        isPlayEnded: Boolean,
        currentTime: Double,
        pointers: ArrayList<TrajectoryPointer>?
    ): Fullscreen {
      // Forwards the arguments by position, in the constructor's parameter order. A mismatch
      // between same-typed parameters, such as two Longs, would go unnoticed by the compiler.
      return Fullscreen(
          myClientId, myUserId, courseId, screenSharingId,
          clientId, publisherId, presenterId,
          ready,
          screenWidth, screenHeight,
          anonymous,
          documentId, pageIndex, authorId,
          scale, centerX, centerY,
          isPlaying, playToken,
          isPlayEnded,
          currentTime,
          pointers
      )
    }

    fun comparison(
        myClientId: String, myUserId: Long, courseId: Long, screenSharingId: String,
        clientId: String?, publisherId: Long, presenterId: Long,
        ready: Boolean,
        screenWidth: Float, screenHeight: Float,
        anonymous: Boolean,
        columnCount: Int, rowCount: Int, height: Float, scrollOffset: Float,
        items: List<ComparisonDocumentTag>,
        pointers: ArrayList<TrajectoryPointer>?
    ): Comparison {
      // Forwards the arguments by position, so keep this list in step with the Comparison
      // constructor.
      return Comparison(
          myClientId, myUserId, courseId, screenSharingId,
          clientId, publisherId, presenterId,
          ready,
          screenWidth, screenHeight,
          anonymous,
          columnCount, rowCount, height, scrollOffset,
          items,
          pointers
      )
    }

    /**
     * Each array element must be an object with "id", "type" and "points", or it is dropped. The
     * "points" value is Base64-decoded with flag 0, the default mode. The JSON duration is
     * multiplied by 1000 and truncated, so 1.5 becomes 1500. If no element survives, the result is
     * null rather than an empty list. A missing array also gives null.
     */
    private fun JsonObject.getNamedPointer(name: String): ArrayList<TrajectoryPointer>? {
      return this.getNamedArray(name)?.let { json ->
        json
            .map { it.safeAsJsonObject()?.run {
              val id = getNamedString("id") ?: return@map null
              val type = getNamedString("type") ?: return@map null
              val points = Base64.decode(getNamedString("points") ?: return@map null, 0)

              when (type) {
                "laserPointer" -> {
                  // A missing color, or one that ColorStringConverter cannot convert, drops this
                  // pointer.
                  val color = getNamedString("color")?.let { ColorStringConverter.colorFromString(
                      it) } ?: return@map null
                  // The laser pointer uses one radius, which is passed for both radius arguments
                  // of TrajectoryPointer.
                  val radius = getNamedFloat("radius")
                  val duration = getNamedDouble("duration") * 1000
                  // Pointer type 0: laser pointer
                  TrajectoryPointer(
                      id, 0, color, duration.toLong(),
                      radius, radius,
                      points
                  )
                }
                "spotlight" -> {
                  val color = getNamedString("color")?.let { ColorStringConverter.colorFromString(
                      it) } ?: return@map null
                  // The spotlight passes two separate radii, pivotRadius and rangeRadius, in the
                  // positions where the laser pointer repeats its single radius.
                  val pivotRadius = getNamedFloat("pivotRadius")
                  val rangeRadius = getNamedFloat("rangeRadius")
                  val duration = getNamedDouble("duration") * 1000
                  // Pointer type 1: spotlight
                  TrajectoryPointer(
                      id, 1, color, duration.toLong(),
                      pivotRadius, rangeRadius,
                      points
                  )
                }
                else -> null
              }
            } }
            .mapNotNullTo(ArrayList()) { it }
            .takeIf { it.size > 0 }
      }
    }

    /**
     * Returns null when "id" or "type" is missing, when the type is not recognised, or when the
     * nested "fullscreen" or "comparison" object is absent. An "end" message needs only "id" and
     * "type".
     */
    fun parse(
        myClientId: String, myUserId: Long, courseId: Long, json: JsonObject
    ): ScreenSharingCommand? {
      // The message's "id" is stored as screenSharingId. An empty id later makes the behavior
      // IDLE.
      val screenSharingId = json.getNamedString("id") ?: return null
      val type = json.getNamedString("type") ?: return null
      when (type) {
        "end" -> {
          return ScreenSharingCommands.end()
        }
        "fullscreen" -> {
          // clientId may be null. A null value makes the publisher check in createBehavior compare
          // null with myClientId.
          val clientId = json.getNamedString("clientId")
          val publisherId = json.getNamedLong("publisher")
          val presenterId = json.getNamedLong("presenter")
          val ready = json.getNamedBoolean("ready")
          val screenWidth = json.getNamedFloat("screenWidth")
          val screenHeight = json.getNamedFloat("screenHeight")
          val anonymous = json.getNamedBoolean("anonymous")
          val fullscreenJson = json.getNamedObject("fullscreen") ?: return null
          val documentId = fullscreenJson.getNamedLong("document")
          val pageIndex = fullscreenJson.getNamedInt("page")
          val authorId = fullscreenJson.getNamedLong("authorId")
          // Scale is read with 1f given as the default.
          val scale = fullscreenJson.getNamedFloat("scale", 1f)
          // When there is no "center" object, the pair falls back to (0.5f, 0.5f). The infix "to"
          // binds tighter than "?:", so the fallback is the whole pair.
          val (centerX, centerY) = fullscreenJson.getNamedObject("center")
              ?.let { it.getNamedFloat("x") to it.getNamedFloat("y") }
              ?: 0.5f to 0.5f
          val isPlaying = fullscreenJson.getNamedBoolean("isPlaying")
          val playToken = fullscreenJson.getNamedString("playToken")
          val isPlayEnded = fullscreenJson.getNamedBoolean("isPlayEnded") == true
          val currentTime = fullscreenJson.getNamedDouble("currentTime")
          return fullscreen(
              myClientId, myUserId, courseId, screenSharingId,
              clientId, publisherId, presenterId,
              ready,
              screenWidth, screenHeight,
              anonymous,
              documentId, pageIndex, authorId,
              scale, centerX, centerY,
              isPlaying, playToken,
              isPlayEnded,
              currentTime,
              json.getNamedPointer("pointer")
          )
        }
        "comparison" -> {
          val clientId = json.getNamedString("clientId")
          val publisherId = json.getNamedLong("publisher")
          val presenterId = json.getNamedLong("presenter")
          val ready = json.getNamedBoolean("ready")
          val screenWidth = json.getNamedFloat("screenWidth")
          val screenHeight = json.getNamedFloat("screenHeight")
          val anonymous = json.getNamedBoolean("anonymous")
          val comparisonJson = json.getNamedObject("comparison") ?: return null
          val columnCount = comparisonJson.getNamedInt("columnCount")
          val rowCount = comparisonJson.getNamedInt("rowCount")
          val height = comparisonJson.getNamedFloat("height")
          val scrollOffset = comparisonJson.getNamedFloat("scrollOffset")
          // Entries that are not objects are filtered out, and a missing "items" array gives an
          // empty list, so items is never null.
          val items = comparisonJson.getNamedArray("items")?.map {
            it.safeAsJsonObject()?.run {
              val documentId = getNamedLong("document")
              val page = getNamedInt("page")
              val authorId = getNamedLong("authorId")
              val order = getNamedInt("order")
              ComparisonDocumentTag(documentId, page, authorId, order)
            }
          }?.filterNotNull() ?: emptyList()
          return comparison(
              myClientId, myUserId, courseId, screenSharingId,
              clientId, publisherId, presenterId,
              ready,
              screenWidth, screenHeight,
              anonymous,
              columnCount, rowCount, height, scrollOffset,
              items,
              json.getNamedPointer("pointer")
          )
        }
      }
      // Reached only for an unknown type, because every known branch returns.
      return null
    }

    /**
     * Returns null for malformed JSON, which is caught as JsonParseException. It also returns null
     * when the text parses to something other than a JSON object.
     */
    fun parse(
        myClientId: String, myUserId: Long, courseId: Long, string: String
    ): ScreenSharingCommand? {
      try {
        return Json.parse(string)?.safeAsJsonObject()?.run {
          parse(myClientId, myUserId, courseId, this)
        }
      } catch (exception: JsonParseException) {
        return null
      }
    }
  }
}
