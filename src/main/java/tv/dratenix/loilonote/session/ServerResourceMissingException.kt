/*
 * HTTP response exception whose status code is fixed at 202. Each constructor passes CODE ahead of
 * the message or cause.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.promise.http.HttpResponseException

class ServerResourceMissingException : HttpResponseException {
	constructor() : super(CODE)
	constructor(detailMessage: String) : super(CODE, detailMessage)
	constructor(detailMessage: String, throwable: Throwable) : super(CODE, detailMessage, throwable)
	constructor(throwable: Throwable) : super(CODE, throwable)

	companion object {
		val CODE = 202
	}
}
