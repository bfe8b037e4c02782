/*
 * Signals an expired authentication token; each constructor only forwards its message and cause to
 * Exception.
 */
package tv.dratenix.napis

/**
 * 認証トークンの有効期限が切れたことを通知します。
 */
class AuthTokenExpiredException : Exception {
    constructor() : super()

    constructor(detailMessage: String) : super(detailMessage)

    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)

    constructor(throwable: Throwable) : super(throwable)
}
