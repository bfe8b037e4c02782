/*
 * Turns taps, scrolls and flings on a DocumentGridView into actions on its source, layout manager
 * and drag manager. Single taps are split by view state. An immediate tap-up deletes items while
 * editing a comparison or toggles checks while ready to compare. A confirmed single tap reports
 * item clicks in the idle and in-comparison states. Each tap path maps touch coordinates to a
 * cell, the cell to an item by order, and the item to its renderer by user id. Scrolls and flings
 * pan the layout, starting a manipulation on demand.
 */
package tv.dratenix.loilonote.submission

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SoundEffectConstants

class DocumentGridViewGestureListener (private val view: DocumentGridView):
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    override fun onShowPress(event: MotionEvent) {
    }

    override fun onDown(event: MotionEvent): Boolean {
        /**
         * NOTE:
         * Returning 'true' so that onFling could get called.
         */
        return true
    }

    /**
     * Runs on tap release without waiting out the double-tap timeout. It returns false when the
     * view state matches neither comparing state.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        val item: DocumentGridViewItem?
        val source = view.source ?: return false

        if (source.viewState == DocumentGridViewState.EDIT_COMPARING) {
            // A negative cell means the touch hit no cell, so the tap is not consumed.
            val cell = view.layoutManager.hitTestCell(e.x, e.y)
            if (cell < 0) { return false }

            item = source.findItemByOrder(cell) ?: return false
            val renderer = view.itemRenderers.firstOrNull {
                it.item.user.id == item.user.id
            }  ?: return false
            if (!renderer.hitTestWithDeleteButton(e.x, e.y)) { return false }

            view.playSoundEffect(SoundEffectConstants.CLICK)

            // trimSelection reads gridSize only after setItemCount has run, so it sees the count
            // just set from selectedCount.
            source.removeSelection(item)
            renderer.reset()
            view.layoutManager.setItemCount(source.selectedCount)
            source.trimSelection(view.layoutManager.state.gridSize)

            view.onGridLayoutChanged?.invoke(view)

            view.invalidate()
            return true
        }

        if (source.viewState == DocumentGridViewState.READY_COMPARING) {
            val cell = view.layoutManager.hitTestCell(e.x, e.y)
            if (cell < 0) { return false }

            item = source.findItemByOrder(cell) ?: return false
            val renderer = view.itemRenderers.firstOrNull {
                it.item.user.id == item.user.id
            }  ?: return false
            if (!renderer.isEnabled()) { return false }

            view.playSoundEffect(SoundEffectConstants.CLICK)

            // The flag is flipped on the item itself, and the listener runs after the redraw is
            // requested.
            item.isChecked = !item.isChecked

            view.invalidate()
            view.onItemCheckChanged?.invoke(item)
            return true
        }

        return false
    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // The scroll is still consumed while the restriction is in any other mode. It pans nothing
        // and does not cancel drags.
        if (view.gestureRestriction.mode != DocumentGridView.GestureRestriction.Mode.SCROLLING) {
            return true
        }

        view.dragManager.cancelAll()

        if (view.layoutManager.isScaling) { return true }

        if (!view.layoutManager.isManipulating) {
            view.layoutManager.beginManipulation()
        }

        if (view.layoutManager.isManipulating) {
            // In POINTING state, panning stays blocked until the user has scaled at least once.
            if (!view.layoutManager.isScaleExperienced && view.source?.viewState == DocumentGridViewState.POINTING) {
                return true
            }

            // A scale factor of 1 means a pure pan. The current absolute position of e2 is passed,
            // not the distance.
            view.layoutManager.updateLayout(1f, e2.x, e2.y, true)
            view.postInvalidateOnAnimation()
        }

        return true
    }

    override fun onLongPress(event: MotionEvent) {
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (!view.layoutManager.isScaleExperienced && view.source?.viewState == DocumentGridViewState.POINTING) {
            return true
        }

        // Every pointer in e2 that has a drag item gets the fling velocity.
        for (i in 0..(e2.pointerCount - 1)) {
            val pointerId = e2.getPointerId(i)
            val item = view.dragManager.find(pointerId)
            if (item != null) {
                item.setFling(velocityX, velocityY)
                view.postInvalidateOnAnimation()
            }
        }

        // In PENDING mode, a manipulation is begun before the layout fling is set.
        if (view.gestureRestriction.mode == DocumentGridView.GestureRestriction.Mode.PENDING) {
            view.layoutManager.beginManipulation()
        }
        view.layoutManager.setFling(velocityX, velocityY)

        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return false
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return false
    }

    /**
     * Only IDLE and IN_COMPARING states report clicks. Other states leave the tap unhandled.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val item: DocumentGridViewItem?
        val source = view.source ?: return false

        if (source.viewState != DocumentGridViewState.IDLE && source.viewState != DocumentGridViewState.IN_COMPARING) {
            return false
        }

        val cell = view.layoutManager.hitTestCell(e.x, e.y)
        if (cell < 0) { return false }

        item = source.findItemByOrder(cell) ?: return false
        val renderer = view.itemRenderers.firstOrNull {
            it.item.user.id == item.user.id
        }  ?: return false
        if (!renderer.isEnabled()) { return false }

        view.playSoundEffect(SoundEffectConstants.CLICK)
        view.onItemClicked?.invoke(item)

        return true
    }
}
