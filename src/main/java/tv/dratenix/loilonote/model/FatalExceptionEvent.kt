package tv.dratenix.loilonote.model

/**
 * 致命的なエラー発生を通知するためのEvent
 */
class FatalExceptionEvent(val exception: Exception) {}
