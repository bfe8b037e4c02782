/*
 * Bundles one timeline response: its entries, a readId, and the latest and oldest flags, all set
 * once in the constructor and read-only afterward.
 */
package tv.dratenix.loilonote.model

class TimelineOnApi12 {
    val latest : Boolean
    val oldest : Boolean
    val entries : List<TimelineOnApi12Entry>
    val readId : Long

    constructor(latest : Boolean,
                oldest : Boolean,
                entries : List<TimelineOnApi12Entry>,
                readId : Long) {
        this.latest = latest
        this.oldest = oldest
        this.entries = entries
        this.readId = readId
    }
}
