/*
 * Builds the layer stack used to export a map clip and resolves it as a single rasterized layer.
 * The layers are stacked bottom to top: the clip's image asset, or a white background with a map
 * icon when there is none; then extension-layer ink; then the text gadgets; and, if present,
 * annotation ink. Every step appends to one shared composer, so the order of the chained steps
 * sets the stacking order.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.support.v4.content.ContextCompat
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.session.promiseGetInkObjectFullDataSet
import tv.dratenix.napis.DocumentAttachmentLayerType
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.promise.kotlin.deferSuccess
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.InstantInkLayer
import tv.dratenix.rendering.layers.Layer
import tv.dratenix.rendering.layers.PathMarkupLayer
import tv.dratenix.rendering.layers.RasterizeLayerComposer
import tv.dratenix.rendering.layers.SolidColorLayer
import tv.dratenix.rendering.layers.StaticColorLayerContent
import tv.dratenix.rendering.layers.TextLayer
import tv.dratenix.utils.BitmapUtil

/**
 * クリップの書き出し用レイヤーを構築する。
 * ユーザーセッション接続が必須。
 * クリップが画像素材を持つ場合はそのファイルを取得して描画する。
 *
 * @param clip 書き出すクリップ
 * @param context Context
 */
internal class ExportLayerLoader(private val clip: MapClip,
                                 private val context: Context) : (WhenParams) -> Deferred<Layer<CanvasProxy>> {
    /**
     * When the session core is missing, the result is a failed deferred. When the core exists but
     * the user session is null, SignedOutException is thrown out of invoke itself instead.
     */
    override fun invoke(it: WhenParams): Deferred<Layer<CanvasProxy>> =
            getDrateNixApp(context).userSessionCore?.let { cc ->
                val session = getDrateNixApp(context).userSession
                        ?: throw SignedOutException()

                // Every step below appends to this one composer instance, so whichever step
                // appends first ends up lowest in the exported image.
                val composer = it.scope.push(RasterizeLayerComposer())

                // 一番下の画像レイヤーの構築
                val background = clip.content.asset?.let { asset ->
                    session.promiseGetAssetFile(asset) {}.succeeded { task ->

                        defer {
                            // The downloaded asset file is decoded together with its orientation
                            // and becomes the bottom layer.
                            composer.appendRasterizeLayer(InstantImageLayer(
                                    BitmapUtil.safeDecodeFileAndGetOrientation(context, task.value),
                                    null
                            ))
                        }
                    }.get(it)
                } ?: let {
                    // The no-asset branch's defer runs at once, so these layers are appended
                    // before the ink step.
                    defer {
                        // 画像のないページの場合はマップアイコンと白背景を描画
                        val layerColor = ContextCompat.getColor(context, R.color.desktop_card_default_icon)
                        // This is path markup for the map icon, drawn by PathMarkupLayer in the
                        // given color.
                        val layerPath = context.resources.getString(R.string.dratenix_ic_card_map)
                        // The white layer uses the clip's content size and is appended before the
                        // icon, so the icon is drawn over white.
                        composer.appendRasterizeLayer(SolidColorLayer(
                                clip.content.size.x, clip.content.size.y, StaticColorLayerContent.WHITE))
                        composer.appendRasterizeLayer(PathMarkupLayer(
                                clip.content.size, layerPath, layerColor, 0, 0f, 255f, 255f, null, 100f))
                    }
                }
                // The background has already run; its failure fails the export.
                background.asResult().exception?.also { return@let deferFail(it) }

                // 手書きインク
                cc.promiseGetInkObjectFullDataSet(
                        clip.contentWidth,
                        clip.contentHeight,
                        clip.gadgets.drawn,
                        clip.documentPageTag,
                        DocumentAttachmentLayerType.EXTENSION_LAYER) {}.succeeded { task ->
                    defer {
                        // Extension-layer ink is sized to contentWidth by contentHeight and is
                        // appended only after the background step has finished.
                        composer.appendRasterizeLayer(InstantInkLayer(clip.contentWidth,
                                clip.contentHeight, task.value))
                    }
                }.succeeded {
                    // Text goes in through appendLayer rather than appendRasterizeLayer. Its
                    // canvas size comes from TextGadget.getCanvasSize, not from contentWidth and
                    // contentHeight.
                    defer {
                        // テキスト
                        composer.appendLayer(TextLayer(
                                TextGadget.getCanvasSize(clip.content.size),
                                clip.gadgets.text,
                                TextGadget.TRANSLUCENT_BACKGROUND_COLOR
                        ))
                    }
                }.succeeded {
                    // The annotation fetch starts only after the text is appended, so any
                    // annotation ink stacks above the text.
                    defer {
                        // アノテーションがあれば描画
                        cc.promiseGetInkObjectFullDataSet(
                                clip.contentWidth,
                                clip.contentHeight,
                                clip.gadgets.annotation,
                                clip.documentPageTag,
                                DocumentAttachmentLayerType.ANNOTATION_LAYER) {}.succeeded { task ->
                            defer {
                                // An empty annotation set adds no layer. A null value fails this
                                // step because of the non-null assertion.
                                if(!task.value!!.isEmpty()) {
                                    composer.appendRasterizeLayer(InstantInkLayer(clip.contentWidth,
                                            clip.contentHeight, task.value))
                                }
                            }
                        }.get(it)
                    }
                }.succeeded {
                    // This runs only after every earlier step has succeeded, so the rasterized
                    // layer it returns contains all the appended layers.
                    deferSuccess(composer.rasterizeLayer)
                }.get(it)
            } ?: deferFail(SignedOutException())
}
