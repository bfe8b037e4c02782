/*
 * Identifies one page's thumbnail by id, page index, extension and size.
 */
package tv.dratenix.loilonote.model

open class ThumbnailTag(val id: Long, val pageIndex: Int, val extension: String, val size: ThumbnailSize)
