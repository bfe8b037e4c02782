/*
 * Adapts a Kotlin function to Action1<Any>; run calls it with the data and discards its return
 * value.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.support.Action1

internal class FunctionAction1(private val function : (data: Any) -> Any) : Action1<Any> {
    override fun run(data: Any) {
        function.invoke(data)
    }
}
