/*
 * Decides whether synchronized media playback should run on this device and on the remote side
 * during screen sharing. It derives three flags from stored state and fires a callback whenever
 * one of them flips. Each setter snapshots isSyncWaiting, isRemotePlaying and isLocalPlaying,
 * changes fields inside try, then compares the snapshots in finally. On a distributor, local
 * playback needs the user playing, receivers not being waited for, and a remote acknowledgement of
 * the current playToken; otherwise it mirrors user playing.
 */
package tv.dratenix.loilonote.screen_sharing

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import tv.dratenix.loilonote.session.ScreenSharingBehavior
import tv.dratenix.loilonote.util.emptyUUIDString
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.readEnum
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.loilonote.util.writeEnum

/**
 * CREATOR passes values in the same order writeToParcel writes them; isSeeking is not parceled and
 * starts false again.
 */
class PlaySyncControl private constructor(
    private var behavior: ScreenSharingBehavior,
    private var doNotWaitReceivers: Boolean,
    private var isAllReceiverReadied: Boolean,
    private var playSession: PlaySession?,
    private var isLoaded: Boolean,
    private var isRemotePlayingAccepted: Boolean,
    playToken: String
) : Parcelable {
    /**
     * Callbacks run after the fields have changed, so reading the flags inside a callback sees the
     * new state.
     */
    var onIsSyncWaitingChanged: ((control: PlaySyncControl)->Unit)? = null
    var onIsRemotePlayingChanged: ((control: PlaySyncControl)->Unit)? = null
    var onIsLocalPlayingChanged: ((control: PlaySyncControl)->Unit)? = null

    /**
     * A new random UUID replaces this whenever a different session id arrives, and setRemoteStatus
     * must echo it back before local playback may start.
     */
    var playToken = playToken
        private set

    /**
     * With IDLE behaviour, every receiver counted as ready and no session, all three derived flags
     * are false.
     */
    constructor() : this(
        ScreenSharingBehavior.IDLE,
        false,
        true,
        null,
        false,
        false,
        emptyUUIDString
    )

    private var isSeeking = false

    private val isUserPlaying: Boolean
        get() {
            // A null playSession or a non-true isPlaying gives false.
            return this.isLoaded && !this.isSeeking && this.playSession?.isPlaying == true
        }

    val isSyncWaiting: Boolean
        get() {
            return this.behavior.isDistributor &&
                    !this.doNotWaitReceivers &&
                    !this.isAllReceiverReadied &&
                    this.isUserPlaying
        }

    val isRemotePlaying: Boolean
        get() = if (this.behavior.isDistributor) {
            // Example: a playing distributor with unready receivers and doNotWait not called has
            // isSyncWaiting true, so this is false; after setDistributionStatus(true) it becomes
            // true.
            !this.isSyncWaiting && this.isUserPlaying
        } else {
            this.isUserPlaying
        }

    val isLocalPlaying: Boolean
        get() = if (this.behavior.isDistributor) {
            // Even then, local playback stays false until a matching token acceptance arrives.
            this.isRemotePlaying && this.isRemotePlayingAccepted
        } else {
            this.isUserPlaying
        }

    private fun handleStateChanged(
        preIsSyncWaiting: Boolean,
        preIsRemotePlaying: Boolean,
        preIsLocalPlaying: Boolean
    ) {
        // Callbacks fire in this order, each only if its flag changed.
        if (preIsSyncWaiting != this.isSyncWaiting) {
            this.onIsSyncWaitingChanged?.invoke(this)
        }

        if (preIsRemotePlaying != this.isRemotePlaying) {
            this.onIsRemotePlayingChanged?.invoke(this)
        }

        if (preIsLocalPlaying != this.isLocalPlaying) {
            this.onIsLocalPlayingChanged?.invoke(this)
        }
    }

    fun setUserStatus(playSession: PlaySession, isSeeking: Boolean, isLoaded: Boolean) {
        val preIsSyncWaiting = this.isSyncWaiting
        val preIsRemotePlaying = this.isRemotePlaying
        val preIsLocalPlaying = this.isLocalPlaying

        // finally notifies even if a step throws, using values captured before any change.
        try {
            this.isSeeking = isSeeking
            this.isLoaded = isLoaded

            // A different session gets a fresh token that has to be accepted again.
            if (this.playSession?.sessionId != playSession.sessionId) {
                this.playToken = UUID.randomUUID().toString()
                this.isRemotePlayingAccepted = false
            }

            this.playSession = playSession
        } finally {
            this.handleStateChanged(preIsSyncWaiting, preIsRemotePlaying, preIsLocalPlaying)
        }
    }

    fun setRemoteStatus(behavior: ScreenSharingBehavior, isPlaying: Boolean, playToken: String) {
        val preIsSyncWaiting = this.isSyncWaiting
        val preIsRemotePlaying = this.isRemotePlaying
        val preIsLocalPlaying = this.isLocalPlaying

        try {
            this.behavior = behavior

            // A token from an older session fails this check, and acceptance is only ever set
            // here; it is cleared only when the session changes.
            if (this.behavior.isDistributor && isPlaying && this.playToken == playToken) {
                this.isRemotePlayingAccepted = true
            }
        } finally {
            this.handleStateChanged(preIsSyncWaiting, preIsRemotePlaying, preIsLocalPlaying)
        }
    }

    fun setDistributionStatus(isAllReceiverReadied: Boolean, makeWaitable: Boolean = false) {
        val preIsSyncWaiting = this.isSyncWaiting
        val preIsRemotePlaying = this.isRemotePlaying
        val preIsLocalPlaying = this.isLocalPlaying

        try {
            // This undoes an earlier doNotWait, so unready receivers block playback again; the
            // default false leaves it as is.
            if (makeWaitable) {
                this.doNotWaitReceivers = false
            }

            this.isAllReceiverReadied = isAllReceiverReadied
        } finally {
            this.handleStateChanged(preIsSyncWaiting, preIsRemotePlaying, preIsLocalPlaying)
        }
    }

    fun doNotWait() {
        val preIsSyncWaiting = this.isSyncWaiting
        val preIsRemotePlaying = this.isRemotePlaying
        val preIsLocalPlaying = this.isLocalPlaying

        try {
            // This forces isSyncWaiting to false, so a playing distributor's isRemotePlaying turns
            // true at once.
            this.doNotWaitReceivers = true
        } finally {
            this.handleStateChanged(preIsSyncWaiting, preIsRemotePlaying, preIsLocalPlaying)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in createFromParcel; a null dest writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeEnum(this.behavior)
        dest?.writeBoolean(this.doNotWaitReceivers)
        dest?.writeBoolean(this.isAllReceiverReadied)
        dest?.writeParcelable(this.playSession, 0)
        dest?.writeBoolean(this.isLoaded)
        dest?.writeBoolean(this.isRemotePlayingAccepted)
        dest?.writeString(this.playToken)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlaySyncControl> {
            override fun createFromParcel(source: Parcel?): PlaySyncControl? {
                return if (source == null) {
                    null
                } else {
                    // The !! throws if the parcel holds no token string.
                    PlaySyncControl(
                        source.readEnum(ScreenSharingBehavior.values()),
                        source.readBoolean(),
                        source.readBoolean(),
                        source.readParcelable(PlaySession::class.java.classLoader),
                        source.readBoolean(),
                        source.readBoolean(),
                        source.readString()!!
                    )
                }
            }

            override fun newArray(size: Int): Array<PlaySyncControl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
