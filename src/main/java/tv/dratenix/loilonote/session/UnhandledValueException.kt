package tv.dratenix.loilonote.session

/**
 * Thrown when a server reply holds a value that this client has no handling for.
 */
class UnhandledValueException(value: String?) : Exception("Unhandled value: $value")
