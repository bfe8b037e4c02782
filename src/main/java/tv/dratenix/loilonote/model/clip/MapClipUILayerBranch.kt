package tv.dratenix.loilonote.model.clip

/**
 * The branch of a run in which the map has an image asset.
 */
internal class MapClipUILayerBranch(val owner: MapClipUILayerInnerLambda)
