/*
 * Keeps screen sharing alive for one course by repeatedly calling
 * core.promiseKeepAliveScreenSharing while the application is active and online. syncState picks
 * start or stop from core's status, and both of those run on the UI thread. keepAliveHandle is
 * non-null while a loop runs, so a second start does nothing. The until step ends the loop only on
 * cancellation, and it waits half of SCREEN_SHARING_KEEP_ALIVE_SECONDS between rounds whether a
 * round succeeded or failed.
 */
package tv.dratenix.loilonote.session

import java.util.concurrent.TimeUnit

import tv.dratenix.promise.Canceller
import tv.dratenix.promise.Scheduler
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseRepeat
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.support.LoiLog

/**
 * 画面共有保護サービス
 *
 * @property core セッション抽象インスタンス
 * @property courseId 保護対象のコースID
 * @property operator サービス処理を操作するプロミススケジューラ
 */
class ScreenSharingKeepAliveService constructor(
    val core: UserSessionCore,
    val courseId: Long,
    val operator: Scheduler
) {

    private var keepAliveHandle: Canceller? = null

    init {
        // Because of this call, a new instance starts right away if the conditions already hold.
        syncState()
    }

    /**
     * 画面共有保護処理を開始する
     */
    private fun start() = runOnUi {
        // 既に保護処理が開始されている場合は操作しない
        if (keepAliveHandle != null) return@runOnUi

        LoiLog.i("Start keep alive screen sharing.")
        keepAliveHandle = promiseRepeat {
            core.promiseKeepAliveScreenSharing(courseId, SCREEN_SHARING_KEEP_ALIVE_SECONDS
            ).getOn(operator, it)
        }.until {
            defer {
                val result = it.asResult()
                val exception = result.exception
                when {
                    // Returning true ends the repeat; a failure is only logged.
                    result.cancelToken.isCanceled -> return@defer true
                    exception != null -> LoiLog.w(
                        "Failed to keep alive screen sharing.", exception
                    )
                }
                // 現状は成功しても失敗しても少々待ってから再実行する
                SCREEN_SHARING_KEEP_ALIVE_SECONDS.div(2).takeIf { it > 0 }
                    ?.let { TimeUnit.SECONDS.sleep(it) }
                // Integer division means a value of 1 gives 0 and no wait, while 60 gives a
                // 30-second wait.
                return@defer false
            }
        }.finish {
            runOnUi {
                val result = it.asResult()
                val exception = result.exception
                when {
                    // The handle is left as it is here, since stop already cleared it and a later
                    // start may have stored a new one.
                    result.cancelToken.isCanceled -> LoiLog.i("Stop keep alive screen sharing(Canceled).")
                    exception != null -> {
                        LoiLog.w("Stop keep alive screen sharing.", exception)
                        // Clearing the handle lets the next syncState start a new loop.
                        keepAliveHandle = null
                    }
                    else -> {
                        LoiLog.i("Stop keep alive screen sharing.")
                        keepAliveHandle = null
                    }
                }
            }
        }.submitOn(KEEP_ALIVE_WORKER)
    }

    /**
     * 画面共有保護処理を停止する
     */
    private fun stop() = runOnUi {
        // 保護処理が開始されている場合はキャンセルする
        keepAliveHandle?.cancel()
        // The handle is cleared now, so a following start need not wait for finish.
        keepAliveHandle = null
    }

    /**
     * このクラスに関する稼働させ続けるべき処理をすべて削除する
     */
    fun release() {
        stop()
    }

    /**
     * 自身の保護処理の状態を同期する。
     */
    fun syncState() =
        // アプリケーションがアクティブかつネットワークが繋がっている場合は開始する
        if (core.applicationStatus.isActive && core.networkStatus.isOnline)
            start()
        else stop()

    companion object {

        private val KEEP_ALIVE_WORKER = Scheduler(1)

    }

}
