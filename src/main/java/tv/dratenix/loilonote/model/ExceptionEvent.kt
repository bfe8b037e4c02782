/*
 * Wraps a caught Exception in an event object that exposes it.
 */
package tv.dratenix.loilonote.model

class ExceptionEvent(val exception: Exception)
