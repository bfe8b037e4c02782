/*
 * Reads the clip's annotation gadget and its persistent document page tag on the UI thread and
 * pairs them. Unlike the Source steps, it uses no temporary tag, so the tag passed on may be null.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

/**
 * アノテーションのガジェットとドキュメントページタグを取得するステップ．
 */
internal class ThumbnailLayerSourceStep(private val clip: BaseClip<*>)
    : (WhenParams) -> Deferred<BaseClip.DrawnGadgetAndDocumentPageTag>
{
    override fun invoke(params: WhenParams): Deferred<BaseClip.DrawnGadgetAndDocumentPageTag>
    {
        return callOnUi {
            BaseClip.DrawnGadgetAndDocumentPageTag(clip.gadgets.annotation, clip.documentPageTag)
        }
    }
}
