/*
 * Plain Exception subtype offering every combination of message and cause constructors.
 */
package tv.dratenix.loilonote.session

class ServerProtocolException : Exception {
	constructor() : super()
	constructor(detailMessage: String) : super(detailMessage)
	constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
	constructor(throwable: Throwable) : super(throwable)
}
