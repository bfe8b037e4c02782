/*
 * Checked exception that carries only a message, handed unchanged to Exception.
 */
package tv.dratenix.loilonote.model

class InvalidUserTypeException(message: String) : Exception(message) {}
