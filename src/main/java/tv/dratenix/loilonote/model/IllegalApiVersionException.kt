package tv.dratenix.loilonote.model

/**
 * APIバージョンが不適合であることを通知するためのException
 * @property current 使用しているAPIのバージョン
 * @property inNeed 必要なAPIのバージョン
 */
class IllegalApiVersionException(val current: Long, val inNeed: Long): Exception() {}
