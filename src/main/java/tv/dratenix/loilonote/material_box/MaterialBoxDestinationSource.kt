package tv.dratenix.loilonote.material_box

import android.os.Parcel
import android.os.Parcelable

import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxFolderContents
import tv.dratenix.loilonote.model.MaterialBoxItem
import tv.dratenix.loilonote.util.IdManager
import tv.dratenix.loilonote.util.RemoteFileNameUtils
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

/**
 * Class for managing a MaterialBoxFolder destination source
 */
class MaterialBoxDestinationSource(private var invalidated: Boolean = false): Parcelable {
    companion object{
        /**
         * Folders sort before files. Folders are ordered by folder type ordinal, then by name;
         * files are ordered by name. Name comparison is plain String.compareTo, so it is
         * case-sensitive.
         */
        val comparator: Comparator<MaterialBoxViewItem> = Comparator { o1, o2 ->
            if (o1.item.isFolder() && o2.item.isFolder()){
                val o1Folder = o1.item as MaterialBoxFolder
                val o2Folder = o2.item as MaterialBoxFolder
                if (o1Folder.folderType != o2Folder.folderType) {
                    return@Comparator o1Folder.folderType.ordinal.compareTo(o2Folder.folderType.ordinal)
                } else {
                    return@Comparator o1Folder.name.compareTo(o2Folder.name)
                }
            }else if (o1.item.isFolder()){
                return@Comparator -1
            } else if (o2.item.isFolder()){
                return@Comparator 1
            } else {
                val o1File = o1.item as MaterialBoxFile
                val o2File = o2.item as MaterialBoxFile
                return@Comparator o1File.name.compareTo(o2File.name)
            }

        }

        /**
         * Only the invalidated flag is parcelled. Items, names and ids are not written, so a
         * restored source is empty until load is called again.
         */
        @JvmField val CREATOR = object : Parcelable.Creator<MaterialBoxDestinationSource>{
            override fun newArray(size: Int): Array<MaterialBoxDestinationSource?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel?): MaterialBoxDestinationSource? {
                if (source == null){
                    return null
                }

                val invalidated = source.readBoolean()
                return MaterialBoxDestinationSource(invalidated)
            }

        }
    }

    /**
     * Whether or not the source is invalidated
     */
    fun isInvalidated(): Boolean = invalidated

    /**
     * Invalidate the source
     */
    fun invalidate(){
        invalidated = true
    }

    val viewItems = ArrayList<MaterialBoxViewItem>()
    val size: Int get() = viewItems.size
    fun getOrCreateCommandId(command: String): Long = idManager.getOrCreateId("commands/${command}")
    fun getViewItemAt(position: Int): MaterialBoxViewItem = viewItems[position]
    /**
     * Ids come from the item key through idManager, so the same item keeps the same id after
     * re-sorting or reloading while this instance lives.
     */
    fun getIdAt(position: Int): Long = viewItems[position].let {
        idManager.getOrCreateId(it.item.key)
    }
    fun insert(item: MaterialBoxItem){
        val viewItem = MaterialBoxViewItem(item)
        viewItems.add(viewItem)
        // The list is re-sorted after every insert so positions match the comparator order used by
        // load.
        viewItems.sortWith(comparator)
        nameSource.add(item.displayName)
    }

    /**
     * Names for all files and folders in the source, used to manage conflicts
     */
    val nameSource = ArrayList<String>()

    /**
     * IdManager used to manage the ids of this source
     */
    val idManager = IdManager()

    /**
     * Rebuilds the source from scratch and clears the invalidated flag. nameSource covers every
     * name in the folder, even entries not shown as view items.
     */
    fun load(folderContents: MaterialBoxFolderContents, ignoreSubFolderId: Long?){
        viewItems.clear()
        nameSource.clear()
        invalidated = false

        folderContents.privateFolder?.let { privateFolder ->
            viewItems.add(MaterialBoxViewItem(privateFolder))
            nameSource.add(privateFolder.displayName)
        }

        folderContents.schoolPublicFolders?.let { schoolPublicFolders ->
            viewItems.add(MaterialBoxViewItem(schoolPublicFolders))
            nameSource.add(schoolPublicFolders.displayName)
        }
        folderContents.teacherPublicFolders?.let { teacherPublicFolders ->
            viewItems.add(MaterialBoxViewItem(teacherPublicFolders))
            nameSource.add(teacherPublicFolders.displayName)
        }
        folderContents.classFolders?.let { classFolders ->
            classFolders.forEach { viewItem ->
                viewItems.add(MaterialBoxViewItem(viewItem))
                nameSource.add(viewItem.displayName)
            }
        }

        /* Add subfolder */
        folderContents.subFolders.forEach { subFolder ->
            if (ignoreSubFolderId == null || ignoreSubFolderId != subFolder.id) {
                viewItems.add(MaterialBoxViewItem(subFolder))
            }
            nameSource.add(subFolder.displayName)
        }

        /* Add name of files */
        folderContents.files.forEach{ file ->
            nameSource.add(file.displayName)
        }

        viewItems.sortWith(comparator)
    }

    /**
     * Check if the folder name is present in the source, used to manage conflict when making a
     * folder
     *
     * @param folderName name of the folder
     *
     * @return true if already present, false otherwise
     */
    fun isPresent(folderName: String): Boolean = nameSource.any { name -> name == folderName }

    /**
     * Generate a name that does not conflict with the names in the source
     *
     * @param folderName base name
     *
     * @return unique name based on the given name
     */
    fun makeUniqueName(folderName: String): String = RemoteFileNameUtils.toUniqueFileName(
            folderName,
            nameSource
    )

    override fun describeContents(): Int = 0

    /**
     * A null destination writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.let{
            dest.writeBoolean(invalidated)
        }
    }
}
