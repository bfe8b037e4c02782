/*
 * Reads and writes Asset rows and LocalAssetReference rows through the Orma database and hands
 * callers AssetTag and LocalAssetReferenceTag values instead of rows. An asset is found either by
 * its local id or by the pair of serverId and remoteId, and writes run inside runInTransaction.
 * Each LocalAssetReference links an asset to a note and carries the flags isSaveExperienced,
 * isUploading and isCompleted; the uploading and completed setters only touch rows whose earlier
 * flags are already set, so they are meant to be called in that order. The find-unreferenced
 * functions turn completed references into local-only asset ids that can be discarded. The cache
 * functions use the cache, byteLength and lastAccessedAt columns to total cached bytes and pick
 * the oldest cached asset.
 */
package tv.dratenix.loilonote.db2

import java.sql.Timestamp
import java.util.Date
import tv.dratenix.loilonote.db2.core.Asset
import tv.dratenix.loilonote.db2.core.Asset_Schema
import tv.dratenix.loilonote.db2.core.LocalAssetReference
import tv.dratenix.loilonote.db2.core.LocalAssetReference_Schema
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.loilonote.model.AssetTag
import tv.dratenix.loilonote.model.LocalAssetReferenceTag
import tv.dratenix.support.LoiLog

private fun OrmaDatabase.findAssetById(id: Long): Asset? {
    // Returns null when no row has this id.
    return selectFromAsset().idEq(id).valueOrNull()
}

private fun OrmaDatabase.findAssetBy(serverId: Long, remoteId: String): Asset? {
    // Both serverId and remoteId must match; returns null when no row does.
    return selectFromAsset().serverIdEq(serverId).remoteIdEq(remoteId).valueOrNull()
}

/**
 * remoteId is null for assets made by createAsset until saveAssetRemoteId fills it in.
 */
internal fun Asset.toTag(): AssetTag = AssetTag(
        id,
        remoteId,
        fileExtension,
        description
)

internal fun Connection.findAssetById(id: Long): AssetTag? {
    return orma.findAssetById(id)?.toTag()
}

internal fun Connection.findServerIdByAssetId(id: Long): Long {
    // A missing asset yields 0, so callers cannot tell it apart from a stored serverId of 0.
    return orma.findAssetById(id)?.serverId ?: 0
}

internal fun Connection.findAssetBy(serverId: Long, remoteId: String): AssetTag? {
    return orma.findAssetBy(serverId, remoteId)?.toTag()
}

/**
 * Creates a local-only asset whose remoteId is null; the default byteLength of -1 means the size
 * is unknown, which keeps the row out of getAssetCacheBytes and peekWasteAssetCache.
 */
internal fun Connection.createAsset(
        serverId: Long,
        extension: String,
        description: String,
        cache: Boolean,
        byteLength: Long = -1
): AssetTag {
    runInTransaction {
        return orma.createAsset {
            Asset(serverId, null, extension, description, cache, byteLength)
        }.toTag()
    }
}

internal fun Connection.temporaryCreateAsset(
        serverId: Long,
        extension: String,
        description: String,
        cache: Boolean,
        byteLength: Long = -1
): IsolatedTransaction.TemporaryObject<AssetTag> {
    val assetTag = createAsset(
            serverId,
            extension = extension,
            description = description,
            cache = cache,
            byteLength = byteLength
    )

    // The cleanup lambda deletes by the new local id, using the database object that
    // IsolatedTransaction passes in; the row itself is already committed by createAsset.
    return IsolatedTransaction.TemporaryObject(assetTag) {
        it.deleteFromAsset().idEq(assetTag.localId).execute()
    }
}

internal fun Connection.createOrUpdateAsset(
        serverId: Long,
        remoteId: String,
        extension: String,
        description: String?,
        cache: Boolean,
        byteLength: Long
): AssetTag {
    runInTransaction {
        // Upsert keyed on serverId and remoteId: the update runs first and also refreshes
        // lastAccessedAt, and a new row is inserted only when nothing matched.
        val updater = orma.updateAsset()
                .serverIdEq(serverId)
                .remoteIdEq(remoteId)
                .fileExtension(extension)
                .lastAccessedAt(Database.now())
                .cache(cache)
                .byteLength(byteLength)
        // A null description leaves the stored description as it is on update, and becomes an
        // empty string on insert.
        if (description != null) {
            updater.description(description)
        }

        // execute returns the number of changed rows, so a count above 0 means the row exists and
        // the non-null re-read inside the same transaction holds.
        return if (updater.execute() > 0) {
            orma.findAssetBy(serverId, remoteId)!!.toTag()
        } else {
            orma.createAsset {
                Asset(serverId, remoteId, extension, description ?: "", cache, byteLength)
            }.toTag()
        }
    }
}

internal fun Connection.setAssetByteLength(id: Long, byteLength: Long) {
    runInTransaction {
        // Used when the size becomes known, which makes the asset count toward getAssetCacheBytes
        // if it is cached.
        ensureExecuteSingle { orma.updateAsset().idEq(id).byteLength(byteLength).execute() }
    }
}

/**
 * Tries the remote identity first, then the local id with consistency checks, and otherwise
 * creates a row. Example: a tag with remoteId "r" and a valid localId whose row has serverId 2,
 * called with serverId 1 and no row for (1, "r"), finds nothing at the remote lookup, then finds
 * the local row and throws "Mismatch server id.".
 */
internal fun Connection.resolveAsset(serverId: Long, asset: AssetTag): AssetTag? {
    runInTransaction {
        val remoteId = asset.remoteId
        if (remoteId != null) {
            orma.findAssetBy(serverId, remoteId)?.let {
                return@resolveAsset it.toTag()
            }
        }

        val localId = asset.localId
        if (Database.isValidObjectId(localId)) {
            orma.findAssetById(localId)?.let {
                if (it.serverId != serverId) {
                    throw IllegalAccessException("Mismatch server id.")
                }
                // A stored row whose remoteId is still null is accepted for any requested
                // remoteId.
                if (remoteId != null && it.remoteId != null && remoteId != it.remoteId) {
                    throw IllegalAccessException("Mismatch remote id.")
                }
                return@resolveAsset it.toTag()
            }
        }
        // A tag with neither a matching local row nor a remoteId resolves to null; with a
        // remoteId, a non-cached row of unknown size (-1) is created.
        return if (remoteId == null) {
            null
        } else {
            orma.createAsset {
                Asset(serverId, asset.remoteId, asset.extension ?: "", asset.description ?: "", false, -1L)
            }.toTag()
        }
    }
}

internal fun Connection.saveAssetRemoteId(id: Long, serverId: Long, remoteId: String) {
    runInTransaction {
        // Also overwrites serverId, so the asset then matches lookups under the new server.
        ensureExecuteSingle { orma.updateAsset().idEq(id).serverId(serverId).remoteId(remoteId).execute() }
    }
}

internal fun Connection.removeAssetById(id: Long) {
    runInTransaction {
        // Only the asset row is deleted and the logged count is 0 when the id is absent;
        // LocalAssetReference rows pointing at it stay.
        LoiLog.d("Asset is deleted. id=$id, count=${orma.deleteFromAsset().idEq(id).execute()}")
    }
}

private fun LocalAssetReference.toTag(): LocalAssetReferenceTag = LocalAssetReferenceTag(
        localAssetId,
        localNoteId
)

internal fun Connection.insertLocalAssetReference(localAssetId: Long, localNoteId: Long) {
    runInTransaction {
        // Every new reference starts with all three flags false.
        ensureInsert {
            orma.insertIntoLocalAssetReference(
                    LocalAssetReference(
                            localAssetId,
                            localNoteId = localNoteId,
                            isSaveExperienced = false,
                            isUploading = false,
                            isCompleted = false
                    )
            )
        }
    }
}

internal fun Connection.temporaryCreateLocalAssetReference(
        localAssetId: Long,
        localNoteId: Long
): IsolatedTransaction.TemporaryObject<LocalAssetReferenceTag> {
    runInTransaction {
        orma.createLocalAssetReference {
            LocalAssetReference(
                    localAssetId,
                    localNoteId = localNoteId,
                    isSaveExperienced = false,
                    isUploading = false,
                    isCompleted = false
            )
        }.let { newReference ->
            return IsolatedTransaction.TemporaryObject(newReference.toTag()) { it.deleteFromLocalAssetReference().idEq(newReference.id).execute() }
        }
    }
}

internal fun Connection.removeLocalAssetReferenceByAssetId(localAssetId: Long) {
    runInTransaction {
        // Removes the asset's references from every note, whatever their flags.
        LoiLog.d("LocalAssetReference is deleted. localAssetId=$localAssetId, count=${orma.deleteFromLocalAssetReference().localAssetIdEq(localAssetId).execute()}")
    }
}

internal fun Connection.removeCompletedLocalAssetReference(localNoteId: Long) {
    runInTransaction {
        // Only completed references of this note are deleted; references still saving or uploading
        // remain.
        LoiLog.d("LocalAssetReference is deleted. localNoteId=$localNoteId, count=${orma.deleteFromLocalAssetReference().localNoteIdEq(localNoteId).where(LocalAssetReference_Schema.INSTANCE.isCompleted, "=", true).execute()}")
    }
}

internal fun Connection.moveLocalAssetReference(fromNoteId: Long, toNoteId: Long) {
    runInTransaction {
        // Reassigns every reference of the note regardless of its flags.
        LoiLog.d("LocalAssetReference is moved. fromNoteId=$fromNoteId, toNoteId=$toNoteId, count=${orma.updateLocalAssetReference().localNoteIdEq(fromNoteId).localNoteId(toNoteId).execute()}")
    }
}

internal fun Connection.setLocalAssetReferenceSaveExperienced(localAssetId: Long) {
    runInTransaction {
        // Flags references to this asset in every note, not just one note.
        LoiLog.d("LocalAssetReference is save experienced. localAssetId=$localAssetId, count=${orma.updateLocalAssetReference().localAssetIdEq(localAssetId).isSaveExperienced(true).execute()}")
    }
}

internal fun Connection.setLocalAssetReferenceUploading(localNoteId: Long) {
    runInTransaction {
        // References that were never flagged save-experienced stay not uploading.
        LoiLog.d("LocalAssetReference is uploading. localNoteId=$localNoteId, count=${orma.updateLocalAssetReference().localNoteIdEq(localNoteId).where(LocalAssetReference_Schema.INSTANCE.isSaveExperienced, "=", true).isUploading(true).execute()}")
    }
}

internal fun Connection.setLocalAssetReferenceCompleted(localNoteId: Long) {
    runInTransaction {
        // Only rows already both save-experienced and uploading become completed.
        LoiLog.d("LocalAssetReference is completed. localNoteId=$localNoteId, count=${orma.updateLocalAssetReference().localNoteIdEq(localNoteId).where(LocalAssetReference_Schema.INSTANCE.isSaveExperienced, "=", true).where(LocalAssetReference_Schema.INSTANCE.isUploading, "=", true).isCompleted(true).execute()}")
    }
}

internal fun Connection.setLocalAssetReferenceDeleting(localNoteId: Long) {
    runInTransaction {
        // Marks every reference of the note completed without checking earlier flags, which makes
        // all of them candidates for findUnreferencedAssets and
        // removeCompletedLocalAssetReference.
        LoiLog.d("LocalAssetReference is deleting. localNoteId=$localNoteId, count=${orma.updateLocalAssetReference().localNoteIdEq(localNoteId).isCompleted(true).execute()}")
    }
}

/**
 * Example: note 5 holds completed references to assets 10 and 11; asset 10 has a remoteId and is
 * skipped, and asset 11 is returned unless note 6 also holds a completed reference to it.
 */
internal fun Connection.findUnreferencedAssets(localNoteId: Long): List<Long> {
    runInTransaction {
        val completedLocalAssetReferences = orma.selectFromLocalAssetReference().localNoteIdEq(localNoteId).where(LocalAssetReference_Schema.INSTANCE.isCompleted, "=", true).toList()
        if (completedLocalAssetReferences.size <= 0) {
            return@findUnreferencedAssets listOf<Long>()
        }

        // A set keeps an asset id once even when the note holds several completed references to
        // it.
        val unreferencedLocalAssetIdSet = mutableSetOf<Long>()
        completedLocalAssetReferences.forEach {
            // If the asset row no longer exists, asset is null, the remoteId test passes, and the
            // id is still collected.
            val asset = findAssetById(it.localAssetId)
            if (asset?.remoteId != null) {
                return@forEach
            }

            // Any completed reference from another note still present keeps the asset.
            if (orma.selectFromLocalAssetReference().localAssetIdEq(it.localAssetId).where(LocalAssetReference_Schema.INSTANCE.localNoteId, "<>", localNoteId).where(LocalAssetReference_Schema.INSTANCE.isCompleted, "=", true).count() > 0) {
                return@forEach
            }

            unreferencedLocalAssetIdSet.add(it.localAssetId)
        }
        return@findUnreferencedAssets unreferencedLocalAssetIdSet.toList()
    }
}

/**
 * Find unreferenced assets even if they are under uploading or saving.
 */
internal fun Connection.unsafeFindUnreferencedAllAssets(): List<Long> {
    // Works across all notes: it starts from completed references that were never
    // save-experienced, and an asset is kept when any of its references is save-experienced but
    // not yet completed.
    runInTransaction {
        val completedLocalAssetReferences =
                orma.selectFromLocalAssetReference()
                        .where(LocalAssetReference_Schema.INSTANCE.isSaveExperienced, "=", false)
                        .where(LocalAssetReference_Schema.INSTANCE.isCompleted, "=", true)
                        .toList()
        if (completedLocalAssetReferences.size <= 0) {
            return@unsafeFindUnreferencedAllAssets listOf<Long>()
        }

        val unreferencedLocalAssetIdSet = mutableSetOf<Long>()
        completedLocalAssetReferences.forEach {
            val asset = findAssetById(it.localAssetId)
            // Assets that already have a remoteId are never returned.
            if (asset?.remoteId != null) {
                return@forEach
            }

            if (orma.selectFromLocalAssetReference()
                    .localAssetIdEq(it.localAssetId)
                    .where(LocalAssetReference_Schema.INSTANCE.isSaveExperienced, "=", true)
                    .where(LocalAssetReference_Schema.INSTANCE.isCompleted, "=", false)
                    .count() > 0
            ) {
                return@forEach
            }

            unreferencedLocalAssetIdSet.add(it.localAssetId)
        }
        return@unsafeFindUnreferencedAllAssets unreferencedLocalAssetIdSet.toList()
    }
}

/**
 * Remove all completed Local Asset Reference except under uploading or saving.
 */
internal fun Connection.unsafeRemoveAllCompletedLocalAssetReference() {
    runInTransaction {
        // Deletes exactly the set of references that unsafeFindUnreferencedAllAssets starts from.
        LoiLog.d("LocalAssetReference is deleted. count=${orma.deleteFromLocalAssetReference()
                .where(LocalAssetReference_Schema.INSTANCE.isSaveExperienced, "=", false)
                .where(LocalAssetReference_Schema.INSTANCE.isCompleted, "=", true)
                .execute()}")
    }
}

internal fun Connection.updateAssetLastAccessTimeById(id: Long) {
    runInTransaction {
        // Looked up by local id, this refresh also clears the cache flag.
        ensureExecuteSingle {
            orma.updateAsset()
                    .idEq(id)
                    .lastAccessedAt(Database.now())
                    .cache(false)
                    .execute()
        }
    }
}

internal fun Connection.updateAssetLastAccessTimeBy(serverId: Long, remoteId: String) {
    runInTransaction {
        // Looked up by remote identity, this refresh sets the cache flag.
        ensureExecuteSingle {
            orma.updateAsset()
                    .serverIdEq(serverId)
                    .remoteIdEq(remoteId)
                    .lastAccessedAt(Database.now())
                    .cache(true)
                    .execute()
        }
    }
}

internal fun Connection.listCacheableAssets(): List<AssetTag> {
    // Runs without a transaction and returns remote assets not yet flagged as cached, which are
    // the candidates for setAssetCached.
    val assets = orma.selectFromAsset()
            .remoteIdIsNotNull()
            .where(Asset_Schema.INSTANCE.cache, "=", false)
            .toList()
    if (assets.size <= 0) {
        return listOf()
    }
    val result = ArrayList<AssetTag>(assets.size)
    assets.forEach { result.add(it.toTag()) }
    return result
}

internal fun Connection.setAssetCached(id: Long) =
        runInTransaction {
            ensureExecuteSingle { orma.updateAsset().idEq(id).cache(true).execute() }
        }

/**
 * Sums byteLength over cached rows; SQLite stores booleans as integers, hence cache = 1, and rows
 * with unknown (-1) or zero size are left out.
 */
internal fun Connection.getAssetCacheBytes(): Long =
        orma.connection.rawQueryForLong("""SELECT SUM(${Asset_Schema.INSTANCE.byteLength.escapedName}) FROM ${Asset_Schema.INSTANCE.escapedTableName} WHERE ${Asset_Schema.INSTANCE.cache.escapedName} = 1 AND ${Asset_Schema.INSTANCE.byteLength.escapedName} > 0""");

/**
 * Returns the least recently accessed cached remote asset last used before threshold, with its
 * access time, or null. Example: cached assets accessed 2 hours and 1 hour before threshold give
 * the 2-hour one. byteLength 0 qualifies here even though it adds nothing to getAssetCacheBytes.
 */
internal fun Connection.peekWasteAssetCache(threshold: Date): Pair<Date, AssetTag>? {
    return orma.selectFromAsset()
            .where(Asset_Schema.INSTANCE.cache, "=", true)
            .remoteIdIsNotNull()
            .where(Asset_Schema.INSTANCE.byteLength, ">=", 0L)
            .lastAccessedAtLt(Timestamp(threshold.time))
            .orderByLastAccessedAtAsc()
            .getOrNull(0)
            ?.let { Pair(it.lastAccessedAt, it.toTag()) }
}

internal fun Connection.clearAssetByteLength(id: Long) =
        runInTransaction {
            // Setting -1 marks the size unknown, which removes the asset from both the cached byte
            // total and the eviction query.
            LoiLog.d("Asset byteLength cleared. id=$id, count=${orma.updateAsset().idEq(id).byteLength(-1L).execute()}")
        }
