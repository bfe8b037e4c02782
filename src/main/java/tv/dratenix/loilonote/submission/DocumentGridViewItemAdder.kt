/*
 * Builds a renderer for each item it is given and adds it to the view's renderer list. The
 * renderer's invalidation and page-change callbacks are routed through this adder back to the
 * view. The adder then flags the grid size for reset and requests layout and a redraw.
 */
package tv.dratenix.loilonote.submission

import tv.dratenix.loilonote.getDrateNixApp

internal class DocumentGridViewItemAdder (
    internal val view: DocumentGridView,
    private val source: DocumentGridViewSource
): (DocumentGridViewItem) -> Unit {
    override operator fun invoke(it: DocumentGridViewItem) {
        val app = view.getDrateNixApp()
        // With no signed-in user the item is skipped and nothing changes.
        val user = app.userSession?.signedInUser?.user?.toTag() ?: return

        val renderer = DocumentGridViewItemRenderer(view.context, view.palette, user, source.headlineAndClock, it)
        renderer.onInvalidated = DocumentGridViewItemAdderInvalidator(this, it)
        renderer.onPageChanged = DocumentGridViewItemAdderPageChangeHandler(this, it)
        view.itemRenderers.add(renderer)

        view.shouldResetGridSize = true
        view.requestLayout()
        view.invalidate()
    }
}
