/*
 * Holds the sorted list of material box items shown for one folder, with an id manager that maps
 * item keys to numeric ids. load replaces the whole list from fetched folder contents and clears
 * the invalidated flag. insert, renameItem and removeItem then edit the list in place, re-sorting
 * where the order can change. Only the invalidated flag is parceled, so a restored source starts
 * empty and must be loaded again.
 */
package tv.dratenix.loilonote.material_box

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.IdManagerWithT
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxFolderContents
import tv.dratenix.loilonote.model.MaterialBoxItem
import tv.dratenix.loilonote.util.IdManager
import tv.dratenix.loilonote.util.RemoteFileNameUtils
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

class MaterialBoxViewSource(isInvalidated: Boolean = false) : Parcelable {
    val viewItems = ArrayList<MaterialBoxViewItem>()
    var idManager = IdManager()
    var isInvalidated = isInvalidated
    private set

    val size get() = viewItems.size

    fun getViewItemAt(index: Int) = viewItems[index]
    fun getViewItemByKey(key: String): MaterialBoxViewItem? {
        viewItems.forEach {
            if (it.item.key == key) {
                return it
            }
        }
        return null
    }
    /**
     * The id is looked up through idManager by the item's key, not by position, so it stays with
     * the item when the list is re-sorted.
     */
    fun getIdAt(index: Int): Long {
        val viewItem = viewItems[index]
        return idManager.getOrCreateId(viewItem.item.key)
    }

    fun invalidate() {
        isInvalidated = true
    }

    fun insert(item: MaterialBoxItem) {
        viewItems.add(MaterialBoxViewItem(item))
        viewItems.sortWith(comparator)
    }

    fun load(folderContents: IdManagerWithT<MaterialBoxFolderContents>) {
        viewItems.clear()
        isInvalidated = false
        // The previous manager is replaced by the one delivered with these contents.
        idManager = folderContents.idManager
        // The private and public folders and the class folders are optional and skipped when null.
        // The order of adding here does not matter, because the sort at the end sets the final
        // order.
        folderContents.pair.privateFolder?.let {
            viewItems.add(MaterialBoxViewItem(it))
        }
        folderContents.pair.schoolPublicFolders?.let {
            viewItems.add(MaterialBoxViewItem(it))
        }
        folderContents.pair.teacherPublicFolders?.let {
            viewItems.add(MaterialBoxViewItem(it))
        }
        folderContents.pair.classFolders?.forEach {
            viewItems.add(MaterialBoxViewItem(it))
        }
        folderContents.pair.subFolders.forEach {
            viewItems.add(MaterialBoxViewItem(it))
        }
        folderContents.pair.files.forEach {
            viewItems.add(MaterialBoxViewItem(it))
        }
        viewItems.sortWith(comparator)
    }

    /**
     * Compares displayName exactly, against folders and files alike. It returns false for an empty
     * list.
     */
    fun isPresent(folderName: String): Boolean {
        viewItems.forEach {
            if (it.item.displayName == folderName) return true
        }
        return false
    }

    fun makeUniqueName(folderName: String): String {
        val names = viewItems.map {it.item.displayName}
        return RemoteFileNameUtils.toUniqueFileName(folderName, names)
    }

    /**
     * Renames the list's own wrapper found by key, not target itself. It then re-sorts because the
     * name is a sort key. An unknown key renames nothing, but the list is still sorted.
     */
    fun renameItem(newName: String, target: MaterialBoxItem) {
        getViewItemByKey(target.key)?.item?.rename(newName)
        viewItems.sortWith(comparator)
    }

    /**
     * Removing keeps the remaining order, so no re-sort is needed. An unknown key is ignored.
     */
    fun removeItem(target: MaterialBoxItem) {
        getViewItemByKey(target.key)?.let {
            viewItems.remove(it)
        }
    }

    /**
     * Items and ids are not written, so CREATOR rebuilds an empty source that carries only this
     * flag.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeBoolean(isInvalidated)
    }

    override fun describeContents() = 0

    companion object {
        val comparator = Comparator<MaterialBoxViewItem> { a, b ->
            when {
                a.item.isFolder() && b.item.isFolder() -> {
                    val folderA = a.item as MaterialBoxFolder
                    val folderB = b.item as MaterialBoxFolder
                    // Folders of the same type sort by name. Folders of different types sort by
                    // the ordinal of folderType, so the type's declaration order wins over the
                    // name.
                    if (folderA.folderType == folderB.folderType) {
                        folderA.name.compareTo(folderB.name)
                    } else {
                        folderA.folderType.ordinal.compareTo(folderB.folderType.ordinal)
                    }
                }
                // Any folder sorts before any file, whatever their names. Two files are compared
                // by name alone.
                a.item.isFolder() -> -1
                b.item.isFolder() -> 1
                else -> (a.item as MaterialBoxFile).name.compareTo((b.item as MaterialBoxFile).name)
            }
        }

        @JvmField
        val CREATOR : Parcelable.Creator<MaterialBoxViewSource> = object : Parcelable.Creator<MaterialBoxViewSource> {
            override fun createFromParcel(source: Parcel?): MaterialBoxViewSource? {
                if (source == null) return null
                return MaterialBoxViewSource(source.readBoolean())
            }

            override fun newArray(size: Int) = arrayOfNulls<MaterialBoxViewSource>(size)
        }
    }
}
