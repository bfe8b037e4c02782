/*
 * Extracts the generation number from the JSON body of a successful attachment-layer patch
 * response and returns it as a deferred non-null Long, read from the body's "generation" field.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.Deferred
import tv.dratenix.promise.SuccessCallback
import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonObject
import tv.dratenix.promise.kotlin.defer
import tv.dratenix.utils.kotlin.getNamedLong

internal object PatchDocumentAttachmentLayerSuccessCallback : SuccessCallback<ResponseJsonObject, Long> {

	override fun run(params: SuccessParams<ResponseJsonObject>): Deferred<Long> {
		return defer {
			params.value.let {
				it.body.getNamedLong("generation")
			}
		}
	}

}
