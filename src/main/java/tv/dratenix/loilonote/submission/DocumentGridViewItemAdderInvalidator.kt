/*
 * Renderer invalidation callback. Whichever renderer calls it, it redraws the whole grid view
 * reached through the adder.
 */
package tv.dratenix.loilonote.submission

internal class DocumentGridViewItemAdderInvalidator (
    private val adder: DocumentGridViewItemAdder,
    private val item: DocumentGridViewItem
): (DocumentGridViewItemRenderer) -> Unit {
    override operator fun invoke(it: DocumentGridViewItemRenderer) {
        adder.view.invalidate()
    }
}
