/*
 * Three visibility scopes, each shared by several folder types.
 */
package tv.dratenix.loilonote.model

enum class MaterialBoxFolderVisibility {
    PRIVATE,
    SHARED_IN_COURSE,
    SHARED_IN_SCHOOL,
    ;

    
}
