/*
 * Exception whose four constructors pass an optional message and cause on to Exception.
 */
package tv.dratenix.loilonote.model

class NoteClosedException : Exception {
    constructor() : super()
    constructor(detailMessage: String) : super(detailMessage)
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
    constructor(throwable: Throwable) : super(throwable)
}
