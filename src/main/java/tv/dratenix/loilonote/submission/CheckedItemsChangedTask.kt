/*
 * Tells the handler's fragment that its checked items changed.
 */
package tv.dratenix.loilonote.submission

internal class CheckedItemsChangedTask(
	private val handler: CheckedItemsChangedHandler
) : () -> Unit {
	override fun invoke() {
		this.handler.fragment.onCheckedItemsChanged()
	}
}
