/*
 * Tracks, for one course and one screen-sharing session, each other member's online status and
 * readiness to receive, keyed by user id. The two handle methods drop events for another course
 * (or another sharing id), ignore the local user, then insert an unknown member or update a known
 * one. They call onStatusChanged only when a value actually changed. The count properties are
 * recomputed from members on every read. Parceling writes course id, sharing id, own user id and
 * the member values in that order, and CREATOR reads them back in the same order.
 */
package tv.dratenix.loilonote.session

import android.os.Parcel
import android.os.Parcelable
import android.util.ArrayMap
import kotlin.jvm.JvmField
import tv.dratenix.loilonote.model.ScreenReceiverReadyStatus
import tv.dratenix.loilonote.model.UserStatus
import tv.dratenix.loilonote.model.UserStatusChangedEvent

/**
 * 画面共有配信ステータスのモデル
 */
class ScreenDistributionStatus constructor(
    val courseId: Long,
    val screenSharingId: String,
    val myUserId: Long,
    val members: ArrayMap<Long, ScreenReceiverReadyStatus>
) : Parcelable {

    /**
     * Not parceled, so it is null after unparceling; the status handler passes false, the ready
     * handler passes !isReadied.
     */
    var onStatusChanged: ((onlineStatusChanged: Boolean) -> Unit)? = null

    /**
     * Counts GOOD members with any readiness value; a member known only from a status event
     * (isReadied null) is left out.
     */
    val receiverCount: Int
        get() = members.takeIf { !it.isEmpty() }?.entries
            ?.filter {
                it.value.userInfo?.status == UserStatus.GOOD
                        && it.value.isReadied != null
            }
            ?.count()
            ?: 0

    /**
     * A null isReadied counts as false here.
     */
    val readiedCount: Int
        get() = members.takeIf { !it.isEmpty() }?.entries
            ?.filter {
                it.value.userInfo?.status == UserStatus.GOOD
                        && it.value.isReadied ?: false
            }
            ?.count()
            ?: 0

    /**
     * The elvis binds before ==, so a null isReadied becomes true and is excluded; only an
     * explicit false counts.
     */
    val preparingCount: Int
        get() = members.takeIf { !it.isEmpty() }?.entries
            ?.filter {
                it.value.userInfo?.status == UserStatus.GOOD
                        && it.value.isReadied ?: true == false
            }
            ?.count()
            ?: 0

    /**
     * Readied members are a subset of receivers, so this is true only when none are pending; 3
     * receivers with 2 readied gives false, and zero receivers gives true.
     */
    val isAllReceiverReadied: Boolean
        get() = receiverCount == readiedCount

    /**
     * ユーザのオンライン状態変更イベントを処理する
     *
     * @param event ユーザのステータス変更イベント
     */
    fun handleUserStatusChanged(event: UserStatusChangedEvent) {
        // 別のクラスのイベントは受け取らない
        if (event.courseId != this.courseId) return

        // 自分以外からのイベント
        if (event.userInfo.user.id == myUserId) return

        // ステータスの変更を反映する
        ((members[event.userInfo.user.id].let { member ->
            if (member == null) {
                // A member first seen here has no readiness value, so receiverCount ignores it
                // until a ready event arrives.
                members.put(
                    event.userInfo.user.id,
                    ScreenReceiverReadyStatus(
                        event.userInfo.user.id,
                        event.userInfo,
                        null
                    )
                )
                return@let true
            }
            // Only the status field decides the callback; other userInfo changes are stored
            // silently.
            val changed = member.userInfo?.status != event.userInfo.status
            member.userInfo = event.userInfo
            return@let changed
        })
                && onStatusChanged != null).takeIf { it }?.let {
            onStatusChanged?.invoke(false)
        }
    }

    /**
     * Unlike the status handler, this one also requires a matching screenSharingId.
     */
    fun handleScreenSharingReadyStatusChanged(event: ScreenSharingReadyEvent) {
        // 別のクラスのイベントは受け取らない
        if (event.courseId != this.courseId) return
        if (event.screenSharingId != this.screenSharingId) return

        // 自分以外からのイベント
        if (event.userId == myUserId) return

        // ステータスの変更を反映する
        ((members[event.userId].let { member ->
            if (member == null) {
                // A member first seen here has null userInfo, so no count includes it until a
                // status event reports GOOD.
                members.put(
                    event.userId,
                    ScreenReceiverReadyStatus(
                        event.userId,
                        null,
                        event.isReadied
                    )
                )
                return@let true
            }
            val changed = member.isReadied != event.isReadied
            member.isReadied = event.isReadied
            return@let changed
        })
                && onStatusChanged != null).takeIf { it }?.let {
            // For example, a member switching to not ready passes true.
            onStatusChanged?.invoke(!event.isReadied)
        }
    }

    /**
     * The field order must match createFromParcel; a null dest writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(courseId)
        dest?.writeString(screenSharingId)
        dest?.writeLong(myUserId)
        // Only values are written, and the keys are rebuilt from each entry's userId on read.
        dest?.writeTypedList(members.map { it.value })
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<ScreenDistributionStatus> {
            override fun createFromParcel(source: Parcel?): ScreenDistributionStatus? {
                source ?: return null
                return ScreenDistributionStatus(
                    source.readLong(),
                    source.readString(),
                    source.readLong(),
                    ArrayMap<Long, ScreenReceiverReadyStatus>().also { members ->
                        source.createTypedArrayList(ScreenReceiverReadyStatus.CREATOR).forEach {
                            // If the same userId appears twice, the later entry replaces the
                            // earlier one.
                            members[it.userId] = it
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<ScreenDistributionStatus?> {
                return arrayOfNulls(size)
            }
        }
    }
}
