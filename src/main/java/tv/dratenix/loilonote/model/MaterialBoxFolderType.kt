/*
 * Enumerates folder kinds, each pairing a subfolder flag with a visibility.
 */
package tv.dratenix.loilonote.model

enum class MaterialBoxFolderType(private val isSubFolder: Boolean,
                                 val visibility: MaterialBoxFolderVisibility) {
    
    PRIVATE_FOLDER(false, MaterialBoxFolderVisibility.PRIVATE),
    PRIVATE_SUB_FOLDER(true, MaterialBoxFolderVisibility.PRIVATE),

    SHARED_IN_SCHOOL_FOLDER(false, MaterialBoxFolderVisibility.SHARED_IN_SCHOOL),
    /**
     * Teachers folders share school visibility, so they get the plain folder icon and their
     * children become school subfolders.
     */
    SHARED_IN_TEACHERS_FOLDER(false, MaterialBoxFolderVisibility.SHARED_IN_SCHOOL),
    SHARED_IN_SCHOOL_SUB_FOLDER(true, MaterialBoxFolderVisibility.SHARED_IN_SCHOOL),

    
    SHARED_IN_COURSE_FOLDER(false, MaterialBoxFolderVisibility.SHARED_IN_COURSE),
    SHARED_IN_CLASS_FOLDER(false, MaterialBoxFolderVisibility.SHARED_IN_COURSE),
    SHARED_IN_COURSE_SUB_FOLDER(true, MaterialBoxFolderVisibility.SHARED_IN_COURSE);

    
    fun isSubFolder(): Boolean {
        return isSubFolder
    }

    

    /**
     * Top-level kinds map to the one subfolder kind of their visibility, and subfolder kinds map
     * to themselves, so nesting depth never changes the type. For example, SHARED_IN_CLASS_FOLDER
     * gives SHARED_IN_COURSE_SUB_FOLDER, and calling this again on that result returns the same
     * value.
     */
    fun getSubFolderType(): MaterialBoxFolderType {
        return when (this) {
            PRIVATE_FOLDER -> PRIVATE_SUB_FOLDER
            PRIVATE_SUB_FOLDER -> PRIVATE_SUB_FOLDER
            SHARED_IN_SCHOOL_FOLDER -> SHARED_IN_SCHOOL_SUB_FOLDER
            SHARED_IN_TEACHERS_FOLDER -> SHARED_IN_SCHOOL_SUB_FOLDER
            SHARED_IN_SCHOOL_SUB_FOLDER -> SHARED_IN_SCHOOL_SUB_FOLDER
            
            
            SHARED_IN_COURSE_FOLDER -> SHARED_IN_COURSE_SUB_FOLDER
            SHARED_IN_CLASS_FOLDER -> SHARED_IN_COURSE_SUB_FOLDER
            SHARED_IN_COURSE_SUB_FOLDER -> SHARED_IN_COURSE_SUB_FOLDER
        }
    }
}
