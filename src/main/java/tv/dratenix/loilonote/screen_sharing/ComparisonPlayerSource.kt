/*
 * Holds the latest comparison layout received from a screen-sharing command, together with the
 * answers it shows, keyed by documentId. The play method applies a command in three steps. It
 * fires onBeginUpdate, replaces the layout values, and then compares the items. It fires
 * onItemAdded or onItemUpdated for each incoming entry and onItemsRemoved for the ones that
 * disappeared. Last, onEndUpdate reports whether the grid geometry changed. As a Parcelable, it
 * writes and reads its fields in one fixed order, which both sides must keep.
 */
package tv.dratenix.loilonote.screen_sharing

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.util.ArrayMap

import tv.dratenix.loilonote.session.ScreenSharingCommands
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean
import tv.dratenix.utils.Math2D

class ComparisonPlayerSource(): Parcelable {
    companion object {
        /**
         * Android Framework の Parcel から値を読み込む Creator です。
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ComparisonPlayerSource> = object: Parcelable.Creator<ComparisonPlayerSource> {
            override fun createFromParcel(source: Parcel?): ComparisonPlayerSource? {
                if (source == null) {
                    return null
                }
                // The read order must match writeToParcel exactly: two ints, four floats, a
                // boolean, then the typed item list.
                val columnCount = source.readInt()
                val rowCount = source.readInt()
                val screenWidth = source.readFloat()
                val screenHeight = source.readFloat()
                val height = source.readFloat()
                val scrollOffset = source.readFloat()
                val anonymous = source.readBoolean()
                val sources = source.createTypedArrayList(ComparisonPlayerItem.CREATOR)
                return ComparisonPlayerSource().apply {
                    this.columnCount = columnCount
                    this.rowCount = rowCount
                    this.screenWidth = screenWidth
                    this.screenHeight = screenHeight
                    // The fifth value in the parcel is the scrollable height.
                    this.scrollableHeight = height
                    this.scrollOffset = scrollOffset
                    this.anonymous = anonymous
                    // Items are keyed by documentId, so for duplicate ids the last one in the
                    // parcel is kept.
                    for (item: ComparisonPlayerItem in sources) {
                        items[item.documentId] = item
                    }
                }
            }

            override fun newArray(size: Int): Array<ComparisonPlayerSource?> = arrayOfNulls<ComparisonPlayerSource>(size)
        }
    }

    /**
     * 再生する解答データの変更を開始する操作が通知された際に発火するイベントです。
     */
    var onBeginUpdate: (() -> Unit)? = null
    /**
     * 更新する解答データリストの反映が完了した際に発火するイベントです。
     */
    var onEndUpdate: ((Boolean) -> Unit)? = null
    /**
     * 生徒の解答が追加された際に発火するイベントです。
     */
    var onItemAdded: ((ComparisonPlayerItem) -> Unit)? = null
    /**
     * 生徒の解答が更新された際に発火するイベントです。
     */
    var onItemUpdated: ((ComparisonPlayerItem, Boolean) -> Unit)? = null
    /**
     * 生徒の解答が削除された際に発火するイベントです。
     */
    var onItemsRemoved: ((List<ComparisonPlayerItem>) -> Unit)? = null

    /** 列数 */
    var columnCount = 0
        /**
         * Layout values change only through play or the parcel creator.
         */
        private set
    /** 行数 */
    var rowCount = 0
        private set
    /** 解答を保持している端末のスクリーン幅 */
    var screenWidth = 0f
        private set
    /** 解答を保持している端末のスクリーン高さ */
    var screenHeight = 0f
        private set
    /** 解答を保持している端末のスクロール可能領域の高さ */
    var scrollableHeight = 0f
        private set
    /** 解答を保持している端末のスクロール位置 */
    var scrollOffset = 0f
        private set

    /** 生徒のユーザー名が匿名化されているかどうか */
    var anonymous = false
        private set
    /** 生徒の解答リスト のキャッシュ */
    val items: ArrayMap<Long, ComparisonPlayerItem> = ArrayMap<Long, ComparisonPlayerItem>()

    /** レイアウト可能かどうか */
    val canLayout: Boolean
        get() = columnCount > 0 && rowCount > 0 && screenWidth > 0f && screenHeight > 0f && scrollableHeight > 0f


    /**
     * Must run on the same thread as the listeners, because every event fires synchronously inside
     * this call. onBeginUpdate comes first and onEndUpdate comes last.
     */
    fun play(command: ScreenSharingCommands.Comparison) {
        onBeginUpdate?.invoke()

        //
        // 解答セル一覧などに関するデータを更新
        //

        val updated = columnCount != command.columnCount ||
                rowCount != command.rowCount ||
                !Math2D.isAlmostZero(screenWidth - command.screenWidth) ||
                !Math2D.isAlmostZero(screenHeight - command.screenHeight) ||
                !Math2D.isAlmostZero(scrollableHeight - command.height)
        // The comparison above only covers columns, rows, screen size and scrollable height. A
        // change in scrollOffset or anonymous alone reports updated = false.
        this.columnCount = command.columnCount
        this.rowCount = command.rowCount
        this.screenWidth = command.screenWidth
        this.screenHeight = command.screenHeight
        this.scrollableHeight = command.height
        this.scrollOffset = command.scrollOffset
        this.anonymous = command.anonymous

        //
        // 解答セルの差分更新
        //

        // items にある消された生徒の解答を発見するためのフラグを設定します。
        for ((_, item) in items) {
            // Every existing item is marked as missing. Entries found in the command clear the
            // mark below, so only answers absent from the command stay marked.
            item.missing = true
        }
        // command.items の内容で items を更新、または追加します。
        for (playbackData in command.items) {
            val oldItem = items[playbackData.documentId]
            if (oldItem != null) {
                oldItem.missing = false
                oldItem.setPageIndex(playbackData.pageIndex)
                // Only a change in order is reported to listeners. The page index is updated
                // without a flag.
                val orderChanged = oldItem.order != playbackData.order
                oldItem.order = playbackData.order
                onItemUpdated?.invoke(oldItem, orderChanged)
            } else {
                val item = ComparisonPlayerItem(playbackData.documentId, playbackData.pageIndex, playbackData.authorId, playbackData.order)
                items.put(item.documentId, item)
                onItemAdded?.invoke(item)
            }
        }
        // command.items に無い生徒の解答を items から削除し、
        // onItemsRemoved イベントを発火します。
        val removedItems = items
                .filter { (_, item) -> item.missing }
        // The removed items are collected into a separate list before removal, so the map is not
        // changed while it is being filtered.
        val removedItemList = removedItems
                .map { (_, item) -> item }
        removedItemList
                .forEach { items.remove(it.documentId) }
        // Fires on every play, even when the list is empty.
        onItemsRemoved?.invoke(removedItemList)

        // True only when the grid geometry differs from the previous layout.
        onEndUpdate?.invoke(updated)
    }

    /**
     * A null dest writes nothing. The field order must match createFromParcel.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(columnCount)
        dest?.writeInt(rowCount)
        dest?.writeFloat(screenWidth)
        dest?.writeFloat(screenHeight)
        dest?.writeFloat(scrollableHeight)
        dest?.writeFloat(scrollOffset)
        dest?.writeBoolean(anonymous)

        // Items are written in the ArrayMap's iteration order, and the parcel creator rebuilds the
        // map from that list.
        val values = items
                .map { it.value }
        dest?.writeTypedList(values)
    }

    override fun describeContents(): Int {
        return 0
    }
}
