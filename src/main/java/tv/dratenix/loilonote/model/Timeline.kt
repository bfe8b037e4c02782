/*
 * Holds a page of timeline entries with latest and oldest paging flags.
 */
package tv.dratenix.loilonote.model

class Timeline(val latest: Boolean, val oldest: Boolean, val entries: List<TimelineEntry>)
