/*
 * Scores a TextWith item by the absolute gap between its value and a fixed duration.
 */
package tv.dratenix.loilonote.editor

import tv.dratenix.utils.TextWith

private class DurationDistance(
    private val durationUs: Long
) : (TextWith<Long>) -> Long {
    override fun invoke(item: TextWith<Long>): Long {
        // Above and below score alike: with duration 500, values 400 and 600 both give 100.
        return Math.abs(item.value - durationUs)
    }
}
