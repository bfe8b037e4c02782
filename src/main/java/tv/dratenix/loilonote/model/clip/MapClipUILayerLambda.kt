package tv.dratenix.loilonote.model.clip

import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter
import tv.dratenix.promise.Transfer

/**
 * One promiseGetUILayer() run of a MapClipFlipPageSource: the page source and the reporter that
 * the run's progress goes to.
 */
internal class MapClipUILayerLambda(
        val owner: MapClipFlipPageSource,
        val reporter: ProgressReporter<Transfer<Progress>>
)
