/*
 * Models a material box folder as a Parcelable item made of a mutable name, an id and a folder
 * type. The companion factories fix the type for each kind of top-level folder and derive a
 * subfolder's type from its parent's. The type decides the key token and the icon, which is a
 * bundled drawable decoded on request and passed to the progress callback. Parceling writes name,
 * id and type ordinal in that order, and CREATOR reads them back in the same order.
 */
package tv.dratenix.loilonote.model

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import tv.dratenix.loilonote.R
import tv.dratenix.promise.Promise
import tv.dratenix.promise.TaggedCancelState
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.BitmapAndOrientation
import tv.dratenix.utils.MipmapLevel
import tv.dratenix.utils.MipmapProgress

class MaterialBoxFolder(var name: String, val id: Long, val folderType: MaterialBoxFolderType)
    : MaterialBoxItem, Parcelable {
    companion object {
        
        /**
         * Home folders get the course-shared top-level type, so promiseGetImage gives them the
         * class folder drawable.
         */
        fun createHomeFolder(name: String, id: Long): MaterialBoxFolder {
            return MaterialBoxFolder(name, id, MaterialBoxFolderType.SHARED_IN_COURSE_FOLDER)
        }

        
        fun createPrivateFolder(name: String): MaterialBoxFolder {
            // NOTE:
            //  "0" が指定されることは暗黙の了解とします
            val id: Long = 0
            return MaterialBoxFolder(name, id, MaterialBoxFolderType.PRIVATE_FOLDER)
        }

        
        fun createSchoolFolder(name: String, id: Long): MaterialBoxFolder {
            return MaterialBoxFolder(name, id, MaterialBoxFolderType.SHARED_IN_SCHOOL_FOLDER)
        }

        
        fun createTeacherFolder(name: String, id: Long): MaterialBoxFolder {
            return MaterialBoxFolder(name, id, MaterialBoxFolderType.SHARED_IN_TEACHERS_FOLDER)
        }

        
        fun createClassFolder(name: String, id: Long): MaterialBoxFolder {
            return MaterialBoxFolder(name, id, MaterialBoxFolderType.SHARED_IN_CLASS_FOLDER)
        }

        /**
         * Only the parent's type is used, so a school folder and a teachers folder both yield
         * SHARED_IN_SCHOOL_SUB_FOLDER children.
         */
        fun createSubFolder(parent: MaterialBoxFolder, name: String, id: Long): MaterialBoxFolder  {
            return MaterialBoxFolder(name, id, parent.folderType.getSubFolderType())
        }

        @JvmField val CREATOR: Parcelable.Creator<MaterialBoxFolder> = object : Parcelable.Creator<MaterialBoxFolder> {
            override fun createFromParcel(source: Parcel?): MaterialBoxFolder? = source?.run {
                // The !! throws if the name slot holds a null string.
                val name = readString()!!
                val id = readLong()
                // The ordinal written by writeToParcel indexes values() here, so reordering the
                // enum constants changes what parcelled folders decode to.
                val folderType = MaterialBoxFolderType.values()[readInt()]
                MaterialBoxFolder(name, id, folderType)
            }

            override fun newArray(size: Int): Array<MaterialBoxFolder?> = arrayOfNulls(size)
        }
    }

    /**
     * For example, a course subfolder with id 42 gives "folders/42", and a PRIVATE_SUB_FOLDER with
     * id 7 gives "folders/7". Only PRIVATE_FOLDER gives "folders/private".
     */
    override val key: String
        get() {
            return "folders/" + token
        }
    val token: String
        get() {
            return if (folderType == MaterialBoxFolderType.PRIVATE_FOLDER) {
                "private"
            }
            else {
                "${id}"
            }
        }
    override fun isFolder(): Boolean {
        return true
    }
    /**
     * Delegates to the name property, so a rename shows up in displayName at once.
     */
    override val displayName: String by ::name
    override fun rename(newName: String) {
        name = newName
    }

    override val emptyBackgroundColor: Int get() {
        return -1
    }
    override val hasImage: Boolean = true

    /**
     * Ignores currentLevel and reports one progress at the requested level. Folders with course
     * visibility (home, class and course subfolders) get the class folder drawable, and all other
     * folders get the plain folder drawable. The WhenParams is cast to TaggedCancelState for the
     * progress.
     */
    override fun promiseGetImage(context: Context, requestLevel: MipmapLevel, currentLevel: MipmapLevel?, onProgress: ((MipmapProgress) -> Unit)): Promise<Unit> {
        return promiseWhen { params: WhenParams ->
            defer<Unit> {
                if (folderType.visibility == MaterialBoxFolderVisibility.SHARED_IN_COURSE) {
                    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.material_class_folder)
                    onProgress(MipmapProgress(requestLevel, BitmapAndOrientation(bitmap), false, params as TaggedCancelState))
                }
                else {
                    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.material_folder)
                    onProgress(MipmapProgress(requestLevel, BitmapAndOrientation(bitmap), false, params as TaggedCancelState))
                }
            }
        }
    }

    override fun getCaption(context: Context): String? {
        return null
    }

    override fun registerObserver(observer: tv.dratenix.loilonote.model.LazyLoadingImageSource.Observer) {
        // 画像に変化が起こりえないので何もしません
    }
    override fun unregisterObserver(observer: tv.dratenix.loilonote.model.LazyLoadingImageSource.Observer) {
        // 画像に変化が起こりえないので何もしません
    }

    override fun describeContents(): Int {
        return 0
    }
    /**
     * The write order must match the reads in CREATOR: name, id, then type ordinal.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.run {
            writeString(name)
            writeLong(id)
            writeInt(folderType.ordinal)
        }
    }
}
