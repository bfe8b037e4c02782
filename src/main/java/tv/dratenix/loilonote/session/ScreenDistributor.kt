/*
 * Interface for notifying distribution state changes and stopping distribution; SCHEDULER is one
 * shared Scheduler(1) instance.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Scheduler

/**
 * 画面共有配信の操作インターフェース
 */
interface ScreenDistributor {

    /**
     * 配信状態の変化を通知する
     */
    fun notifyStateChanged()

    /**
     * 配信を停止する
     */
    fun stopDistribution()

    companion object {

        /**
         * 画面共有配信処理のスケジューラ
         */
        val SCHEDULER = Scheduler(1)
    }
}
