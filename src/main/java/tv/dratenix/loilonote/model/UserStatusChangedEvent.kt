/*
 * Carries a UserInfo, with its status, for the course courseId.
 */
package tv.dratenix.loilonote.model

class UserStatusChangedEvent(val courseId: Long, val userInfo: UserInfo)
