/*
 * Wraps one material box item so it can be passed through a Parcel. writeToParcel writes a folder
 * flag and then the item as a folder or file parcelable. CREATOR reads that flag first to pick
 * which class to restore. isShared is false for files; for folders, it is true whenever
 * folderType.visibility is anything other than PRIVATE.
 */
package tv.dratenix.loilonote.material_box

import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.model.MaterialBoxFile
import tv.dratenix.loilonote.model.MaterialBoxFolder
import tv.dratenix.loilonote.model.MaterialBoxFolderVisibility
import tv.dratenix.loilonote.model.MaterialBoxItem
import tv.dratenix.loilonote.util.readBoolean
import tv.dratenix.loilonote.util.writeBoolean

/**
 * MaterialBoxItemをラップする View Item 用クラス。
 */
class MaterialBoxViewItem(val item: MaterialBoxItem) : Parcelable {

    val isShared: Boolean
        get() = (item as? MaterialBoxFolder)?.let { it.folderType.visibility != MaterialBoxFolderVisibility.PRIVATE } ?: false

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // The flag must come before the item, since createFromParcel reads it first to choose the
        // type and class loader. A null dest writes nothing.
        dest?.writeBoolean(item.isFolder())
        if (item.isFolder()) {
            dest?.writeParcelable(item as MaterialBoxFolder, 0)
        } else {
            dest?.writeParcelable(item as MaterialBoxFile, 0)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<MaterialBoxViewItem> = object : Parcelable.Creator<MaterialBoxViewItem> {
            override fun createFromParcel(source: Parcel?): MaterialBoxViewItem? {
                if (source == null) return null
                val isFolder = source.readBoolean()
                return if (isFolder) {
                    // The !! throws if the parcel holds no item after the flag, for example when
                    // writeToParcel was given a null dest.
                    MaterialBoxViewItem(source.readParcelable<MaterialBoxFolder>(MaterialBoxFolder::class.java.classLoader)!!)
                } else {
                    MaterialBoxViewItem(source.readParcelable<MaterialBoxFile>(MaterialBoxFile::class.java.classLoader)!!)
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<MaterialBoxViewItem>(size)
        }
    }
}
