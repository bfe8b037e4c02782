/*
 * Callback that receives the Gadgets sender whenever its narration changes.
 */
package tv.dratenix.loilonote.model.clip

interface GadgetObserver {
    fun onNarrationChanged(sender: Gadgets)
}
