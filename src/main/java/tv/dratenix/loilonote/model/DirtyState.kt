/*
 * Contract for tracking and resetting whether something has unsaved changes.
 */
package tv.dratenix.loilonote.model

interface DirtyState {

    val isDirty: Boolean

    fun setDirty()

    fun clearDirty()
}
