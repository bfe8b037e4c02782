/*
 * Lists move destinations in a RecyclerView. Position 0 is a fixed new-folder command row, and
 * each later position p shows viewSource entry p - 1. Clicks are forwarded through the two
 * callback properties. Each bind sets the holder flags that MaterialBoxDestinationDecoration reads
 * for spacing and outlines.
 */
package tv.dratenix.loilonote.material_box

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.core.SimpleListCell
import tv.dratenix.loilonote.model.MaterialBoxFolder

class MaterialBoxDestinationAdapter(
        val context: Context,
        private val viewSource: MaterialBoxDestinationSource)
    : RecyclerView.Adapter<MaterialBoxDestinationHolder>() {

    /* properties */

    var onNewFolderClicked: (() -> Unit)? = null
    var onFolderClick: ((MaterialBoxFolder) -> Unit)? = null

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /* override methods */

    init {
        // Stable IDs need each row to keep its own ID, so the command row takes a separate ID from
        // viewSource rather than one based on its position.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        // One extra row for the command, so an empty source still shows one row.
        return viewSource.size + 1
    }

    override fun getItemId(position: Int): Long {
        return if (position == 0) {
            viewSource.getOrCreateCommandId("new_folder")
        } else {
            viewSource.getIdAt(position - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MaterialBoxDestinationHolder {
        val view = inflater.inflate(R.layout.layout_simple_list_cell , parent, false)
        return MaterialBoxDestinationHolder(context, view as SimpleListCell)
    }

    override fun onBindViewHolder(holder: MaterialBoxDestinationHolder, position: Int) {
        if (position == 0) {
            holder.viewItem = null
            holder.hasOffset = true
            holder.isLastItem = false
            holder.applyState()
            holder.cellView.setOnClickListener {
                onNewFolderClicked?.invoke()
            }
        } else {
            val viewItem = viewSource.getViewItemAt(position - 1)
            holder.viewItem = viewItem
            holder.hasOffset = (position == 1)
            // With 3 folders, positions 1 to 3 hold them and only position 3 is marked last; with
            // no folders, no row is marked last.
            holder.isLastItem = (position == viewSource.size)
            holder.applyState()
            holder.cellView.setOnClickListener {
                // Assumes every viewSource entry wraps a MaterialBoxFolder; any other item throws
                // on click.
                onFolderClick?.invoke(viewItem.item as MaterialBoxFolder)
            }
        }
    }
}
