package tv.dratenix.faye

/**
 * Faye サーバーから受信するメッセージを格納するクラス
 * @param   messageType サーバーから受信したタイプ
 * @param   message 受信メッセージ本文 (テキストメッセージ受信時のみ格納)
 * @param   error   エラー受信時内容
 */
class WebSocketMessage(
        val messageType: WebSocketMessageType,
        val message: String,
        val error: Exception?)
