/*
 * Processes one clip per call as the body of a ForEach loop over clips. It clears the clip's
 * document page tag and reports progress. When a tag was present, it replaces the drawn gadget
 * with a simplified copy of the page's extension layer ink, then the annotation gadget with a
 * simplified copy of the annotation layer ink. The annotation fetch starts only after the drawn
 * step succeeds. The counter in clipIndex lives outside this object, so its value carries over
 * from one call to the next.
 */
package tv.dratenix.loilonote.session

import android.graphics.PointF
import kotlin.jvm.internal.Ref
import tv.dratenix.loilonote.model.clip.Clip
import tv.dratenix.loilonote.util.simplify
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.ForEachOp
import tv.dratenix.promise.ForEachParams
import tv.dratenix.promise.Transfer
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.utils.SimpleProgress

internal class SimplifyDocumentClipsStep(
    private val session: UserSessionCore,
    private val onProgress: (Transfer<*>) -> Unit,
    private val clipIndex: Ref.IntRef,
    private val copyClips: ArrayList<Clip>,
    private val noteId: Long
) : (ForEachParams<Clip, ArrayList<Clip>>) -> Deferred<ForEachOp> {
    override fun invoke(params: ForEachParams<Clip, ArrayList<Clip>>): Deferred<ForEachOp> {
        val clip = params.value
        // The tag is read before it is cleared, so the rest of the step can still use it even
        // though the clip no longer holds it.
        val pageTag = clip.documentPageTag
        // DocumentPageTag は取り出した後、クリップからは消しておく
        clip.documentPageTag = null

        // clipIndex is post-incremented, so with three clips progress reports 0/3, then 1/3, then
        // 2/3; the total comes from copyClips.
        onProgress(
            Transfer(
                params,
                SimpleProgress(
                    clipIndex.element++,
                    copyClips.count()
                )
            )
        )

        // Clips without a tag are left as they are and the loop simply moves on.
        return if (pageTag == null) {
            deferSuccess(ForEachOp.CONTINUE)
        } else {
            session.promiseGetInkObjectFullDataSetIfAttachmentExists(
                clip.gadgets.drawn,
                pageTag,
                DocumentAttachmentLayerType.EXTENSION_LAYER,
                {}
            ).succeeded {
                defer {
                    // If the layer has no ink data, the existing gadget is kept unchanged.
                    it.value?.let {
                        val simplified = it.simplify()
                         if(simplified.contents.any()) {
                             clip.gadgets.drawn = session.createDrawnGadget(
                                 noteId,
                                 simplified,
                                 PointF(clip.contentWidth, clip.contentHeight)
                             )
                        } else {
                             // An empty result after simplifying removes the gadget instead of
                             // storing an empty one.
                             clip.gadgets.drawn = null
                        }
                    }
                }
            }.succeeded {
                // Runs only after the drawn layer step has finished, so the two layers are handled
                // one after the other.
                val simplify = session.promiseGetInkObjectFullDataSetIfAttachmentExists(
                    clip.gadgets.annotation,
                    pageTag,
                    DocumentAttachmentLayerType.ANNOTATION_LAYER,
                    {}
                ).succeeded {
                    defer {
                        it.value?.let {
                            val simplified = it.simplify()
                            if (simplified.contents.any()) {
                                clip.gadgets.annotation = session.createDrawnGadget(
                                    noteId,
                                    simplified,
                                    PointF(clip.contentWidth, clip.contentHeight)
                                )
                            } else {
                                clip.gadgets.annotation = null
                            }
                        }
                    }
                }
                simplify.get(it)
            }.succeeded {
                // A clip with a tag lets the loop continue once both layer steps succeed, whatever
                // the layers held.
                deferSuccess(ForEachOp.CONTINUE)
            }.get(params)
        }
    }
}
