/*
 * A singleton callable reference to SlideObserver's no-argument onSlideChanged, usable as a
 * function that calls that method on whichever observer it receives.
 */
package tv.dratenix.loilonote.screen_sharing

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KCallable
import kotlin.reflect.KDeclarationContainer
import tv.dratenix.loilonote.editor.SlideObserver

/**
 * Reference to [SlideObserver.onSlideChanged].
 */
internal object SlideChangedReference
    : CallableReference(), (SlideObserver) -> Unit {

    override val name: String
        get() = "onSlideChanged"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(
            SlideObserver::class.java)

    // This is a JVM method descriptor for a method that takes nothing and returns void.
    override fun getSignature(): String = "onSlideChanged()V"

    override fun invoke(p1: SlideObserver) {
        p1.onSlideChanged()
    }

    // Gives the reflective KCallable for the same member.
    override fun computeReflected(): KCallable<*> = SlideObserver::onSlideChanged
}
