/*
 * Wraps DrawnGadgetTagAction for a when step and passes it to callOnUi, returning that Deferred
 * directly; whenParams itself is never consulted.
 */
package tv.dratenix.loilonote.model.clip


import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

internal class DrawnGadgetTagWhen(
            val clip: BaseClip<*>
    ) : Function1<WhenParams, Deferred<BaseClip.DrawnGadgetAndDocumentPageTag>> {
        override fun invoke(whenParams: WhenParams): Deferred<BaseClip.DrawnGadgetAndDocumentPageTag> {
            return callOnUi(DrawnGadgetTagAction(this))
        }
    }
