/*
 * Keeps the desktop view in step with a note's clip list. Each callback updates layout state first
 * (layout group, content bounds, clip ports), then adds or removes clip views on the panel, then
 * invalidates the panel and connection renderer. Opening a note ends by fitting the zoom, closing
 * ends with clipZoom, and clearing resets the panel and layout state without zooming. Added clips
 * that carry a transition scroll their target position into view.
 */
package tv.dratenix.loilonote.desktop

import tv.dratenix.loilonote.model.Note
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.series.NodeUtils

internal class NoteObserver(private val desktopView: DesktopView) : Note.Observer {
    override fun onNoteOpened(note: Note) {
        // State is rebuilt before any view is created, so each clip view sees current bounds and
        // ports.
        desktopView.clipLayoutGroup.clear()

        desktopView.updateContentBounds()
        desktopView.updateAllClipPorts()

        for (clip in note) {
            // attach to panel
            val clipView = desktopView.createClipView(clip)
            val layoutParams = desktopView.desktopMetrics.createClipLayoutParams(
                clip.contentWidth,
                clip.contentHeight
            )

            desktopView.panel.addClipView(clipView, layoutParams)
        }
        // One layout request after the loop covers all added views.
        desktopView.panel.requestLayout()
        desktopView.panel.invalidate()
        desktopView.connectionRenderer.invalidate()

        // Runs last so the fit uses content bounds that already include every clip.
        desktopView.fitToZoom()
    }

    override fun onNoteClosed(note: Note) {
        // detach from panel
        desktopView.panel.removeAllClipViews()

        // update state
        desktopView.clipLayoutGroup.clear()
        desktopView.updateContentBounds()

        // update view
        desktopView.panel.invalidate()
        desktopView.connectionRenderer.invalidate()

        // Unlike onCleared, closing also resets the zoom.
        desktopView.clipZoom()
    }

    override fun onPendingClipsAdded(note: Note) {
        // update view
        desktopView.handlePendingClips()
    }

    override fun onAdded(item: Clip, index: Int) {
        // update state
        desktopView.updateContentBounds()
        desktopView.updateAllClipPorts()
        // A clip with no transition is added without redraw-on-finish and without scrolling.
        item.clipTransition?.let { transition ->
            transition.onFinish = (Runnable { // update view
                desktopView.connectionRenderer.invalidate()
            })
            // Target bounds come from the transition's end point and the clip's content size.
            val position = desktopView.desktopMetrics.getClipViewBounds(
                transition.toX, transition.toY,
                item.contentWidth, item.contentHeight
            )
            desktopView.ensureVisible(position)
        }


        // attach to panel
        val clipView = desktopView.createClipView(item)
        val layoutParams = desktopView.desktopMetrics.createClipLayoutParams(
            item.contentWidth,
            item.contentHeight
        )

        desktopView.panel.addClipView(clipView, layoutParams)

        // update view
        desktopView.panel.requestLayout()
        desktopView.panel.invalidate()
        desktopView.connectionRenderer.invalidate()
    }

    override fun onAdded(items: Collection<Clip>, startIndex: Int) {
        // An empty batch changes nothing and skips all updates.
        if (items.isEmpty()) {
            return
        }

        // update state
        desktopView.updateContentBounds()
        desktopView.updateAllClipPorts()


        // Only the top node of the first item decides the transition and the scroll target for the
        // whole batch.
        val top = NodeUtils.getTop(items.first()) as Clip
        top.clipTransition?.let { transition ->
            transition.onFinish = (Runnable { // update view
                desktopView.connectionRenderer.invalidate()
            })
            val position = desktopView.desktopMetrics.getClipViewBounds(
                transition.toX, transition.toY,
                top.contentWidth, top.contentHeight
            )
            desktopView.ensureVisible(position)
        }

        for (item in items) {


            // attach to panel
            val clipView = desktopView.createClipView(item)
            val layoutParams = desktopView.desktopMetrics.createClipLayoutParams(
                item.contentWidth,
                item.contentHeight
            )

            desktopView.panel.addClipView(clipView, layoutParams)
        }

        // update view
        desktopView.panel.requestLayout()
        desktopView.panel.invalidate()
        desktopView.connectionRenderer.invalidate()
    }

    override fun onRemoved(item: Clip, index: Int) {
        // The visible neighbours are read before the clip is taken out of its connections, and
        // their state is reapplied afterwards; either may be null.
        val prevClip = NodeUtils.getVisiblePrevSource(item)
        val nextClip = NodeUtils.getVisibleNextOutlet(item)
        NodeUtils.getOutOfConnection(item, true)
        desktopView.tryApplyClipState(prevClip as Clip?)
        desktopView.tryApplyClipState(nextClip as Clip?)
        // detach from panel
        desktopView.panel.removeClipView(item)


        // update state
        desktopView.clipLayoutGroup.remove(item.id)

        desktopView.updateContentBounds()
        desktopView.updateAllClipPorts()

        // update view
        desktopView.panel.invalidate()
        desktopView.connectionRenderer.invalidate()
    }

    override fun onCleared() {
        // remove all view from panel
        desktopView.panel.removeAllClipViews()

        // update state
        desktopView.clipLayoutGroup.clear()
        // No zoom change here, unlike onNoteClosed.
        desktopView.updateContentBounds()

        // update view
        desktopView.panel.invalidate()
        desktopView.connectionRenderer.invalidate()
    }
}
