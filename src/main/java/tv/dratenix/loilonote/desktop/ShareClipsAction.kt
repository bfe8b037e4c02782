/*
 * Shares clips as a function object, so invoking it runs shareClips. For SEND and DISTRIBUTE, it
 * takes the first clip's top node and the clips returned by reIdUntilEnd. It folds the first of
 * these, gives it a slide entrance tied to the share button, and queues them as pending clips on
 * the session's note.
 */
package tv.dratenix.loilonote.desktop

import android.content.Context
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.ShareType
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.series.NodeUtils

internal class ShareClipsAction(
  private val clips: ArrayList<Clip>,
  private val fragment: DesktopFrameFragment,
  private val shareType: ShareType,
  private val context: Context,
  private val courseId: Long
) : () -> Unit {
  override fun invoke() {
    shareClips()
  }

  fun shareClips() = when (shareType) {
    ShareType.SEND, ShareType.DISTRIBUTE -> {
      // Nothing happens when shareButton is null or the clip list is empty.
      fragment.shareButton?.let { button ->
        clips.firstOrNull()?.let { clip ->
          (NodeUtils.getTop(clip) as Clip).reIdUntilEnd().apply {
            NodeUtils.fold(first())
            first().setEntranceTransition(Clip.createShareSlideEntranceTransition(context, button.id))
          }.let { clipsToShare ->
            fragment.drateNixApp?.userSession?.note?.putPendingClips(clipsToShare)
            // The unread shared files count is re-queried for courseId after the clips are queued.
            fragment.drateNixApp?.userSession?.triggerQueryUnreadSharedFilesCount(courseId)
          }
        }
      }
    }
    else -> Unit
  }
}
