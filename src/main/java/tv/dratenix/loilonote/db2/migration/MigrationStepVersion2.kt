/*
 * Turns the stored date-only text in the timestamp columns of ten tables into date-and-time text
 * by appending a midnight time part in place. The change method is the entry point. It runs every
 * entry of execArray against the same helper. Each entry builds one UPDATE statement for one
 * table. Table names come from each class's simple name, and column names come from the matching
 * generated schema object.
 */
package tv.dratenix.loilonote.db2.migration

import tv.dratenix.loilonote.db2.core.Asset
import tv.dratenix.loilonote.db2.core.Asset_Schema
import tv.dratenix.loilonote.db2.core.CacheFile
import tv.dratenix.loilonote.db2.core.CacheFile_Schema
import tv.dratenix.loilonote.db2.core.Document
import tv.dratenix.loilonote.db2.core.DocumentAnnotationThumbnail
import tv.dratenix.loilonote.db2.core.DocumentAnnotationThumbnail_Schema
import tv.dratenix.loilonote.db2.core.DocumentThumbnail
import tv.dratenix.loilonote.db2.core.DocumentThumbnail_Schema
import tv.dratenix.loilonote.db2.core.Document_Schema
import tv.dratenix.loilonote.db2.core.LocalAssetReference
import tv.dratenix.loilonote.db2.core.LocalAssetReference_Schema
import tv.dratenix.loilonote.db2.core.LocalAssetThumbnail
import tv.dratenix.loilonote.db2.core.LocalAssetThumbnail_Schema
import tv.dratenix.loilonote.db2.core.Note
import tv.dratenix.loilonote.db2.core.Note_Schema
import tv.dratenix.loilonote.db2.core.RemoteAssetThumbnail
import tv.dratenix.loilonote.db2.core.RemoteAssetThumbnail_Schema
import tv.dratenix.loilonote.db2.core.Server
import tv.dratenix.loilonote.db2.core.Server_Schema

class MigrationStepVersion2 : ManualStepMigrationForDrateNix.Step() {
  // Appended to date-only timestamp columns to give them a time part
  private val time = "' 00:00:00.000000000'"
  /**
   * Holds one lambda per table. None of the UPDATE statements has a WHERE clause, so each one
   * rewrites every row of its table. To cover a new date column, add it to that table's SET list
   * or add a new lambda here.
   */
  private val execArray: Array<(ManualStepMigrationForDrateNix.Helper) -> Unit> = arrayOf(
      {
        val table = Asset::class.java.simpleName
        val createdAt = Asset_Schema.INSTANCE.createdAt.escapedName
        val lastAccessedAt = Asset_Schema.INSTANCE.lastAccessedAt.escapedName
        // The SQL operator || concatenates, so a stored value D becomes D followed by "
        // 00:00:00.000000000". Under standard SQL a NULL operand yields NULL, so NULL timestamps
        // stay NULL.
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time, $lastAccessedAt = $lastAccessedAt || $time")
      },
      {
        val table = CacheFile::class.java.simpleName
        val createdAt = CacheFile_Schema.INSTANCE.createdAt.escapedName
        val lastAccessedAt = CacheFile_Schema.INSTANCE.lastAccessedAt.escapedName
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time, $lastAccessedAt = $lastAccessedAt || $time")
      },
      {
        val table = Document::class.java.simpleName
        val createdAt = Document_Schema.INSTANCE.createdAt.escapedName
        val lastAccessedAt = Document_Schema.INSTANCE.lastAccessedAt.escapedName
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time, $lastAccessedAt = $lastAccessedAt || $time")
      },
      {
        val table = DocumentAnnotationThumbnail::class.java.simpleName
        val createdAt = DocumentAnnotationThumbnail_Schema.INSTANCE.createdAt.escapedName
        val lastAccessedAt = DocumentAnnotationThumbnail_Schema.INSTANCE.lastAccessedAt.escapedName
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time, $lastAccessedAt = $lastAccessedAt || $time")
      },
      {
        val table = DocumentThumbnail::class.java.simpleName
        val createdAt = DocumentThumbnail_Schema.INSTANCE.createdAt.escapedName
        val lastAccessedAt = DocumentThumbnail_Schema.INSTANCE.lastAccessedAt.escapedName
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time, $lastAccessedAt = $lastAccessedAt || $time")
      },
      {
        val table = LocalAssetReference::class.java.simpleName
        val createdAt = LocalAssetReference_Schema.INSTANCE.createdAt.escapedName
        // Only createdAt is rewritten for this table, unlike the createdAt and lastAccessedAt
        // pairs used for most tables.
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time")
      },
      {
        val table = LocalAssetThumbnail::class.java.simpleName
        val createdAt = LocalAssetThumbnail_Schema.INSTANCE.createdAt.escapedName
        val lastAccessedAt = LocalAssetThumbnail_Schema.INSTANCE.lastAccessedAt.escapedName
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time, $lastAccessedAt = $lastAccessedAt || $time")
      },
      {
        val table = Note::class.java.simpleName
        val editAt = Note_Schema.INSTANCE.editAt.escapedName
        val uploadRequestAt = Note_Schema.INSTANCE.uploadRequestAt.escapedName
        val uploadTriggerAt = Note_Schema.INSTANCE.uploadTriggerAt.escapedName
        val uploadingAt = Note_Schema.INSTANCE.uploadingAt.escapedName
        val createdAt = Note_Schema.INSTANCE.createdAt.escapedName
        val lastAccessedAt = Note_Schema.INSTANCE.lastAccessedAt.escapedName
        // All six timestamp columns of this table are rewritten in a single statement, so each row
        // is updated once rather than six times.
        it.execSQL("UPDATE $table SET $editAt = $editAt || $time, $uploadRequestAt = $uploadRequestAt || $time, $uploadTriggerAt = $uploadTriggerAt || $time, $uploadingAt = $uploadingAt || $time, $createdAt = $createdAt || $time, $lastAccessedAt = $lastAccessedAt || $time")
      },
      {
        val table = RemoteAssetThumbnail::class.java.simpleName
        val createdAt = RemoteAssetThumbnail_Schema.INSTANCE.createdAt.escapedName
        val lastAccessedAt = RemoteAssetThumbnail_Schema.INSTANCE.lastAccessedAt.escapedName
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time, $lastAccessedAt = $lastAccessedAt || $time")
      },
      {
        val table = Server::class.java.simpleName
        val createdAt = Server_Schema.INSTANCE.createdAt.escapedName
        // As with LocalAssetReference, only createdAt is rewritten here.
        it.execSQL("UPDATE $table SET $createdAt = $createdAt || $time")
      }
  )

  /**
   * Runs the entries in array order, each with the same helper. Every run appends the suffix
   * again, so a value updated twice would carry two time parts. Applying this step exactly once
   * per database keeps the stored format consistent.
   */
  override fun change(helper: ManualStepMigrationForDrateNix.Helper) {
    execArray.forEach {
      it(helper)
    }
  }
}
