package tv.dratenix.loilonote.model.clip

import tv.dratenix.rendering.gl.core.GLSprite
import tv.dratenix.rendering.layers.LayerComposer
import tv.dratenix.utils.ProgressComposer

/**
 * The layers of a run and its four progress shares, read by the run's layer and progress steps.
 */
internal class MapClipUILayerInnerLambda(
        val owner: MapClipUILayerLambda,
        val composer: LayerComposer<GLSprite>,
        val progressComposer: ProgressComposer
)
