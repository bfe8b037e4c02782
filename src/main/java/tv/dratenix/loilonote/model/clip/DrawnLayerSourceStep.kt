/*
 * Runs on the UI thread and builds a DrawnDataProvider.Source for the clip's drawn gadget with the
 * EXTENSION_LAYER type. It reads the clip's state there and hands the Source to the drawn open
 * step.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.loilonote.model.DocumentPageTag
import java.util.concurrent.atomic.AtomicReference
import tv.dratenix.loilonote.session.DrawnDataProvider
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.callOnUi

/**
 * ドキュメントページタグから DrawnDataProvider.Source を組み立てるステップ．
 */
internal class DrawnLayerSourceStep(private val clip: BaseClip<*>)
    : (WhenParams) -> Deferred<DrawnDataProvider.Source>
{
    override fun invoke(params: WhenParams): Deferred<DrawnDataProvider.Source>
    {
        return callOnUi {
            // A persistent page tag is wrapped in a new AtomicReference. Otherwise the clip's
            // temporary tag reference itself is passed, so the Source and the clip share one
            // reference object.
            val tag = if (clip.documentPageTag != null)
                AtomicReference<DocumentPageTag>(clip.documentPageTag)
            else
                clip.temporaryDocumentPageTag

            DrawnDataProvider.Source(clip.contentWidth, clip.contentHeight, clip.gadgets.drawn, tag, DocumentAttachmentLayerType.EXTENSION_LAYER)
        }
    }
}
