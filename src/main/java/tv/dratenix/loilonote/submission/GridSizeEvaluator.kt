/*
 * Keeps the column and row counts of the highest score passed to evaluate. A score replaces them
 * only when strictly greater, so among equal scores the first one evaluated stays.
 */
package tv.dratenix.loilonote.submission

class GridSizeEvaluator {
    private var mScore: Double = 0.0
    private var mColumnCount: Int = 0
    private var mRowCount: Int = 0

    init {
        mScore = Double.MIN_VALUE
    }

    fun evaluate(columnCount: Int, rowCount: Int, score: Double): Boolean {
        when {
            mScore < score -> {
                this.mColumnCount = columnCount
                this.mRowCount = rowCount
                this.mScore = score
                return true
            }
            else -> return false
        }
    }

    /**
     * Built fresh on each read; it is 0x0 until some evaluate call has been accepted.
     */
    val size: GridSize
        get() = GridSize(mColumnCount, mRowCount)
}
