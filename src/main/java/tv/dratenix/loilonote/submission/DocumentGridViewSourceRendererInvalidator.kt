/*
 * Renderer callback bound to an item, view and source. Whichever renderer invokes it, it redraws
 * the entire view through invalidate.
 */
package tv.dratenix.loilonote.submission

internal class DocumentGridViewSourceRendererInvalidator (
    private val item: DocumentGridViewItem,
    private val view: DocumentGridView,
    private val source: DocumentGridViewSource
): (DocumentGridViewItemRenderer) -> Unit {
    override operator fun invoke(it: DocumentGridViewItemRenderer) {
        view.invalidate()
    }
}
