/*
 * Tracks an open submission window whose message, submitted flag, open flag and reference time sit
 * in atomic fields. updateState feeds in a server time and closes the window once
 * SubmissionUtils.checkActive reports it inactive. The countdown text is built from the stored
 * time and expiryDate, and stays blank once closed.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import java.util.Comparator
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.util.CountDown

class OpenSubmission(
        val number: Long,
        message: String,
        expiryDate: Date,
        submitted: Boolean,
        serverNow: Date
) {
    private val _message: AtomicReference<String> = AtomicReference(message)
    var message : String get() { return _message.get() }
        set(value) { this._message.set(value) }

    private val _expiryDate: AtomicReference<Date> = AtomicReference(expiryDate)
    val expiryDate : Date get() = _expiryDate.get()

    private val _submitted: AtomicBoolean = AtomicBoolean(submitted)
    var submitted: Boolean get() { return _submitted.get() }
        set(value) { this._submitted.set(value) }

    /**
     * Starts true; once updateState sets it false, the guard in updateState keeps it false for
     * good.
     */
    private val _isOpened: AtomicBoolean = AtomicBoolean(true)
    val isOpened : Boolean get() = _isOpened.get()

    private var _serverNow: AtomicReference<Date?> = AtomicReference(serverNow)
    private val countDown : CountDown? get() {
        val date = _serverNow.get()
        // There is no countdown when no reference time is held or the window has closed.
        if (date == null || !isOpened) { return null }
        return CountDown.getCountDown(date, expiryDate)
    }

    /**
     * 残り提出時間をいい感じに整形された文字列で``OpenSubmission``の状態の変化時のみ更新
     */
    fun getCountDownLongText(context: Context): String { return countDown?.getLongText(context) ?: "" }

    /**
     * ``number``と``expiryDate``は不変なのでここでは更新されない
     * @param serverNow 状態のチェック基準となる時間
     */
    fun updateState(serverNow: Date) {
        if (isOpened) {
            this._isOpened.set(SubmissionUtils.checkActive(serverNow, expiryDate))
            if (isOpened) {
                _serverNow.set(serverNow)
            } else {
                // Clearing the time keeps countDown null on every later read.
                _serverNow.set(null)
            }
        }
    }
    companion object {
        /**
         * Orders submissions by expiryDate, so the earliest expiry comes first.
         */
        val comparator = Comparator { s1: OpenSubmission, s2: OpenSubmission -> s1.expiryDate.compareTo(s2.expiryDate)}
    }
}
