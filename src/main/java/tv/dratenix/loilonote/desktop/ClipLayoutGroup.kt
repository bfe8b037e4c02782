/*
 * Keeps clip ids in numbered rows, each with its on-screen bounds, so callers can read where the
 * last row ends and how many cells the widest row holds. add puts a clip into the row with the
 * given index and creates that row if needed. It also records which row the clip is in, and remove
 * uses that record to find the row, drop it once empty and recompute maxColumns. clearIfInvisible
 * empties the whole group when no counted clip touches a given rectangle. The group survives a
 * Parcel round trip, with the clip-to-row index rebuilt on read.
 */
package tv.dratenix.loilonote.desktop

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap
import tv.dratenix.loilonote.model.Note
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.series.NodeUtils
import tv.dratenix.support.LoiLog

class ClipLayoutGroup : Parcelable {
    data class EndPoints(
            val rowIndex: Int,
            val cellCount: Int,
            val firstBounds: RectF,
            val lastBounds: RectF,
            val lastClipId: String)

    class Row(val rowIndex: Int) : Parcelable {
        /**
         * cells and bounds are parallel lists: position i in both describes the same clip, so add
         * and remove always change them together.
         */
        val cells = ArrayList<String>()
        val bounds = ArrayList<RectF>()

        val endPoints: EndPoints?
            get() = if (cells.isEmpty()) null else EndPoints(rowIndex, cells.size, bounds.first(), bounds.last(), cells.last())

        fun isEmpty(): Boolean {
            return cells.isEmpty()
        }

        fun add(id: String, bounds: RectF) {
            this.cells.add(id)
            this.bounds.add(bounds)
        }

        fun remove(id: String) {
            // With duplicate ids, only the first occurrence is removed.
            val i = this.cells.indexOf(id)
            if (i >= 0) {
                this.cells.removeAt(i)
                this.bounds.removeAt(i)
            }
        }

        /**
         * Returns true at the first clip whose stored bounds intersect the rectangle. Each id is
         * looked up in the note first, then among the pending clips, and ids found in neither are
         * skipped.
         */
        fun isIntersectWith(bounds: RectF, note: Note?, pendingClips: Collection<Clip>?): Boolean {
            if (bounds.isEmpty || note == null) { return false }
            for (i in cells.indices) {
                val clip = cells[i].let {
                    note[it] ?: pendingClips?.firstOrNull { clip -> clip.id == it }
                } ?: continue
                // Folded clips only count when they are the top of their group
                if (clip.isFolded && !NodeUtils.isTopOfGroup(clip)) { continue }
                if (RectF.intersects(bounds, this.bounds[i])) return true
            }
            return false
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order of rowIndex, cell ids and then bounds must match the read order in
         * CREATOR.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeInt(this.rowIndex)
            dest?.writeStringList(this.cells)
            dest?.writeTypedList(bounds)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Row> = object : Parcelable.Creator<Row> {
                override fun createFromParcel(source: Parcel?): Row? {
                    if (source == null) return null

                    val rowIndex = source.readInt()
                    val row = Row(rowIndex)
                    source.readStringList(row.cells)
                    source.readTypedList(row.bounds, RectF.CREATOR)
                    return row
                }

                override fun newArray(size: Int): Array<Row?> {
                    LoiLog.d("Enter")
                    return arrayOfNulls(size)
                }
            }
        }
    }

    private val rows = ArrayList<Row>()
    private val index = ArrayMap<String, Int>()

    var maxColumns: Int = 0
        private set

    /**
     * Comes from the last row in list order, which is the row created most recently and not
     * necessarily the one with the highest rowIndex.
     */
    val endPoints: EndPoints?
        get() = rows.lastOrNull()?.endPoints

    private fun isIntersectWith(rowBounds: RectF, note: Note?, pendingClips: Collection<Clip>?): Boolean {
        if (rowBounds.isEmpty) { return false }
        rows.forEach { if (it.isIntersectWith(rowBounds, note, pendingClips)) return true }
        return false
    }

    /**
     * The group survives only while some stored clip is visible within bounds, so an empty
     * rectangle always clears it.
     */
    fun clearIfInvisible(bounds: RectF, note: Note?, pendingClips: Collection<Clip>?) {
        if (isIntersectWith(bounds, note, pendingClips)) { return }
        clear()
    }

    fun add(rowIndex: Int, clipId: String, clipBounds: RectF) {
        // Rows stay in creation order, so adding to row 2 and then row 0 leaves row 2 first.
        val row = rows.find { it.rowIndex == rowIndex }.let { row ->
            if (row != null) {
                row
            } else {
                Row(rowIndex).also { rows.add(it) }
            }
        }
        row.add(clipId, clipBounds)

        // maxColumns only grows here; rows of 3 and 5 cells give 5.
        maxColumns = Math.max(maxColumns, row.cells.size)
        // The index keeps only the latest row for an id.
        index.put(clipId, rowIndex)
    }

    fun remove(clipId: String) {
        index[clipId]?.let {
            index.remove(clipId)
            rows.find { row -> row.rowIndex == it }
        }?.let {
            it.remove(clipId)
            if (it.isEmpty()) {
                rows.remove(it)
            }

            // maxColumns is rebuilt from scratch because the removed clip may have sat in the
            // widest row; with rows of 5 and 3 cells, removing from the 5-cell row gives 4.
            maxColumns = 0
            rows.forEach {
                maxColumns = Math.max(maxColumns, it.cells.size)
            }
        }
    }

    fun clear() {
        LoiLog.d("clear")
        rows.clear()
        index.clear()
        maxColumns = 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // The order is rows, then maxColumns, and createFromParcel reads them in that same order.
        dest?.writeTypedList(this.rows)
        dest?.writeInt(this.maxColumns)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClipLayoutGroup> = object : Parcelable.Creator<ClipLayoutGroup> {
            override fun createFromParcel(source: Parcel?): ClipLayoutGroup? {
                val group = ClipLayoutGroup()
                source?.readTypedList(group.rows, Row.CREATOR)
                source?.let {
                    group.maxColumns = source.readInt()
                    // The index is never written to the parcel, so it is rebuilt here from each
                    // row's cells.
                    group.rows.forEach { row -> row.cells.forEach { id -> group.index.put(id, row.rowIndex) } }
                    LoiLog.d("rows.size=${group.rows.size}, index.size=${group.index.size}")
                    return group
                }
                return null
            }

            override fun newArray(size: Int): Array<ClipLayoutGroup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
