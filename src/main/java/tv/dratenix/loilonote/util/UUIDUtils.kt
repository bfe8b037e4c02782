/*
 * Shared top-level UUID string constant for this package.
 */
package tv.dratenix.loilonote.util

val emptyUUIDString = "00000000-0000-0000-0000-000000000000"
