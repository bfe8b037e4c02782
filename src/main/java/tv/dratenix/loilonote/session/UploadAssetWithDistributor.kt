package tv.dratenix.loilonote.session

import tv.dratenix.promise.Progress
import tv.dratenix.promise.ProgressReporter

/**
 * The upload of one asset as its requests see it: every request reports its progress to
 * distributor, which all listeners of that asset's upload share.
 */
internal class UploadAssetWithDistributor(val distributor: ProgressReporter<Progress>)
