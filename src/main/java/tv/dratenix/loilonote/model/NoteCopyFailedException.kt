/*
 * Exception type with no fields of its own; each constructor only passes message and cause to
 * Exception.
 */
package tv.dratenix.loilonote.model

class NoteCopyFailedException : Exception {
    constructor() : super() {}
    constructor(detailMessage: String) : super(detailMessage) {}
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable) {}
    constructor(throwable: Throwable) : super(throwable) {}
}
