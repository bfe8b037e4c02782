/*
 * Immutable playback state whose sessionId changes to mark a new playback session. Playing from
 * paused and newSession increment the id, while pause keeps it.
 */
package tv.dratenix.loilonote.screen_sharing

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

data class PlaySession(val isPlaying: Boolean, val sessionId: Long = 1) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlaySession> {
            override fun createFromParcel(source: Parcel?): PlaySession? {
                if (source == null) return null
                return PlaySession(
                    isPlaying = source.readBoolean(),
                    sessionId = source.readLong())
            }

            override fun newArray(size: Int) = arrayOfNulls<PlaySession?>(size)
        }
    }

    /**
     * For example, (false, 1).play() gives (true, 2), and calling play again returns the same
     * instance.
     */
    fun play(): PlaySession =
        if (isPlaying) {
            this
        } else {
            PlaySession(true, sessionId + 1)
        }

    /**
     * Pausing keeps the id, so (true, 2).pause() gives (false, 2).
     */
    fun pause(): PlaySession =
        if (!isPlaying) {
            this
        } else {
            PlaySession(false, sessionId)
        }

    fun newSession(): PlaySession = PlaySession(isPlaying, sessionId + 1)

    /**
     * The field order must match createFromParcel: isPlaying first, then sessionId.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeBoolean(isPlaying)
        dest?.writeLong(sessionId)
    }

    override fun describeContents(): Int = 0
}
