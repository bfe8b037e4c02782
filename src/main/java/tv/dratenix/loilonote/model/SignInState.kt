/*
 * Sign-in states: unknown, signed out, or signed in as a generic or personal user.
 */
package tv.dratenix.loilonote.model

enum class SignInState {
  UNKNOWN,
  SIGNED_OUT,
  GENERIC_SIGNED_IN,
  PERSONAL_SIGNED_IN
}
