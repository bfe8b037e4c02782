/*
 * Lays out and draws separators for the copy-destination list from flags that the adapter stores
 * on each QueryCopyNoteToItemViewHolder, so those flags must be set before the RecyclerView lays
 * out and draws. getItemOffsets opens a gap above every cell whose hasOffset is true and below the
 * cell marked isLastItem. onDraw then paints into those same gaps. It draws a divider line just
 * above each offset cell and, for COURSE cells whose course has a userGroupName, that name as
 * section header text above the line. The gap above a COURSE cell uses the taller section height,
 * which is what leaves room for the header text.
 */
package tv.dratenix.loilonote.main_menu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.Course

/**
 * ノート複製先一覧のRecyclerViewに登録する区切り線やセクション区切りをデコレートするItemDecoration
 */
class QueryCopyNoteToItemDecoration(context: Context) : RecyclerView.ItemDecoration() {


    //
    // PROPERTIES
    //

    /**
     * 区切り線描画用のペイント
     */
    private val dividerPaint: Paint

    /**
     * セクション区切り領域描画用のペイント
     */
    private val sectionPaint: Paint

    /**
     * 区切り線やセクション余白にる余白の高さ
     */
    private val spaceHeight: Int

    /**
     * セクション区切りの高さ
     */
    private val sectionSpaceHeight: Int

    /**
     * セクション余白の左余白
     */
    private val sectionPaddingLeft: Int

    /**
     * セクション余白の下余白
     */
    private val sectionPaddingBottom: Int


    //
    // INITIALIZER
    //

    init {
        // 線描画用ペイントの構成
        this.dividerPaint = Paint().apply {
            // アンチエイリアス有効
            isAntiAlias = true

            // 色設定
            color = ContextCompat.getColor(context, R.color.simple_list_view_divider)

            // 線の太さ
            strokeWidth = context.resources.getDimension(R.dimen.divider)
        }

        // 文字描画用ペイントの構成
        this.sectionPaint = Paint().apply {
            // アンチエイリアス有効
            isAntiAlias = true

            // 文字サイズ設定
            textSize = context.resources.getDimension(R.dimen.list_section_text_size)

            // 色設定
            color = ContextCompat.getColor(context, R.color.simple_list_view_section_text)
        }

        // 区切り線やセクション余白にる余白の高さを取得
        this.spaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_item_space_height)

        // セクション区切りの高さを取得
        this.sectionSpaceHeight = context.resources.getDimensionPixelSize(R.dimen.list_section_space_height)

        // セクション余白の左余白を取得
        this.sectionPaddingLeft = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_left)

        // セクション余白の下余白を取得
        this.sectionPaddingBottom = context.resources.getDimensionPixelSize(R.dimen.list_section_padding_bottom)
    }


    //
    // METHODS
    //

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The rect is zeroed after the super call, so any holder that is not a
        // QueryCopyNoteToItemViewHolder ends up with no spacing at all. A cell with both flags
        // false also gets no spacing.
        super.getItemOffsets(outRect, view, parent, state)

        // ItemDecorationの余白を初期化
        outRect.set(0, 0, 0, 0)

        // QueryCopyNoteToItemViewHolderの場合に処理
        (parent.getChildViewHolder(view) as? QueryCopyNoteToItemViewHolder)?.apply {
            // セルが先頭以外の場合に処理
            if (hasOffset) {
                // A MENU cell gets only the small spaceHeight gap, enough for the divider. A
                // COURSE cell gets sectionSpaceHeight, because onDraw may write a group name into
                // that gap. Both branches reuse spaceHeight for the bottom gap of the last cell.
                when (cellType) {
                    // 登録種別項目の場合
                    QueryCopyNoteToItemViewHolder.CellType.MENU -> {
                        // 項目上余白を設定
                        outRect.top = this@QueryCopyNoteToItemDecoration.spaceHeight
                    }

                    // 授業中項目の場合
                    QueryCopyNoteToItemViewHolder.CellType.COURSE -> {
                        // 項目上余白を設定
                        outRect.top = this@QueryCopyNoteToItemDecoration.sectionSpaceHeight
                    }
                }
            }

            // セルが末尾の場合に処理
            if (isLastItem) {
                // 項目下で余白を設定
                outRect.bottom = this@QueryCopyNoteToItemDecoration.spaceHeight
            }
        }
    }

    /**
     * Drawing happens in onDraw, which runs before the children are drawn, so the lines and text
     * sit in the empty gaps reserved by getItemOffsets rather than over cell content. Only
     * LinearLayoutManager is handled, and positions are walked from the first to the last visible
     * item. The divider is raised by half the stroke width so the whole stroke stays above the
     * cell top; a 2 px stroke on a cell at y=100 gives a line at y=99. The text baseline is moved
     * up by fontMetrics.bottom plus sectionPaddingBottom, so descenders end sectionPaddingBottom
     * above the cell. That places the header text above the divider line.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // リストの先頭と末尾のインデックスを取得
        val manager = parent.layoutManager as? LinearLayoutManager ?: return

        // 先頭のインデックス値の取得
        val firstIndex: Int = manager.findFirstVisibleItemPosition()

        // 末尾のインデックス値の取得
        val lastIndex: Int = manager.findLastVisibleItemPosition()

        // レイアウトされている項目分処理
        for (position in firstIndex..lastIndex) {
            // 該当項目のViewHolderを取得
            val holder = parent.findViewHolderForAdapterPosition(position)

            // QueryCopyNoteToItemViewHolderの場合に処理
            (holder as? QueryCopyNoteToItemViewHolder)?.apply {
                // セルが先頭以外の場合に処理
                if (hasOffset) {
                    // 線の描画位置を計算
                    val lineOffset = dividerPaint.strokeWidth * 0.5f

                    // 区切り線を描画
                    c.drawLine(
                        cellView.left.toFloat(),
                        cellView.top.toFloat() - lineOffset,
                        cellView.right.toFloat(),
                        cellView.top.toFloat() - lineOffset,
                        dividerPaint
                    )

                    // 項目が授業中で区分がある場合に処理
                    if (cellType == QueryCopyNoteToItemViewHolder.CellType.COURSE && item?.course?.userGroupName != null) {
                        // 区切りセクション名を描画
                        c.drawText(
                            item!!.course!!.userGroupName!!,
                            cellView.left.toFloat() + sectionPaddingLeft,
                            cellView.top.toFloat() - sectionPaint.fontMetrics.bottom - this@QueryCopyNoteToItemDecoration.sectionPaddingBottom,
                            sectionPaint
                        )
                    }
                }
            }
        }
    }
}
