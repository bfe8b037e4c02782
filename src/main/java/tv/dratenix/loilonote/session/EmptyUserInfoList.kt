/*
 * Supplies a new, empty mutable UserInfo list on each invocation.
 */
package tv.dratenix.loilonote.session

import tv.dratenix.loilonote.model.UserInfo

internal object EmptyUserInfoList : () -> ArrayList<UserInfo> {
    override fun invoke(): ArrayList<UserInfo> {
        return ArrayList()
    }
}
