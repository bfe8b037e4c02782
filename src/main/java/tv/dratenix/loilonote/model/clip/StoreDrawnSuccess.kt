package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.support.LoiLog

internal class StoreDrawnSuccess(private val clip: BaseClip) : SuccessCallback<Any?, Any?> {
    /**
     * Updating the clip's gadgets and refreshing it run on the UI thread.
     */
    override fun run(params: SuccessParams<Any?>) = tv.dratenix.promise.kotlin.callOnUi {
        clip.gadgets.drawn = params.getValue() as DrawnGadget
        LoiLog.d("update drawn id=" + (params.getValue() as DrawnGadget).asset?.getLocalId())
        clip.refresh()
    }
}
