/*
 * Promise success step that takes the File from the previous step and unzips it into ink data.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.kotlin.defer

internal object AssetFileUnzipCallback : SuccessCallback<Any?, Any?> {
  override fun run(params: SuccessParams<Any?>): Deferred<*> {
    return defer(AssetFileUnzipTask(params))
  }
}
