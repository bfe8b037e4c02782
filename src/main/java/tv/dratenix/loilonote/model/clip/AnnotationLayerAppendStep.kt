/*
 * Wraps the DrawnDataProvider produced by the previous step in a GLFastInkLayer and registers it
 * as a UI layer on the composer. The layer's Source takes the content size from the clip and the
 * canvas size from the provider. When ink is stored and the clip has a document page tag, the
 * Source marks the clip busy and submits a thumbnail update on the clip's annotation accessor.
 * Back on the UI thread it clears the flag, and it refreshes the clip only when the update
 * finished with true.
 */
package tv.dratenix.loilonote.model.clip

import tv.dratenix.loilonote.session.DrawnDataProvider
import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.promise.SuccessCallback
import android.content.Context
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.FinishCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.runOnUi
import tv.dratenix.rendering.gl.layers.GLFastInkLayer
import tv.dratenix.rendering.ink.InkObjectDataSet
import tv.dratenix.rendering.layers.DrawController
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.support.LoiLog

/**
 * DrawnDataProvider からアノテーション用の編集可能レイヤーを作成し
 * LayerComposer に登録するステップ．
 *
 * @param[context] Android コンテキスト．
 * @param[controller] ドローコントローラ．
 * @param[composer] レイヤーコンポーザ．
 */
class AnnotationLayerAppendStep(private val clip: BaseClip<*>, context: Context, controller: DrawController, composer: LayerComposer<GLSprite>): SuccessCallback<DrawnDataProvider, Unit>
{
    /**
     * The constructor arguments are kept in private fields so that run and the anonymous Source
     * can reach them later.
     */
    private val context = context
    private val controller = controller
    private val composer = composer

    override fun run(params: SuccessParams<DrawnDataProvider>): Deferred<Unit>
    {
        // The layer is built and appended inside defer, and appendUILayer is the last step, so the
        // returned Deferred carries Unit.
        return defer {
            val layer = GLFastInkLayer(context,
                    object: GLFastInkLayer.Source {
                        override fun getContentWidth(): Float = clip.contentWidth
                        override fun getContentHeight(): Float = clip.contentHeight

                        // Canvas width and height come from the provider, while content width and
                        // height come from the clip.
                        override fun getCanvasWidth(): Float {
                            return params.value.width
                        }

                        override fun getCanvasHeight(): Float {
                            return params.value.height
                        }

                        override fun store(dataSet: InkObjectDataSet) {
                            // With no persistent document page tag, storing starts no thumbnail
                            // update and never touches the busy flag.
                            if (clip.documentPageTag != null) {
                                clip.annotationLayerBusy.set(true)

                                params.value.promiseUpdateThumbnail().finish(FinishCallback<Boolean> {
                                    runOnUi {
                                        // The flag is cleared before the cancel and error checks,
                                        // so a canceled or failed update still releases it.
                                        clip.annotationLayerBusy.set(false)

                                        val result = it.asResult()
                                        // A canceled update returns quietly, with no log and no
                                        // refresh.
                                        if (result.cancelToken.isCanceled) {
                                            return@runOnUi
                                        }

                                        if (result.exception != null) {
                                            LoiLog.w("Failed to update annotation layer thumbnail.", result.exception)
                                        } else if (result.value) {
                                            LoiLog.d("Finish update annotation layer thumbnail.")

                                            clip.refresh()
                                        }
                                    }
                                }).submitOn(clip.annotationAccessor)
                            }
                        }
                    },
                    params.value, controller, "annotation")

            this.composer.appendUILayer(layer)
        }
    }
}
