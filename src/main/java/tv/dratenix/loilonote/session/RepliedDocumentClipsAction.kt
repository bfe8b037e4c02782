/*
 * Takes the clip list from a success value, passes its first clip to NodeUtils.fold, and returns
 * the whole list.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.promise.SuccessParams
import tv.dratenix.series.Node
import tv.dratenix.series.NodeUtils

class RepliedDocumentClipsAction(
  private val successParams: SuccessParams<*>
) : () -> (ArrayList<Clip>) {

  override fun invoke(): ArrayList<Clip> {
    // The first clip is the tree root; an empty list makes first() throw NoSuchElementException.
    val tree = (successParams.value as List<*>).first() as Clip
    NodeUtils.fold(tree)
    return successParams.value as ArrayList<Clip>
  }
}
