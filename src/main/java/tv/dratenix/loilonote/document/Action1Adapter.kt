/*
 * Wraps a Kotlin lambda as an Action1, forwarding each run argument.
 */
package tv.dratenix.loilonote.document

import tv.dratenix.support.Action1

private class Action1Adapter(private val function: (Any?) -> Unit) : Action1<Any?> {
    override fun run(arg: Any?) {
        function(arg)
    }
}
