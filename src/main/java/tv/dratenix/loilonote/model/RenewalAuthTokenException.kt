/*
 * An exception with a canRetry flag. Each of its four constructors sets this flag and also takes a
 * message, a cause, both or neither.
 */
package tv.dratenix.loilonote.model

class RenewalAuthTokenException : Exception {
	val canRetry: Boolean

	constructor(canRetry: Boolean) : super() {
		this.canRetry = canRetry
	}

	constructor(canRetry: Boolean, detailMessage: String) : super(detailMessage) {
		this.canRetry = canRetry
	}

	constructor(canRetry: Boolean, detailMessage: String, throwable: Throwable) : super(detailMessage, throwable) {
		this.canRetry = canRetry
	}

	constructor(canRetry: Boolean, throwable: Throwable) : super(throwable) {
		this.canRetry = canRetry
	}
}
