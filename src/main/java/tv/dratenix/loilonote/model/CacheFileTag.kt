package tv.dratenix.loilonote.model

/**
 * A cached file: its cache key and where it lies on disk.
 */
class CacheFileTag(val id: String, val path: String)
