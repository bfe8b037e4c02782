package tv.dratenix.loilonote.session

/**
 * 画面共有状態制御のステータス
 *
 * @property AS_RECEIVER_IN_COMPARISON 比較モード：受信者
 * @property AS_RECEIVER_IN_FULLSCREEN フルスクリーンモード：受信者
 * @property AS_PRESENTER_IN_FULLSCREEN フルスクリーンモード：提示者
 * @property AS_PUBLISHER_IN_COMPARISON 比較モード：配信者
 * @property AS_PUBLISHER_IN_FULLSCREEN フルスクリーンモード：配信者
 * @property AS_OBSERVER_IN_FULLSCREEN フルスクリーンモード：閲覧のみの受信者
 */
enum class ScreenSharingBehavior(val isReceiver: Boolean, val isDistributor: Boolean) {

    /**
     * isReceiver and isDistributor are independent; the presenter is the only behavior that is
     * both.
     */
    IDLE(false, false),
    AS_RECEIVER_IN_COMPARISON(true, false),
    AS_RECEIVER_IN_FULLSCREEN(true, false),
    AS_PRESENTER_IN_FULLSCREEN(true, true),
    AS_PUBLISHER_IN_COMPARISON(false, true),
    AS_PUBLISHER_IN_FULLSCREEN(false, true),
    /**
     * The observer is a receiver like the other receiver modes but never a distributor.
     */
    AS_OBSERVER_IN_FULLSCREEN(true, false)

}
