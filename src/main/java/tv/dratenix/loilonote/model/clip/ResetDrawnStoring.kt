/*
 * Clears drawnStoring on the gadgets reached through the owning failure handler.
 */
package tv.dratenix.loilonote.model.clip

internal class ResetDrawnStoring(private val owner: StoreDrawnWhenFailed) : () -> Unit {
    override fun invoke() {
        owner.owner.gadgets.drawnStoring = false
    }
}
