/*
 * Holds one destination row and styles its SimpleListCell in applyState, which must run after
 * viewItem and isTarget are set. A null viewItem turns the row into the new-folder command;
 * otherwise the row shows the item's name, shared state and image.
 */
package tv.dratenix.loilonote.material_box

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.support.LoiLog

class MaterialBoxDestinationHolder(
        val context: Context,
        val cellView: SimpleListCell
        ) : RecyclerView.ViewHolder(cellView) {

    /* properties */

    var viewItem: MaterialBoxViewItem? = null
    /**
     * When true, applyState disables a folder row; the new-folder row ignores it.
     */
    var isTarget: Boolean = false
    /**
     * applyState does not use this; MaterialBoxDestinationDecoration reads this and isLastItem for
     * spacing and drawing.
     */
    var hasOffset: Boolean = false
    var isLastItem: Boolean = false

    /* public methods */

    /**
     * 状態を適用する
     */
    fun applyState() {
        cellView.captionVisibility = View.GONE
        viewItem?.also { viewItem ->
            // アイテムが設定されている
            LoiLog.d("viewItem name = ${viewItem.item.displayName}")
            cellView.also { cellView ->
                cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                // The cell style also drives the decoration: DRILL_DOWN rows get at most a
                // divider, while REMARKABLE rows get a side inset and an outline.
                cellView.cellStyle = SimpleListCell.CellStyle.DRILL_DOWN
                cellView.text = viewItem.item.displayName
                cellView.isShared = viewItem.isShared
                cellView.setEnabled(if (isTarget) {
                    false
                } else {
                    true
                })
                cellView.showImage(viewItem.item)
            }
        } ?: run {
            // アイテムが設定されていないので、新規フォルダーのコントロールと見做す
            LoiLog.d("viewItem = null -> create_new_folder button")
            cellView.also { cellView ->
                cellView.backgroundStyle = SimpleListCell.BackgroundStyle.NORMAL
                cellView.cellStyle = SimpleListCell.CellStyle.REMARKABLE
                cellView.text = context.getString(R.string.material_box_tool_create_new_folder)
                cellView.isShared = false
                cellView.setEnabled(true)
                cellView.hideImage()
            }
        }
    }
}
