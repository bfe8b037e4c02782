/*
 * Chooses column and row counts for laying out a number of items in a display area. The display
 * height is multiplied by the item's width-to-height ratio, so square cells in that scaled space
 * match the item's shape. A starting grid derived from the minimum item width is scored first,
 * then candidate column counts no wider than it. A GridSizeEvaluator keeps the best result.
 * Portrait-shaped areas try fewer columns and landscape-shaped ones try more.
 */
package tv.dratenix.loilonote.submission

import java.util.ArrayList

object GridLayouter {
    /**
     * For 10 items this gives floor(sqrt 10) = 3 columns when portrait and ceil(sqrt 10) = 4 when
     * landscape.
     */
    private fun estimateColumnCount(displayWidth: Double, displayHeight: Double, itemCount: Int): Int {
        return when {
            displayWidth < displayHeight -> {
                // Make long columns against workspace
                Math.max(1, Math.floor(Math.sqrt(itemCount.toDouble())).toInt())
            }
            else -> {
                // Make wide columns against workspace
                Math.max(1, Math.ceil(Math.sqrt(itemCount.toDouble())).toInt())
            }
        }
    }

    /**
     * Portrait yields the estimate down to 1 and landscape yields the estimate up to itemCount, so
     * for 10 items in landscape the candidates are 4 through 10.
     */
    private fun enumerateCandidateColumnCounts(displayWidth: Double, displayHeight: Double, itemCount: Int): Iterable<Int> {
        val estimation = estimateColumnCount(displayWidth, displayHeight, itemCount)
        return when {
            displayWidth < displayHeight -> {
                // Evaluate long grid first against workspace
                val columnCountList = ArrayList<Int>()
                for (columnCount in estimation downTo 1) {
                    columnCountList.add(columnCount)
                }
                columnCountList
            }
            else -> {
                // Evaluate wide grid first against workspace
                val columnCountList = ArrayList<Int>()
                for (columnCount in estimation..itemCount) {
                    columnCountList.add(columnCount)
                }
                columnCountList
            }
        }
    }

    /**
     * Cell sides are clamped to the minimum length. The squared smaller side dominates the score,
     * and from it is subtracted how far each count is from what the other axis's cell size would
     * fit.
     */
    private fun score(displayWidth: Double, displayHeight: Double, minimumItemLength: Double, colCount: Int, rowCount: Int): Double {
        val itemWidth = Math.max(minimumItemLength, displayWidth / colCount)
        val itemHeight = Math.max(minimumItemLength, displayHeight / rowCount)
        val itemSize = Math.min(itemWidth, itemHeight)

        // Prefer almost square workspace against tiles
        val heightDelta = Math.abs(rowCount - (displayHeight / itemWidth))
        val widthDelta = Math.abs(colCount - (displayWidth / itemHeight))
        val size = itemSize * itemSize
        val delta = heightDelta + widthDelta
        return size - delta
    }

    private fun getAspectRatio(width: Double, height: Double): Double {
        val epsilon = 1e-10f.toDouble()
        return when {
            // A near-zero width or height falls back to a ratio of 1 instead of dividing by zero.
            Math.abs(width) < epsilon || Math.abs(height) < epsilon -> 1.0
            else -> width / height
        }
    }

    fun getLayoutSize(displayWidth: Double, displayHeight: Double, itemTemplateWidth: Double, itemTemplateHeight: Double, minimumItemWidth: Double, itemCount: Int): GridSize {
        if (itemCount <= 0) {
            return GridSize(1, 1)
        }

        val itemAspectRatio = getAspectRatio(itemTemplateWidth, itemTemplateHeight)
        val height = displayHeight * itemAspectRatio
        val evaluator = GridSizeEvaluator()

        // Counts how many minimum-width items fit across; clamping the width to at least 1 avoids
        // dividing by zero or by a fraction.
        val startColumnCount = Math.max(1, Math.floor(displayWidth / Math.max(1.0, minimumItemWidth)).toInt())
        val startRowCount = Math.max(1, Math.ceil(itemCount / startColumnCount.toDouble()).toInt())
        // Example: width 1000, scaled height 800, minimum 200, 10 items gives a 5x2 start scoring
        // 40000 - 4.5; candidate 4x3 then scores 62500 - 0.45 and wins.
        val startScore = score(displayWidth, height, minimumItemWidth, startColumnCount, startRowCount)
        evaluator.evaluate(startColumnCount, startRowCount, startScore)

        for (colCount in enumerateCandidateColumnCounts(displayWidth, height, itemCount)) {
            // Skips candidates wider than the start column count. Portrait candidates descend,
            // so smaller ones may still follow.
            if (colCount > startColumnCount) {
                continue
            }
            val rowCount = Math.max(1, Math.ceil(itemCount / colCount.toDouble()).toInt())
            evaluator.evaluate(colCount, rowCount, score(displayWidth, height, minimumItemWidth, colCount, rowCount))
        }

        return evaluator.size
    }
}
