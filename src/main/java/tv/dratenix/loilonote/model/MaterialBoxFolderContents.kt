/*
 * Holds a folder listing: files and subfolders and, for a top-level listing, the class, private,
 * school and teachers folders. The shorter constructors leave those four null and, if not given,
 * leave files empty. The last constructor copies files and subfolders from an existing listing and
 * adds the top-level folders, with class and private folders required to be non-null.
 */
package tv.dratenix.loilonote.model

class MaterialBoxFolderContents(val files: List<MaterialBoxFile>,
                                val subFolders: List<MaterialBoxFolder>,
                                val classFolders: List<MaterialBoxFolder>?,
                                val privateFolder: MaterialBoxFolder?,
                                val schoolPublicFolders: MaterialBoxFolder?,
                                val teacherPublicFolders: MaterialBoxFolder?) {
    constructor(subFolders: List<MaterialBoxFolder>)
            : this(emptyList(), subFolders,null, null, null, null)
    constructor(files: List<MaterialBoxFile>, subFolders: List<MaterialBoxFolder>)
            : this(files, subFolders,null, null, null, null)

    constructor(folderContents: MaterialBoxFolderContents,
                classFolders: List<MaterialBoxFolder>,
                privateFolder: MaterialBoxFolder,
                schoolPublicFolders: MaterialBoxFolder?,
                teacherPublicFolders: MaterialBoxFolder?)
            : this(folderContents.files,
                   folderContents.subFolders,
                   classFolders,
                   privateFolder,
                   schoolPublicFolders,
                   teacherPublicFolders)
}
