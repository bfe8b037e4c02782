/*
 * Exception for sign-in failures; each constructor passes its message and cause unchanged to
 * Exception.
 */
package tv.dratenix.loilonote.model

class SignInException : Exception {
  constructor() : super()

  constructor(detailMessage: String) : super(detailMessage)

  constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)

  constructor(throwable: Throwable) : super(throwable)
}
