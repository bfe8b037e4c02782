/*
 * Signals that no user is signed in. Every constructor also records renewalTokenImpossible, so
 * catchers can tell whether token renewal was marked impossible.
 */
package tv.dratenix.loilonote.model

@Suppress("unused")
class SignedOutException : Exception {
  /**
   * Set once by whichever constructor runs; it is false unless the thrower passes true.
   */
  val renewalTokenImpossible: Boolean

  constructor(renewalTokenImpossible: Boolean = false) : super() {
    this.renewalTokenImpossible = renewalTokenImpossible
  }

  constructor(detailMessage: String, renewalTokenImpossible: Boolean = false) : super(detailMessage) {
    this.renewalTokenImpossible = renewalTokenImpossible
  }

  constructor(detailMessage: String, throwable: Throwable, renewalTokenImpossible: Boolean = false) : super(detailMessage, throwable) {
    this.renewalTokenImpossible = renewalTokenImpossible
  }

  constructor(throwable: Throwable, renewalTokenImpossible: Boolean = false) : super(throwable) {
    this.renewalTokenImpossible = renewalTokenImpossible
  }
}
