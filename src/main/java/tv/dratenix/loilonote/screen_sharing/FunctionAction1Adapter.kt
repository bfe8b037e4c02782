/*
 * Lets a one-argument function be used where an Action1 callback is expected.
 */
package tv.dratenix.loilonote.screen_sharing

import kotlin.jvm.functions.Function1
import tv.dratenix.support.Action1

/**
 * Adapts a Kotlin function to [Action1].
 */
internal class FunctionAction1Adapter(
        private val function: Function1<Any?,Any?>) : Action1<Any?> {

    /**
     * The function's return value is dropped.
     */
    override fun run (data: Any?) {
        function.invoke(data)
    }
}
