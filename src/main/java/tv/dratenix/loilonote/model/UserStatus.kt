/*
 * Account states; UserInfo parcels them by ordinal, so their order matters.
 */
package tv.dratenix.loilonote.model

enum class UserStatus {
    UNKNOWN, LOGGED_OUT, GOOD, INVALID_COURSE, IS_CLIENT_BACKGROUND, NO_COURSE
}
