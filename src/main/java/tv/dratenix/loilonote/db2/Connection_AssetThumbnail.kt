/*
 * Keeps thumbnail rows for local and remote assets in the Orma database, each keyed by asset, page
 * index and size key. The public Connection extensions run queries through private OrmaDatabase
 * helpers and turn rows into ThumbnailTag or RemoteAssetThumbnailTag values, so callers never hold
 * row objects. Writes run inside runInTransaction, and the create-or-update methods try an UPDATE
 * first and insert only when it matched nothing. Remote rows also act as a byte-counted cache:
 * callers can read the total size and the least recently accessed entry older than a cutoff, and a
 * local thumbnail can be moved onto a remote key, keeping its timestamps.
 */
package tv.dratenix.loilonote.db2

import com.github.gfx.android.orma.ModelFactory
import java.sql.Timestamp
import java.util.ArrayList
import java.util.Date
import tv.dratenix.loilonote.db2.core.LocalAssetThumbnail
import tv.dratenix.loilonote.db2.core.LocalAssetThumbnail_Schema
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.loilonote.db2.core.RemoteAssetThumbnail
import tv.dratenix.loilonote.db2.core.RemoteAssetThumbnail_Schema
import tv.dratenix.loilonote.model.RemoteAssetThumbnailTag
import tv.dratenix.loilonote.model.ThumbnailSize
import tv.dratenix.loilonote.model.ThumbnailTag
import tv.dratenix.support.LoiLog

private fun OrmaDatabase.findLocalAssetThumbnailById(id: Long): LocalAssetThumbnail? {
    return selectFromLocalAssetThumbnail().idEq(id).valueOrNull()
}

/**
 * Size is matched on its key string through a generic where clause, because the query builder has
 * no typed filter for sizeType here.
 */
private fun OrmaDatabase.findLocalAssetThumbnailBy(
    localAssetId: Long, pageIndex: Int, size: ThumbnailSize
): LocalAssetThumbnail? {
    return selectFromLocalAssetThumbnail()
        .localAssetIdEq(localAssetId)
        .pageIndexEq(pageIndex)
        .where(LocalAssetThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
        .valueOrNull()
}

/**
 * sizeType is stored as ThumbnailSize.key, so fromKeyString turns the stored column back into the
 * size the caller passed in.
 */
private fun LocalAssetThumbnail.toTag(): ThumbnailTag = ThumbnailTag(
    id, pageIndex, fileExtension, ThumbnailSize.fromKeyString(sizeType)
)

fun Connection.findLocalAssetThumbnailBy(
    localAssetId: Long, pageIndex: Int, size: ThumbnailSize
): ThumbnailTag? {
    return orma.findLocalAssetThumbnailBy(localAssetId, pageIndex, size)?.toTag()
}

/**
 * Upsert keyed on (localAssetId, pageIndex, size): a second call for the same key overwrites
 * extension and byteLength and refreshes lastAccessedAt instead of adding a duplicate row.
 */
fun Connection.createOrUpdateLocalAssetThumbnail(
    localAssetId: Long, pageIndex: Int, size: ThumbnailSize, extension: String, byteLength: Long
): ThumbnailTag = runInTransaction {
    val count = orma.updateLocalAssetThumbnail()
        .localAssetIdEq(localAssetId)
        .pageIndexEq(pageIndex)
        .where(LocalAssetThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
        .fileExtension(extension)
        .lastAccessedAt(Database.now())
        .byteLength(byteLength)
        .execute()

    if (count > 0) {
        // The !! holds because the UPDATE just matched this key inside the same transaction, so
        // the row must still be there.
        orma.findLocalAssetThumbnailBy(localAssetId, pageIndex, size)!!.toTag()
    } else {
        val thumbnail = orma.createLocalAssetThumbnail(
            ModelFactory { LocalAssetThumbnail(localAssetId, pageIndex, size.key, extension, byteLength) }
        )
        thumbnail.toTag()
    }
}

/**
 * Always inserts, with no check for an existing row on the same key. The returned TemporaryObject
 * carries a cleanup that deletes exactly this new row by its id, using the database handle it is
 * given.
 */
fun Connection.temporaryCreateLocalAssetThumbnail(
    localAssetId: Long, pageIndex: Int, size: ThumbnailSize, extension: String, byteLength: Long
): IsolatedTransaction.TemporaryObject<ThumbnailTag> = runInTransaction {
    val thumbnail = orma.createLocalAssetThumbnail(
        ModelFactory { LocalAssetThumbnail(localAssetId, pageIndex, size.key, extension, byteLength) }
    )
    val tag = thumbnail.toTag()

    IsolatedTransaction.TemporaryObject(tag) {
        it.deleteFromLocalAssetThumbnail().idEq(tag.id).execute()
    }
}

fun Connection.removeLocalAssetThumbnailById(id: Long) = runInTransaction {
    val count = orma.deleteFromLocalAssetThumbnail().idEq(id).execute()
    LoiLog.d("count=$count")
}

/**
 * Deletes every page and every size stored for the asset in one statement.
 */
fun Connection.removeLocalAssetThumbnailByAssetId(localAssetId: Long) = runInTransaction {
    val count = orma.deleteFromLocalAssetThumbnail().localAssetIdEq(localAssetId).execute()
    LoiLog.d("count=$count")
}

/**
 * Returns tags in ascending page order for one size only, so thumbnails of other sizes for the
 * same asset are not included.
 */
fun Connection.listLocalAssetThumbnails(
    localAssetId: Long, size: ThumbnailSize
): List<ThumbnailTag> {
    val result = orma.selectFromLocalAssetThumbnail()
        .localAssetIdEq(localAssetId).where(LocalAssetThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
        .orderByPageIndexAsc()
        .toList()
    if (result.size <= 0) return emptyList()

    return result.mapTo(ArrayList(result.size)) { it.toTag() }
}

private fun OrmaDatabase.findRemoteAssetThumbnailById(id: Long): RemoteAssetThumbnail? {
    return selectFromRemoteAssetThumbnail().idEq(id).valueOrNull()
}

private fun OrmaDatabase.findRemoteAssetThumbnailBy(
    serverId: Long, remoteAssetId: String, pageIndex: Int, size: ThumbnailSize
): RemoteAssetThumbnail? {
    return selectFromRemoteAssetThumbnail()
        .serverIdEq(serverId)
        .remoteAssetIdEq(remoteAssetId)
        .pageIndexEq(pageIndex)
        .where(RemoteAssetThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
        .valueOrNull()
}

private fun OrmaDatabase.findRemoteAssetThumbnailBy(
    serverId: Long, remoteAssetId: String, pageIndex: Int, sizeType: String
): RemoteAssetThumbnail? {
    return selectFromRemoteAssetThumbnail()
        .serverIdEq(serverId)
        .remoteAssetIdEq(remoteAssetId)
        .pageIndexEq(pageIndex)
        .where(RemoteAssetThumbnail_Schema.INSTANCE.sizeType, "=", sizeType)
        .valueOrNull()
}

private fun RemoteAssetThumbnail.toTag(): RemoteAssetThumbnailTag = RemoteAssetThumbnailTag(
    id, pageIndex, fileExtension, ThumbnailSize.fromKeyString(sizeType),
    serverId, remoteAssetId
)

fun Connection.findRemoteAssetThumbnailBy(
    serverId: Long, remoteAssetId: String, pageIndex: Int, size: ThumbnailSize
): RemoteAssetThumbnailTag? {
    return orma.findRemoteAssetThumbnailBy(serverId, remoteAssetId, pageIndex, size)?.toTag()
}

/**
 * The same update-then-insert upsert as the local version, with serverId and remoteAssetId
 * together taking the place of the local asset id in the key.
 */
fun Connection.createOrUpdateRemoteAssetThumbnail(
    serverId: Long, remoteAssetId: String,
    pageIndex: Int, size: ThumbnailSize,
    extension: String, byteLength: Long
): RemoteAssetThumbnailTag = runInTransaction {
    val count = orma.updateRemoteAssetThumbnail()
        .serverIdEq(serverId)
        .remoteAssetIdEq(remoteAssetId)
        .pageIndexEq(pageIndex)
        .where(RemoteAssetThumbnail_Schema.INSTANCE.sizeType, "=", size.key)
        .fileExtension(extension)
        .lastAccessedAt(Database.now())
        .byteLength(byteLength)
        .execute()

    if (count > 0) {
        orma.findRemoteAssetThumbnailBy(serverId, remoteAssetId, pageIndex, size)!!.toTag()
    } else {
        val thumbnail = orma.createRemoteAssetThumbnail(
            ModelFactory {
                RemoteAssetThumbnail(
                    serverId, remoteAssetId, pageIndex, size.key, extension, byteLength
                )
            }
        )
        thumbnail.toTag()
    }
}

fun Connection.removeRemoteAssetThumbnailById(id: Long) = runInTransaction {
    val count = orma.deleteFromRemoteAssetThumbnail().idEq(id).execute()
    LoiLog.d("count=$count")
}

fun Connection.updateLocalAssetThumbnailLastAccessTime(id: Long) = runInTransaction {
    val count = orma.updateLocalAssetThumbnail()
        .idEq(id).lastAccessedAt(Database.now()).execute()
    LoiLog.d("count=$count")
}

/**
 * Refreshing lastAccessedAt moves this row later in the oldest-first order that
 * peekWasteAssetThumbnailCache uses to choose entries.
 */
fun Connection.updateRemoteAssetThumbnailLastAccessTime(id: Long) = runInTransaction {
    val count = orma.updateRemoteAssetThumbnail()
        .idEq(id).lastAccessedAt(Database.now()).execute()
    LoiLog.d("count=$count")
}

/**
 * Moves a local thumbnail onto a remote key in one transaction. If no local row has the tag's id,
 * nothing is written.
 */
fun Connection.moveLocalAssetThumbnailToRemote(
    serverId: Long, remoteAssetId: String, localThumbnailTag: ThumbnailTag
) = runInTransaction {
    val thumbnail = orma.findLocalAssetThumbnailById(localThumbnailTag.id)
    if (thumbnail != null) {
        // Overwrite a matching remote row if one exists, otherwise insert a new one.
        val currentVersion = orma.updateRemoteAssetThumbnail()
            .serverIdEq(serverId)
            .remoteAssetIdEq(remoteAssetId)
            .pageIndexEq(thumbnail.pageIndex)
            .where(RemoteAssetThumbnail_Schema.INSTANCE.sizeType, "=", thumbnail.sizeType)
            .fileExtension(thumbnail.fileExtension)
            .byteLength(thumbnail.byteLength)
            .createdAt(thumbnail.createdAt)
            .lastAccessedAt(thumbnail.lastAccessedAt)
            .execute()

        // A count of zero means no remote row exists for this server, asset, page and size, so the
        // copied values go in as a new row.
        if (currentVersion <= 0) {
            ensureInsert {
                orma.insertIntoRemoteAssetThumbnail(
                    RemoteAssetThumbnail(
                        0L, serverId, remoteAssetId, thumbnail.pageIndex, thumbnail.sizeType,
                        thumbnail.fileExtension, thumbnail.byteLength,
                        thumbnail.createdAt, thumbnail.lastAccessedAt
                    )
                )
            }
        }

        // Runs on both the update and the insert path, so the local row is gone once its data sits
        // on the remote key.
        orma.deleteFromLocalAssetThumbnail().idEq(thumbnail.id).execute()
    }
}

/**
 * Sums byteLength over remote rows only. Rows whose byteLength is zero or negative are left out of
 * the total.
 */
fun Connection.getAssetThumbnailCacheBytes(): Long {
    return orma.connection.rawQueryForLong(
        "SELECT " +
                "SUM(${RemoteAssetThumbnail_Schema.INSTANCE.byteLength.escapedName}) " +
                "FROM ${RemoteAssetThumbnail_Schema.INSTANCE.escapedTableName} " +
                "WHERE ${RemoteAssetThumbnail_Schema.INSTANCE.byteLength.escapedName} > 0"
    )
}

/**
 * Returns the remote row with the oldest lastAccessedAt strictly before threshold, along with that
 * time. For example, with a threshold of seven days ago and rows last accessed ten and eight days
 * ago, the ten-day row is returned. It deletes nothing, so a caller evicts by the tag's id and
 * asks again.
 */
fun Connection.peekWasteAssetThumbnailCache(threshold: Date): Pair<Date, RemoteAssetThumbnailTag>? {
    val itemRow = orma.selectFromRemoteAssetThumbnail()
        .where(RemoteAssetThumbnail_Schema.INSTANCE.byteLength, ">=", 0L)
        .lastAccessedAtLt(Timestamp(threshold.time))
        .orderByLastAccessedAtAsc()
        .getOrNull(0)

    // A null result means no remote row was last accessed before the threshold.
    itemRow ?: return null
    return itemRow.lastAccessedAt to itemRow.toTag()
}
