/*
 * Binds one row of the copy-destination list to a SimpleListCell. The adapter sets item, cellType,
 * hasOffset and isLastItem, and QueryCopyNoteToItemDecoration reads the same flags for spacing and
 * dividers. updateCellView does nothing while item is null. Otherwise it resets the share,
 * exclamation, check, enabled and background state, then picks the cell style from cellType and
 * takes its text from item.displayText.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.support.v7.widget.RecyclerView
import tv.dratenix.loilonote.core.SimpleListCell

/**
 * ノート複製先項目一覧のViewHolderクラス
 */
class QueryCopyNoteToItemViewHolder(
        /**
         * コンテキスト
         */
        val context: Context,

        /**
         * セルのView
         */
        val cellView: SimpleListCell) : RecyclerView.ViewHolder(cellView) {


    /**
     * ノート複製先一覧のセル種別
     */
    enum class CellType {
        /** 授業中項目 */
        COURSE,
        /** 登録種別項目 */
        MENU
    }


    //
    // PROPERTIES
    //

    /**
     * 授業中項目モデル
     */
    var item: CourseListItem? = null

    /**
     * セルの種別
     */
    var cellType = CellType.COURSE

    /**
     * 配置される項目で項目上余白が必要か否か
     */
    var hasOffset = false

    /**
     * 配置される項目で項目下余白が必要か否か
     */
    var isLastItem: Boolean = false


    //
    // METHODS
    //

    /**
     * 項目セルViewの表示を更新する
     */
    fun updateCellView() {
        // モデルが設定されている場合に処理
        item?.also { item ->
            // 共有表示を解除
            cellView.isShared = false

            // 警告表示を非表示にする
            cellView.hasExclamation = false

            // チェックを非表示にする
            cellView.isChecked = false

            // セルを有効にする
            cellView.setEnabled(true)

            // セルの背景スタイルを構成
            cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL

            // セルスタイルを構成
            if (cellType == CellType.COURSE) {
                // Every display flag is reset on each update, so a recycled holder shows no state
                // left from an earlier row. COURSE rows keep the plain style.
                cellView.cellStyle = SimpleListCell.CellStyle.NORMAL
            } else {
                // A MENU row gets the drill-down style.
                cellView.cellStyle = SimpleListCell.CellStyle.DRILL_DOWN
            }

            // セルテキストの構成
            cellView.text = item.displayText
        }
    }
}
