/*
 * Tracks the local user's playback state and hands it to a PlaySyncControl, which also holds the
 * remote and distribution status. Each playback change replaces the immutable PlaySession with a
 * new one and then calls updateUserPlaybackStatus. This way the sync control receives the current
 * session together with the seeking and displayed flags. The callbacks and the read-only playing,
 * waiting and token properties forward directly to the sync control. Both objects are written to
 * and read from a Parcel in the same order.
 */
package tv.dratenix.loilonote.screen_sharing

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.session.ScreenSharingBehavior
import tv.dratenix.loilonote.util.emptyUUIDString

class PlayManager : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayManager> {
            override fun createFromParcel(source: Parcel?): PlayManager? {
                if (source == null) return null
                // Reads in the order writeToParcel writes: the session first, then the sync
                // control.
                return PlayManager(
                    playSession = source.readParcelable(PlaySession::class.java.classLoader),
                    playSyncControl = source.readParcelable(PlaySyncControl::class.java.classLoader))
            }

            override fun newArray(size: Int) = arrayOfNulls<PlayManager?>(size)
        }
    }

    private var playSession: PlaySession

    private var playSyncControl: PlaySyncControl

    var isSeeking = false
        private set

    /**
     * Setting this, even to its current value, pushes the user status to the sync control again.
     */
    var isDisplayed = false
        set(value) {
            field = value
            updateUserPlaybackStatus()
        }

    val isUserPlaying: Boolean
        get() = playSession.isPlaying

    val isLocalPlaying
        get() = playSyncControl.isLocalPlaying

    val isRemotePlaying
        get() = playSyncControl.isRemotePlaying

    val playToken
        get() = playSyncControl.playToken

    val isSyncWaiting
        get() = playSyncControl.isSyncWaiting

    var onIsSyncWaitingChanged: ((PlaySyncControl) -> Unit)?
        get() = playSyncControl.onIsSyncWaitingChanged
        set(value) {
            playSyncControl.onIsSyncWaitingChanged = value
        }

    var onIsRemotePlayingChanged: ((PlaySyncControl) -> Unit)?
        get() = playSyncControl.onIsRemotePlayingChanged
        set(value) {
            playSyncControl.onIsRemotePlayingChanged = value
        }

    var onIsLocalPlayingChanged: ((PlaySyncControl) -> Unit)?
        get() = playSyncControl.onIsLocalPlayingChanged
        set(value) { playSyncControl.onIsLocalPlayingChanged = value }

    private fun updateUserPlaybackStatus() {
        playSyncControl.setUserStatus(playSession, isSeeking, isDisplayed)
    }

    fun continuePlay() {
        playSession = playSession.newSession()
        updateUserPlaybackStatus()
    }

    fun play() {
        playSession = playSession.play()
        updateUserPlaybackStatus()
    }

    fun pause() {
        playSession = playSession.pause()
        updateUserPlaybackStatus()
    }

    /**
     * Only the flag changes here, and the session stays the same until endSeeking.
     */
    fun beginSeeking() {
        isSeeking = true
        updateUserPlaybackStatus()
    }

    fun endSeeking() {
        // The flag is cleared before continuePlay, so the status pushed there reports not seeking.
        // continuePlay also moves to a new session id, so a playing session with id 4 becomes id
        // 5.
        isSeeking = false
        continuePlay()
    }

    fun doNotWait() {
        playSyncControl.doNotWait()
    }

    fun setRemoteStatus(behavior: ScreenSharingBehavior, isPlaying: Boolean, playToken: String) {
        playSyncControl.setRemoteStatus(behavior, isPlaying, playToken)
    }

    fun clearRemoteStatus() {
        // Resets the remote side to IDLE, not playing, with emptyUUIDString as the token.
        playSyncControl.setRemoteStatus(ScreenSharingBehavior.IDLE, false, emptyUUIDString)
    }

    fun setDistributionStatus(isAllReceiverReadied: Boolean, makeWaitable: Boolean = false) {
        playSyncControl.setDistributionStatus(isAllReceiverReadied, makeWaitable)
    }

    /**
     * By default this starts paused with session id 1 and a fresh PlaySyncControl.
     */
    constructor(playSession: PlaySession = PlaySession(false), playSyncControl: PlaySyncControl = PlaySyncControl()) {
        this.playSession = playSession
        this.playSyncControl = playSyncControl
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(playSession, 0)
        dest?.writeParcelable(playSyncControl, 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
