/*
 * Exception type with no extra state; its constructors only forward the message and cause upward.
 */
package tv.dratenix.loilonote.model

class NoteFileNotFoundException : Exception {
    constructor() : super() {}
    constructor(detailMessage: String) : super(detailMessage) {}
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable) {}
    constructor(throwable: Throwable) : super(throwable) {}
}
