/*
 * Runnable that asks the desktop view's connection renderer to redraw on the next animation frame;
 * it holds a top clip and pending clip map.
 */
package tv.dratenix.loilonote.desktop

import android.graphics.Rect
import java.util.Hashtable
import kotlin.jvm.internal.Ref

import tv.dratenix.loilonote.model.clip.Clip

internal class PendingClipsRunnable(
    val top: Clip,
    val pendingClips: Ref.ObjectRef<Hashtable<Clip, Rect>?>,
    val desktopView: DesktopView
) : Runnable {
    override fun run() {
        desktopView.connectionRenderer.postInvalidateOnAnimation()
    }
}
