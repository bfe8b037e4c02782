/*
 * Wraps in a deferred the creation of a drawn gadget from the ink data set and the clip's content
 * size, using the app's current user session.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.support.LoiLog

internal class StoreDrawn(
    private val clip: BaseClip<*>,
    private val context: Context,
    private val rawClip: InkObjectDataSet
) : (WhenParams) -> Deferred<DrawnGadget> {

    override fun invoke(whenParams: WhenParams): Deferred<DrawnGadget> {
        return tv.dratenix.promise.kotlin.defer {
            LoiLog.d("start storeDrawn")
            // With no user session the deferred fails with SignedOutException rather than yielding
            // null.
            return@defer context.getDrateNixApp().userSession?.createDrawnGadget(
                rawClip,
                clip.content.size
            ) ?: throw SignedOutException()
        }
    }
}
