package tv.dratenix.faye

/**
 * Faye サーバーからのメッセージ種別
 */
enum class WebSocketMessageType {
    /// WebSocket Close メッセージ
    CLOSE,

    /// なんらかの Exception を受信 (ServerClose メッセージとは別物)
    ERROR,

    /// 通常のテキストメッセージ
    MESSAGE
}
