/*
 * HTTP progress callback that discards every HttpProgress update it receives.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.http.HttpProgress

internal object IgnoreHttpProgress : (HttpProgress) -> Unit {
    override fun invoke(it: HttpProgress) {
    }
}
