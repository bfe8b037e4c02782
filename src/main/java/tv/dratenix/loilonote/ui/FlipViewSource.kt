/*
 * Declares what a flip view asks of its page data: a page count, lookups between positions and
 * page ids, selection, and building a GL sprite page source for a position or for the top page of
 * the neighbouring document.
 */
package tv.dratenix.loilonote.ui

import android.content.Context

import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.PlayController
import tv.dratenix.rendering.views.FlipPageSource

interface FlipViewSource {
    val pageCount: Int
    fun getPageIdAt(position: Int): String?
    fun getPageIndexBy(id: String?): Int
    fun selectPageAt(position: Int)

    /**
     * Each builder receives the controllers to wire into the page it returns, and may return null
     * when there is no such page.
     */
    fun getPageSourceAt(context: Context, position: Int, playController: PlayController, drawController: DrawController, annotationController: DrawController): FlipPageSource<GLSprite>?
    fun getPrevDocTopPageSource(context: Context, playController: PlayController, drawController: DrawController, annotationController: DrawController): FlipPageSource<GLSprite>?
    fun getNextDocTopPageSource(context: Context, playController: PlayController, drawController: DrawController, annotationController: DrawController): FlipPageSource<GLSprite>?
}
