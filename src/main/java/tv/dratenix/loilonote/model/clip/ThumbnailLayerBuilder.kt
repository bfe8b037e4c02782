/*
 * Builds the layered thumbnail of a map clip as a deferred step that a promise chain invokes with
 * its WhenParams. A new LayerComposer is pushed into the params scope. It is then filled with a
 * placeholder icon when the clip has no asset, or with the asset's thumbnail image fetched through
 * the user session. Without a signed-in session the result fails with SignedOutException.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.support.v4.content.ContextCompat
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.getDrateNixApp
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.promise.kotlin.deferFail
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.PathMarkupLayer
import tv.dratenix.rendering.layers.SolidColorLayer
import tv.dratenix.rendering.layers.StaticColorLayerContent
import tv.dratenix.utils.BitmapAndOrientation

internal class ThumbnailLayerBuilder(
    private val clip: MapClip,
    private val context: Context,
    private val size: ThumbnailSize
): (WhenParams) -> Deferred<LayerComposer<CanvasProxy>> {
    override fun invoke(params: WhenParams): Deferred<LayerComposer<CanvasProxy>> {
        val composer = params.scope.push(LayerComposer<CanvasProxy>())
        // Without an asset the thumbnail is the map icon on a white background.
        val asset = clip.content.asset ?: return defer {
            val fillColor = ContextCompat.getColor(context, R.color.desktop_card_default_icon)
            val path = context.resources.getString(R.string.dratenix_ic_card_map)
            // The background and the icon both take the clip content's size, so the placeholder
            // fills the whole card.
            val backgroundLayer = SolidColorLayer(clip.content.size.x, clip.content.size.y, StaticColorLayerContent.WHITE)
            val iconLayer = PathMarkupLayer(clip.content.size, path, fillColor, 0, 0f, 255f, 255f, null, 100f)
            composer.appendLayer(backgroundLayer)
                    .appendLayer(iconLayer)
        }
        // The session is checked only when an asset exists; the placeholder path needs no session.
        val userSession = context.getDrateNixApp().userSession ?: return deferFail(SignedOutException())
        // Requests the asset thumbnail at the given size, then appends the returned bitmap, with
        // its orientation, as one image layer on the same composer.
        return userSession.promiseGetAssetThumbnail(asset, 0, size, null, { })
                .succeeded(SuccessCallback<BitmapAndOrientation, LayerComposer<CanvasProxy>> { result ->
                    val bitmapAndOrientation = result.value
                    defer {
                        val bitmapLayer = InstantImageLayer(bitmapAndOrientation, null)
                        composer.appendLayer(bitmapLayer)
                    }
                })
                .get(params)
    }
}
