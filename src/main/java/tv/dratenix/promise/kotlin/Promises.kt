package tv.dratenix.promise.kotlin

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Promises
import tv.dratenix.promise.RepeatParams
import tv.dratenix.promise.WhenCallback
import tv.dratenix.promise.WhenParams
import java.util.concurrent.atomic.AtomicInteger

//
// Chains...
//

// A chain whose first step is the block.
fun <T> promiseWhen(block: (WhenParams) -> Deferred<T>): Promise<T> {
    // "when" is backquoted because it is a Kotlin keyword.
    return Promises.`when`(WhenCallback { block(it) })
}

fun <T> promiseSuccess(value: T): Promise<T> {
    return Promises.success(value)
}

fun <T> promiseFail(exception: Throwable): Promise<T> {
    // A Throwable that is not an Exception is wrapped in RuntimeException, as in deferFail.
    return Promises.fail(exception as? Exception ?: RuntimeException(exception))
}

// A chain that fails, for a case that is not implemented.
fun <T> promiseNotImpl(): Promise<T> {
    // NotImplementedError is an Error, so the chain fails with a RuntimeException that wraps it.
    return promiseFail(NotImplementedError())
}

// The body of a loop: run again each time the until check that follows answers false. The first
// step of a chain receives the run's state, which also carries the loop's counter.
fun <T> promiseRepeat(block: (RepeatParams) -> Deferred<T>): Promise<T> {
    return promiseWhen { block(it as RepeatParams) }
}

// Runs the chains at once; succeeds with their values in argument order, or fails.
fun <T> promiseWhenAll(vararg promises: Promise<T>): Promise<List<T>> {
    // An empty argument list succeeds with an empty list.
    return Promises.whenAll(promises.asList())
}

// Runs the action for each item in turn, until one answers BREAK (any other value goes on), fails,
// or the chain is cancelled; the operand (context) is handed to every step and is the value of the
// chain.
fun <T, TOperand> promiseForEach(
    items: Iterable<T>,
    context: TOperand,
    action: (ForEachParams<T, TOperand>) -> Deferred<*>
): Promise<TOperand> {
    return promiseWhen { whenParams ->
        val index = AtomicInteger()
        for (item in items) {
            // Checked before each item, so no item starts once the run is cancelled.
            if (whenParams.cancelToken.isCanceled) return@promiseWhen deferCancel()
            // Each item's deferred is turned into a result before the next item starts, so the
            // items run strictly in order.
            val result = action(ForEachEntry(whenParams, index, item, context)).asResult()
            // A cancelled step cancels the whole chain instead of failing it.
            if (result.cancelToken.isCanceled) return@promiseWhen deferCancel()
            val exception = result.exception
            if (exception != null) return@promiseWhen deferFail(exception)
            // Only BREAK ends the loop early. Empty items succeed at once with the operand.
            if (result.value == ForEachOp.BREAK) break
        }
        // The chain's value is the operand object that was passed in, after the last item or a
        // BREAK.
        deferSuccess(context)
    }
}

fun <T> promiseForEach(
    items: Iterable<T>,
    action: (ForEachParams<T, Unit>) -> Deferred<*>
): Promise<Unit> {
    return promiseForEach(items, Unit, action)
}

@JvmName("promiseForEachOf")
fun <T, TOperand> Iterable<T>.promiseForEach(
    context: TOperand,
    action: (ForEachParams<T, TOperand>) -> Deferred<*>
): Promise<TOperand> {
    return promiseForEach(this, context, action)
}

@JvmName("promiseForEachOf")
fun <T> Iterable<T>.promiseForEach(action: (ForEachParams<T, Unit>) -> Deferred<*>): Promise<Unit> {
    return promiseForEach(this, Unit, action)
}

/**
 * The parameters of one step: the item and the operand, plus the run's cancel token, scope and
 * tag.
 */
private class ForEachEntry<T, TOperand>(
    private val state: WhenParams,
    private val counter: AtomicInteger,
    private val item: T,
    private val operand: TOperand
) : ForEachParams<T, TOperand> {
    override fun getValue() = item
    override fun getOperand() = operand
    override fun getIndex() = counter
    override fun getCancelToken() = state.cancelToken
    override fun getScope() = state.scope
    override fun getTag() = state.tag
}
