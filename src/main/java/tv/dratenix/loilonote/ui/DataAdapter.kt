/*
 * Serves items from a fixed list and leaves binding to subclasses. getView and getDropDownView
 * each reuse the given view or inflate their own layout resource, then pass the view to onBind
 * with a ViewType naming the caller. Item ids are simply positions.
 */
package tv.dratenix.loilonote.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class DataAdapter<TData>(
        val context: Context,
        val resource: Int,
        var dropDownResource: Int,
        val items: List<TData>
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    constructor(context: Context, resource: Int, items: List<TData>) : this(context, resource, 0, items)

    override fun getItem(position: Int): Any? {
        return items[position]
    }

    /**
     * A typed counterpart of getItem that is indexed the same way.
     */
    fun safeGetItem(position: Int): TData {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        return createViewFromResource(inflater, position, convertView, parent, resource, ViewType.VIEW)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        return createViewFromResource(inflater, position, convertView, parent, dropDownResource, ViewType.DROP_DOWN_VIEW)
    }

    private fun createViewFromResource(inflater: LayoutInflater, position: Int, convertView: View?, parent: ViewGroup?, resource: Int, type: ViewType): View {
        // A recycled view is reused as it is, without checking which resource produced it.
        val view: View = convertView ?: inflater.inflate(resource, parent, false)

        onBind(view, position, type)

        return view
    }

    abstract fun onBind(view: View, position: Int, type: ViewType)

    enum class ViewType {
        VIEW, DROP_DOWN_VIEW
    }

}
