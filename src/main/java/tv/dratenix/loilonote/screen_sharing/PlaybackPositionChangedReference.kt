/*
 * A singleton callable reference to PlaybackPositionObserver's no-argument
 * onPlaybackPositionChanged, usable as a function value that calls that method on whichever
 * observer it receives.
 */
package tv.dratenix.loilonote.screen_sharing

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KCallable
import kotlin.reflect.KDeclarationContainer
import tv.dratenix.loilonote.editor.PlaybackPositionObserver

/**
 * Reference to [PlaybackPositionObserver.onPlaybackPositionChanged].
 */
internal object PlaybackPositionChangedReference
    : CallableReference(), (PlaybackPositionObserver) -> Unit {

    override val name: String
        get() = "onPlaybackPositionChanged"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(
            PlaybackPositionObserver::class.java)

    // This is a JVM method descriptor for a method with no parameters and a void return.
    override fun getSignature(): String = "onPlaybackPositionChanged()V"

    override fun invoke(p1: PlaybackPositionObserver) {
        p1.onPlaybackPositionChanged()
    }

    // Gives the real KCallable for reflective use; invoke calls the method directly and does not
    // go through it.
    override fun computeReflected(): KCallable<*> = PlaybackPositionObserver::onPlaybackPositionChanged
}
