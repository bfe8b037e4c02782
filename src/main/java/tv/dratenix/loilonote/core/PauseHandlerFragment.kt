/*
 * Lets a retained fragment queue callbacks for its host activity or parent fragment and run them
 * only while it is resumed. Each callback is posted as a Message whose obj is the lambda.
 * PauseHandler, bound to the main looper, defers messages that arrive while paused and sends them
 * again on resume. Each callback gets the activity, or else the parent fragment, cast to
 * parentClass. The what code groups messages, so remove can cancel both scheduled and deferred
 * ones.
 */
package tv.dratenix.loilonote.core

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.Fragment
import java.util.ArrayDeque
import tv.dratenix.support.LoiLog
import tv.dratenix.support.Types

abstract class PauseHandlerFragment<TActivityOrFragment> : Fragment() {
    companion object {
        @Suppress("PropertyName")
        var DEFAULT_WHAT = 1
            private set
    }

    class PauseHandler<TActivityOrFragment>
    constructor (fragment: PauseHandlerFragment<TActivityOrFragment>)
        : Handler(Looper.getMainLooper()) {

        val fragment: PauseHandlerFragment<TActivityOrFragment>
        private var isPaused: Boolean = false
        private var queue: ArrayDeque<Message> = ArrayDeque()

        init {
            this.fragment = fragment
        }

        override fun handleMessage(msg: Message) {
            if (isPaused) {
                LoiLog.d("Currently paused. Delay message handling.")
                // A copy is queued because the handler recycles msg once handleMessage returns.
                val clone = obtainMessage()
                clone.copyFrom(msg)
                queue.offer(clone)
            } else {
                processMessage(msg)
            }
        }

        fun resume() {
            isPaused = false

            var msg: Message?
            while (true) {
                // Deferred messages go back through sendMessage, so they run on later loop turns
                // and are deferred again if pause is called first.
                msg = queue.poll()
                if (msg == null) {
                    return
                } else {
                    LoiLog.d("Delayed message handling.")
                    sendMessage(msg)
                    LoiLog.d("Delayed message handled.")
                }
            }
        }

        fun pause() {
            isPaused = true
        }

        fun processMessage(msg: Message) {
            // A what of 0 or a null obj marks a message cancelled by removePendings, or one posted
            // without a callback.
            if (msg.what == 0 || msg.obj == null)
            {
                return
            }
            @Suppress("UNCHECKED_CAST")
            val func = msg.obj as (TActivityOrFragment) -> Unit
            if (fragment.activity != null) {
                // The activity is tried first; the parent fragment is used only when there is no
                // activity or Types.as gives null for it.
                val parent = Types.`as`(fragment.parentClass, fragment.activity)
                if (parent != null) {
                    func.invoke(parent)
                    return
                }
            }
            if (fragment.parentFragment != null) {
                val parent = Types.`as`(fragment.parentClass, fragment.parentFragment)
                if (parent != null) {
                    func.invoke(parent)
                }
            }
        }

        /**
         * Clears deferred messages in place rather than removing them from the queue, so
         * processMessage skips them after resume.
         */
        fun removePendings(what: Int) {

            queue.forEach {
                if (it.what == what) {
                    it.what  = 0
                    it.obj = null
                }
            }
        }
    }

    private val pausedHandler: PauseHandler<TActivityOrFragment> = PauseHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the handler and its deferred queue across configuration
        // changes.
        retainInstance = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        pausedHandler.resume()
    }

    override fun onPause() {
        super.onPause()
        pausedHandler.pause()
    }

    fun post(func: (TActivityOrFragment) -> Unit, what: Int) {
        val msg = pausedHandler.obtainMessage(what, func)
        pausedHandler.sendMessage(msg)
    }

    fun post(func: (TActivityOrFragment) -> Unit) {
        post(func, DEFAULT_WHAT)
    }

    fun postDelayed(func: (TActivityOrFragment) -> Unit, delayMills: Long, what: Int) {
        val msg = pausedHandler.obtainMessage(what, func)
        pausedHandler.sendMessageDelayed(msg, delayMills)
    }

    fun postDelayed(func: (TActivityOrFragment) -> Unit, delayMills: Long) {
        postDelayed(func, delayMills, DEFAULT_WHAT)
    }

    fun remove(what: Int) {
        // removeMessages covers messages still waiting on the looper, and removePendings covers
        // those held while paused.
        pausedHandler.removeMessages(what)
        pausedHandler.removePendings(what)
    }

    /**
     * 親のActivityまたはFragmentのClassを表す
     */
    abstract val parentClass : Class<TActivityOrFragment>

}
