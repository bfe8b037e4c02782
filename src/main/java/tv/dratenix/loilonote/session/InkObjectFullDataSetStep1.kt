/*
 * Loads a page's full ink data in two stages. Stage one is the layer download, run as a when-body;
 * stage two, InkObjectFullDataSetStep2, then handles its result.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.promiseWhen
import tv.dratenix.utils.ProgressComposer

internal class InkObjectFullDataSetStep1(
        val outer: PromiseGetInkObjectFullDataSet
) : SuccessCallback<Any?, Any?> {
  override fun run(params: SuccessParams<Any?>): Deferred<*> {
    // One composer, sized for two stages, is shared by both bodies so that their progress is
    // reported as a single sequence.
    val progressComposer = ProgressComposer(2)

    return promiseWhen(InkObjectFullDataSetWhenBody(this, progressComposer))
            .succeeded(InkObjectFullDataSetStep2(this, progressComposer))
            .get(params)
  }
}
