/*
 * Runs on the UI thread and builds a DrawnDataProvider.Source for the clip's annotation gadget.
 * The Source carries the clip's content size and the ANNOTATION_LAYER type and becomes the input
 * of the annotation open step.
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
internal class AnnotationLayerSourceStep(private val clip: BaseClip<*>)
    : (WhenParams) -> Deferred<DrawnDataProvider.Source>
{
    override fun invoke(params: WhenParams): Deferred<DrawnDataProvider.Source>
    {
        return callOnUi {
            // A persistent page tag is wrapped in a new AtomicReference. Otherwise the clip's own
            // temporary tag reference is passed, so the Source and the clip share that same
            // reference object.
            val tag = if (clip.documentPageTag != null)
                AtomicReference<DocumentPageTag>(clip.documentPageTag)
            else
                clip.temporaryDocumentPageTag

            DrawnDataProvider.Source(clip.contentWidth, clip.contentHeight, clip.gadgets.annotation, tag, DocumentAttachmentLayerType.ANNOTATION_LAYER)
        }
    }
}
