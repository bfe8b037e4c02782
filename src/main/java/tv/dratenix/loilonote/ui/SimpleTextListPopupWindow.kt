package tv.dratenix.loilonote.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.widget.PopupWindowCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import tv.dratenix.loilonote.R
import tv.dratenix.support.LoiLog

/**
 * Popup window to show messages.
 *
 * It provides some basic behaviors as messages popup; layouts, adjustment of positions, and so on.
 */
class SimpleTextListPopupWindow (val context: Context, val textList: ArrayList<String>) {
    /**
     * The adapter is an inner class so it reads the outer textList directly; changes to that list
     * show up only when the adapter is rebound or notified.
     */
    inner private class TextAdapter : RecyclerView.Adapter<ViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val type: Int = R.layout.layout_simple_text_list_popup_message
            val view: View = inflater.inflate(type, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            with (holder.itemView as TextView) {
                this.text = textList[position]
                LoiLog.d("onBindViewHolder of $text")
            }
        }

        override fun getItemCount(): Int {
            return textList.size
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)


    /**
     * The provided popup window view.
     */
    private var popupView: View? = null


    /**
     * The provided popup window.
     */
    private var popup: PopupWindow? = null


    /**
     * The recycler view which shows all the text list items.
     */
    var recyclerView: RecyclerView? = null



    /**
     * The dismissal listener handler.
     */
    var onDismissed: ((Unit) -> Unit)? = null


    /**
     * The optional width of the popup window.
     */
    var width: Int? = null


    /**
     * The optional height of the popup window.
     */
    var height: Int? = null


    init {
        val resource: Int = R.layout.layout_simple_text_list_popup_view
        popupView = View.inflate(context, resource, null)

        recyclerView = popupView?.let {
            it.findViewById(R.id.list_popup_recycler_view) as? RecyclerView
        }

        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = TextAdapter()


        popup = PopupWindow(popupView)

        val drawable: Drawable? =  ContextCompat.getDrawable(
                context,
                R.drawable.popup_background_mtrl_mult)

        popup?.setBackgroundDrawable(drawable)
        // A focusable popup with outside touches enabled is dismissed by a tap outside it or by
        // the back key, which fires onDismissed.
        popup?.setFocusable(true)
        popup?.setOutsideTouchable(true)

        popup?.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                onDismissed?.invoke(Unit)
            }
        })
    }


    /**
     * Show the popup window anchored next to [anchor].
     *
     * @param anchor The anchor to show the popup to.
     * @param xOffset The optional offset of the popup window in horizontal direction.
     * @param yOffset The optional offset of the popup window in vertical direction.
     */
    fun show(anchor: View, xOffset: Int = 0, yOffset: Int = 0) {
        // If inflation or the RecyclerView lookup failed in init, or dismiss() has already been
        // called, show() does nothing.
        if (popup != null && popupView != null && recyclerView != null) {
            val metrics = context.resources.displayMetrics
            val displayWidth = metrics.widthPixels
            val displayHeight = metrics.heightPixels

            // A given width is applied exactly, while a given height is only an upper bound, so a
            // short list makes a shorter popup.
            val widthSpec = width?.let {
                View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.EXACTLY)
            } ?: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = height?.let {
                View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.AT_MOST)
            } ?: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

            popupView?.measure(widthSpec, heightSpec)

            // The popup takes the size measured above, so it fits its content before the offsets
            // are worked out.
            popup?.setWidth(popupView?.measuredWidth ?: return)
            popup?.setHeight(popupView?.measuredHeight ?: return)

            val anchorLocationOnScreen = IntArray(2) { 0 }
            anchor.getLocationOnScreen(anchorLocationOnScreen)

            val anchorX = anchorLocationOnScreen[0]
            val anchorY = anchorLocationOnScreen[1]

            val spaceSizeX = displayWidth - anchorX
            // For example, with width 300, xOffset 10 and an anchor 100 wide, the offset is -(300
            // + 10 - 100) = -210, which puts the popup's right edge 10 px left of the anchor's
            // right edge.
            val popupOffsetX = if (spaceSizeX < (popup?.width ?: xOffset)) {
                // Not enough space to the right of the anchor; slide the popup to the left side.
                ((popup?.width ?: 0) + xOffset - anchor.width).unaryMinus()
            } else {
                xOffset + context.resources.getDimensionPixelSize(
                    R.dimen.simple_text_list_popup_default_horizontal_offset)
            }

            // The free space is counted from the anchor's bottom edge, because a drop-down is
            // placed below the anchor by default.
            val spaceSizeY = displayHeight - (anchorY + anchor.height)
            val popupOffsetY = if (spaceSizeY < (popup?.height ?: yOffset)) {
                // Not enough space below the anchor; slide the popup above it.
                ((popup?.height ?: 0) + yOffset + anchor.height).unaryMinus()
            } else {
                // Use offset as usual.
                yOffset + context.resources.getDimensionPixelSize(
                    R.dimen.simple_text_list_popup_default_vertical_offset)
            }

            popup?.let {
                PopupWindowCompat.showAsDropDown(it, anchor, popupOffsetX, popupOffsetY, Gravity.NO_GRAVITY)
            }
        }
    }


    /**
     * Dismiss the popup window.
     */
    fun dismiss() {
        // The listener is removed first so that an explicit dismiss does not call onDismissed;
        // only dismissals started by the user report it.
        popup?.setOnDismissListener(null)
        popup?.dismiss()
        // After this the instance cannot be shown again; a new popup window has to be created.
        popup = null
        onDismissed = null
    }

}
