/*
 * Pairs the home folder with the class folder list so that both can travel in a Parcel.
 */
package tv.dratenix.loilonote.model

import android.os.Parcel
import android.os.Parcelable

class MaterialBoxRoot(val homeFolder: MaterialBoxFolder, val classFolders: List<MaterialBoxFolder>)
    : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<MaterialBoxRoot> = object : Parcelable.Creator<MaterialBoxRoot> {
            override fun createFromParcel(source: Parcel?): MaterialBoxRoot? = source?.run {
                // Both reads use !!, so a parcel holding a null home folder or a null list throws
                // here.
                val homeFolder = readParcelable<MaterialBoxFolder>(MaterialBoxFolder::class.java.classLoader)!!
                val classFolders = createTypedArrayList(MaterialBoxFolder.CREATOR)!!

                MaterialBoxRoot(homeFolder, classFolders)
            }
            override fun newArray(size: Int): Array<MaterialBoxRoot?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
    /**
     * The home folder is written as a Parcelable and the class folders as a typed list. CREATOR
     * reads them back in this order, using MaterialBoxFolder's class loader and its CREATOR.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.run {
            writeParcelable(homeFolder, 0)
            writeTypedList(classFolders)
        }
    }
}
