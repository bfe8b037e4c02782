/*
 * Exception for an invalid thumbnail; its constructors pass the message and cause straight to
 * Exception.
 */
package tv.dratenix.loilonote.model

/**
 * サムネイル無効例外
 */
class VoidThumbnailException : Exception {
    constructor() : super()
    constructor(detailMessage: String) : super(detailMessage)
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
    constructor(throwable: Throwable) : super(throwable)
}
