/*
 * Builds the layer stack for a web clip's thumbnail and is used as a function step in a promise
 * chain. When it is invoked, it registers a new LayerComposer with the caller's scope. If the clip
 * has no asset, it adds a white background and the default web card icon. Otherwise it fetches the
 * asset's thumbnail through the signed-in session and adds it as an image layer.
 */
package tv.dratenix.loilonote.model.clip

import android.content.Context
import android.support.v4.content.ContextCompat
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.drateNixApp
import tv.dratenix.loilonote.model.SignedOutException
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.promise.Deferred
import tv.dratenix.promise.WhenParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.layers.CanvasProxy
import tv.dratenix.rendering.layers.InstantImageLayer
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.rendering.layers.PathMarkupLayer
import tv.dratenix.rendering.layers.SolidColorLayer
import tv.dratenix.rendering.layers.StaticColorLayerContent

internal class ThumbnailLayerFactory (private val clip: WebClip, private val context: Context, private val size: ThumbnailSize) : (WhenParams) -> Deferred<LayerComposer<CanvasProxy>> {
    override fun invoke(it: WhenParams): Deferred<LayerComposer<CanvasProxy>> {
        // Pushing onto the scope ties the composer to this call's promise scope, and both branches
        // append to this same instance.
        val composer = it.scope.push(LayerComposer<CanvasProxy>())
        val asset = clip.content.asset
        return if (asset == null) {
            // Without a thumbnail asset, draw the default web card icon on a white background
            defer {
                val color = ContextCompat.getColor(context, R.color.desktop_card_default_icon)
                val icon = context.resources.getString(R.string.dratenix_ic_card_web)

                composer.appendLayer(SolidColorLayer(clip.content.size.x, clip.content.size.y, StaticColorLayerContent.WHITE))
                    .appendLayer(PathMarkupLayer(clip.content.size, icon, color, 0, 0f, 255f, 255f, null, 100f))
            }
        } else {
            // A missing user session aborts with SignedOutException before any thumbnail request
            // is made.
            val session = context.drateNixApp.userSession ?: throw SignedOutException()
            session.promiseGetAssetThumbnail(asset, 0, size, null) { }
                .succeeded {
                    defer {
                        composer.appendLayer(InstantImageLayer(it.value, null))
                    }
                }.get(it)
        }
    }
}
