/*
 * Success step that turns a downloaded asset File into an InkObjectDataSet by deferring
 * UnzipSuccessFile; as an object, one instance serves every chain.
 */
package tv.dratenix.loilonote.session

import java.io.File

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.rendering.ink.InkObjectDataSet

internal object DeferUnzipSuccess : SuccessCallback<File, InkObjectDataSet> {
    override fun run(params: SuccessParams<File>): Deferred<InkObjectDataSet> = defer(UnzipSuccessFile(params))
}
