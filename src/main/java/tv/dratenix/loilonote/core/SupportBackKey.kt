/*
 * Declares a single onBackPressed hook that implementers answer with a Boolean.
 */
package tv.dratenix.loilonote.core

interface SupportBackKey {
    fun onBackPressed(): Boolean
}
