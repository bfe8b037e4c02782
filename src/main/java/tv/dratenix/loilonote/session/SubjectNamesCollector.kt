/*
 * Maps the array body to its string elements in order, skipping elements that safeAsString turns
 * into null and any empty strings.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.SuccessParams
import tv.dratenix.promise.http.ResponseJsonArray
import tv.dratenix.utils.kotlin.safeAsString

internal class SubjectNamesCollector(internal val params: SuccessParams<*>): () -> List<String> {

	override fun invoke(): List<String> {
		return (this@SubjectNamesCollector.params.value as ResponseJsonArray).body.mapNotNull { it.safeAsString()?.takeIf { !it.isEmpty() } }
	}
}
