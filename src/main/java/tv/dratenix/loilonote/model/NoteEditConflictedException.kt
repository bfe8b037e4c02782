/*
 * Adds nothing to Exception: its four constructors just forward an optional detail message and
 * cause to the superclass.
 */
package tv.dratenix.loilonote.model

/**
 * ノートの編集競合時にスローされる例外
 */
class NoteEditConflictedException : Exception {
    constructor() : super() {}
    constructor(detailMessage: String) : super(detailMessage) {}
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable) {}
    constructor(throwable: Throwable) : super(throwable) {}
}
