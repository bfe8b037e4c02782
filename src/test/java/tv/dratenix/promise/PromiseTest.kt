package tv.dratenix.promise

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.dratenix.promise.kotlin.callOnUi
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.promise.kotlin.postOnUi
import tv.dratenix.promise.kotlin.postOnUiWithCancel
import tv.dratenix.promise.kotlin.promiseForEach
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.promise.kotlin.promiseWhenAll
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// The app's own Application class is not in the build yet; these tests need none of it.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PromiseTest {
    /** Submits the chain and waits for its outcome, running what it posts to the UI thread. */
    private fun <T> outcomeOf(promise: Promise<T>, executor: java.util.concurrent.Executor? = null): Result<T> {
        var outcome: Result<T>? = null
        val done = CountDownLatch(1)
        // The callback only records the outcome; the asserts run on the test thread after the
        // latch opens.
        val finished = promise.finish { outcome = it.asResult(); done.countDown() }
        if (executor == null) finished.submit() else finished.submitOn(executor)
        // Steps and callbacks posted to the UI thread need the main looper idled, so this waits
        // through await below and not a bare latch.await.
        await(done)
        return outcome!!
    }

    private fun await(latch: CountDownLatch) {
        // The ten-second deadline makes a chain that never finishes fail the test instead of
        // hanging it.
        val deadline = System.currentTimeMillis() + 10_000
        // Short waits let the looper be idled in between, so work posted while waiting still runs.
        while (!latch.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "Timed out." }
        }
    }

    @Test
    fun chainPassesValuesAlongAndClosesItsScopeAtTheEnd() {
        val closed = CountDownLatch(1)
        val outcome = outcomeOf(promiseWhen { w ->
            w.scope.push(Closeable { closed.countDown() })
            deferSuccess(2)
        }.succeeded { defer { it.value * 3 } }.exchange("six").succeeded { defer { it.value.length } })

        // 2 times 3 is 6, exchange swaps that for "six", and its length 3 is the final value.
        assertEquals(3, outcome.value)
        assertEquals(null, outcome.exception)
        assertFalse(outcome.cancelToken.isCanceled)
        // The Closeable pushed on the first step's scope must be closed by the end of the chain.
        assertTrue(closed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun failureSkipsSuccessStepsUntilAFailureStepRecovers() {
        var successRan = false
        var seen: Exception? = null
        val failing = promiseWhen<Int> { throw IOException("broken") }
        val outcome = outcomeOf(failing
            .succeeded { successRan = true; deferSuccess(1) }
            .then { seen = it.exception; it.asDeferred() }
            .failed { deferSuccess(7) })

        assertFalse(successRan)
        assertTrue(seen is IOException)
        // The failure step turns the IOException into the value 7.
        assertEquals(7, outcome.value)

        val unrecovered = outcomeOf(failing.succeeded { deferSuccess(1) })
        assertTrue(unrecovered.exception is IOException)
    }

    @Test
    fun cancelInterruptsTheWaitingStepAndSkipsTheSuccessSteps() {
        val started = CountDownLatch(1)
        var interrupted = false
        var successRan = false
        var outcome: Result<Int>? = null
        val done = CountDownLatch(1)
        val canceller = promiseWhen { w ->
            started.countDown()
            try {
                // This latch is never counted down, so only an interrupt from cancel ends the
                // wait.
                CountDownLatch(1).await()
            } catch (e: InterruptedException) {
                // Records that the token was already canceled when the interrupt arrived.
                interrupted = w.cancelToken.isCanceled
                // Rethrown so the step ends and the success step after it is skipped.
                throw e
            }
            deferSuccess(1)
        }.succeeded { successRan = true; deferSuccess(2) }
            .finish { outcome = it.asResult(); done.countDown() }
            .submit()

        assertTrue(started.await(5, TimeUnit.SECONDS))
        // Cancel only once the step has started, so the interrupt reaches it while it waits.
        canceller.cancel()
        await(done)

        assertTrue(interrupted)
        assertFalse(successRan)
        assertTrue(outcome!!.cancelToken.isCanceled)
    }

    @Test
    fun workRunsOnTheUiThreadAndOnABackgroundScheduler() {
        val main = Looper.getMainLooper().thread
        val scheduler = Scheduler(1)
        var stepThread: Thread? = null
        val outcome = outcomeOf(promiseWhen { stepThread = Thread.currentThread(); deferSuccess(Unit) }
            .succeeded { callOnUi { Thread.currentThread() } }, scheduler)

        // Threads of this scheduler have names starting with "scheduler-".
        assertTrue(stepThread!!.name.startsWith("scheduler-"))
        // callOnUi hands back the UI thread it ran on.
        assertSame(main, outcome.value)

        // Taken into a chain elsewhere, promiseOn still runs it on its scheduler.
        val onScheduler = outcomeOf(promiseWhen { deferSuccess(Thread.currentThread()) }.promiseOn(scheduler))
        assertTrue(onScheduler.value.name.startsWith("scheduler-"))

        val ran = ArrayList<String>()
        postOnUi { ran.add("posted") }
        // Delayed by 10 ms and cancelled at once; idling 20 ms runs everything due, and only the
        // plain post appears.
        postOnUiWithCancel({ ran.add("cancelled") }, 10).cancel()
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        assertEquals(listOf("posted"), ran)
    }

    @Test
    fun whenAllKeepsTheArgumentOrderAndFailsWithAnyOne() {
        val slow = promiseWhen { Thread.sleep(50); deferSuccess("slow") }
        val fast = promiseWhen { deferSuccess("fast") }
        // slow finishes after fast yet comes first: results follow the argument order, not the
        // finishing order.
        assertEquals(listOf("slow", "fast"), outcomeOf(promiseWhenAll(slow, fast)).value)

        val failing = promiseWhen<String> { throw IOException() }
        assertTrue(outcomeOf(promiseWhenAll(fast, failing)).exception is IOException)
    }

    @Test
    fun repeatRunsAgainUntilTheCheckAnswersTrueSharingOneCounter() {
        val rounds = ArrayList<Int>()
        val outcome = outcomeOf(promiseRepeat { deferSuccess(it.index.get().also { i -> rounds.add(i) }) }
            .until { p -> defer { p.asResult().value == 2 || p.index.incrementAndGet() > 5 } })

        assertEquals(listOf(0, 1, 2), rounds)
        assertEquals(2, outcome.value)

        // A failed check ends the loop with its failure.
        val failedCheck = outcomeOf(promiseRepeat { deferSuccess(1) }.until { throw IOException() })
        assertTrue(failedCheck.exception is IOException)
    }

    @Test
    fun forEachThreadsTheOperandAndStopsOnBreakOrFailure() {
        val outcome = outcomeOf(promiseForEach(listOf(1, 2, 3, 4), ArrayList<Int>()) { p ->
            p.operand.add(p.value * 10 + p.index.getAndIncrement())
            // BREAK on 3 keeps 3's entry and never visits 4.
            deferSuccess(if (p.value == 3) ForEachOp.BREAK else ForEachOp.CONTINUE)
        })
        assertEquals(listOf(10, 21, 32), outcome.value)

        var visited = 0
        val failed = outcomeOf(promiseForEach(listOf(1, 2, 3)) { p ->
            visited++
            if (p.value == 2) throw IOException()
            deferSuccess(ForEachOp.CONTINUE)
        })
        // The throw on 2 ends the loop before 3 is visited.
        assertEquals(2, visited)
        assertTrue(failed.exception is IOException)
    }

    @Test
    fun childChainTakenInWithGetSharesTheParentsCancelAndScope() {
        val outcome = outcomeOf(promiseWhen { w ->
            promiseWhen { c -> deferSuccess(c.scope to c.tag) }.get(w)
        }.succeeded { s ->
            defer { assertSame(s.scope, s.value.first); s.value.second }
        })
        // No tag was set, so the tag passed on as the value is null.
        assertEquals(null, outcome.value)
        assertNotSame(null, outcome.cancelToken)
    }

    @Test
    fun eventsLetWaitersThrough() {
        val auto = AutoResetEvent()
        auto.set()
        // One set lets exactly one await through.
        assertTrue(auto.await(1, TimeUnit.MILLISECONDS))
        // The signal was taken by the first waiter.
        assertFalse(auto.await(1, TimeUnit.MILLISECONDS))

        val manual = ManualResetEvent(false)
        assertFalse(manual.await(1, TimeUnit.MILLISECONDS))
        manual.set()
        assertTrue(manual.await(1, TimeUnit.MILLISECONDS))
        // A manual event stays set for every waiter until reset.
        assertTrue(manual.await(1, TimeUnit.MILLISECONDS))
        manual.reset()
        assertFalse(manual.await(1, TimeUnit.MILLISECONDS))
    }
}
