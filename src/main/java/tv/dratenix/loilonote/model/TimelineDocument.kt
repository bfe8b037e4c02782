/*
 * An image source that also reports how many pages it has.
 */
package tv.dratenix.loilonote.model

interface TimelineDocument : LazyLoadingImageSource {
    val pageCount : Int
}
