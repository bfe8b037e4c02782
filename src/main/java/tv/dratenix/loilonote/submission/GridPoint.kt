/*
 * Pairs an item index with fractional X and Y values.
 */
package tv.dratenix.loilonote.submission

class GridPoint(val index: Int, val fractionX: Float, val fractionY: Float)
