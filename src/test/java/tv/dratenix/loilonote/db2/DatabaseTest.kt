package tv.dratenix.loilonote.db2

import android.content.Context
import android.database.DatabaseUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.dratenix.loilonote.db2.core.OrmaDatabase
import tv.dratenix.napis.ServerInformation

/** db2's Connection functions over the Orma stand-in, in the database the application initializes. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = ServerInformation.create(context, "http://127.0.0.1:8080")

    @Test
    fun notesAreStoredListedRenamedAndRemoved() {
        val db = Database.open()
        val first = db.createNote(1, 11, 301, "First")
        val second = db.createNote(1, 11, 301, "Second")
        // User 21's note must not be listed for user 11.
        db.createNote(1, 21, 301, "Another user's")
        // Newest note first.
        assertEquals(listOf("Second", "First"), db.listNotes(1, 11, 301).map { it.title })

        assertEquals("Renamed", db.renameNote(first.localId, "Renamed").title)
        assertEquals("Renamed", db.findNoteById(first.localId)!!.title)

        db.removeNoteById(first.localId)
        assertNull(db.findNoteById(first.localId))
        assertEquals(listOf(second.localId), db.listNotes(1, 11, 301).map { it.localId })
    }

    @Test
    fun serversAreKeptOncePerUrlAndDocumentsUpdatedInPlace() {
        val db = Database.open()
        val identity = db.resolveServerIdentity(server)
        // A second resolve of the same server gives the same row.
        assertEquals(identity.id, db.resolveServerIdentity(server).id)

        val document = db.createOrUpdateDocument(identity.id, 7, ".pdf", 100)
        // The same server and number 7 update the row in place, keeping its localId; the extension
        // changes.
        assertEquals(document.localId, db.createOrUpdateDocument(identity.id, 7, ".png", 200).localId)
        assertEquals(".png", db.findDocumentBy(identity.id, 7)!!.extension)

        db.removeDocumentById(document.localId)
        assertNull(db.findDocumentById(document.localId))
    }

    @Test
    fun theFirstVersionsDatesGetATimeWhenMigrated() {
        // A database of version 1: the same tables, timestamps kept as dates, no migration recorded.
        context.openOrCreateDatabase("${context.packageName}.orma.db", Context.MODE_PRIVATE, null).use { old ->
            OrmaDatabase.SCHEMAS.forEach { old.execSQL(it.createTableStatement) }
            // A date-only value, as version 1 kept it.
            old.execSQL("INSERT INTO `Server` (`uri`, `createdAt`) VALUES (?, ?)", arrayOf(server.frontendUrl, "2019-04-01"))
        }
        // Initializing runs the migration over the version 1 file.
        Database.initialize(context)
        val db = Database.open()

        // The row written before the migration keeps id 1.
        assertEquals(1L, db.resolveServerIdentity(server).id)
        // The date gains a midnight time with a nine-digit fraction.
        assertEquals("2019-04-01 00:00:00.000000000",
                DatabaseUtils.stringForQuery(db.orma.connection.writableDatabase, "SELECT `createdAt` FROM `Server`", null))
    }

    @Test
    fun aFailedTransactionLeavesNothingBehind() {
        val db = Database.open()
        val kept = db.createNote(1, 11, 301, "Kept")
        assertThrows(IllegalStateException::class.java) {
            db.transaction {
                db.renameNote(kept.localId, "Lost")
                db.createNote(1, 11, 301, "Lost too")
                throw IllegalStateException()
            }
        }
        // Both the rename and the new note are rolled back.
        assertEquals(listOf("Kept"), db.listNotes(1, 11, 301).map { it.title })
    }

    @Test
    fun aNoteIsNotHandedOutForUploadAgainWhileItsUploadRuns() {
        val db = Database.open()
        val note = db.createNote(1, 11, 301, "Plants") // a new note asks for an upload at once
        assertEquals(note.localId, db.beginNoteUploading(1, 11, 20000)!!.localId)
        // While the first upload runs, the same user's note is not handed out again.
        assertNull(db.beginNoteUploading(1, 11, 20000))
    }

    @Test
    fun theAssetsOfADeletedNoteAreFoundForCleanUp() {
        val db = Database.open()
        val note = db.createNote(1, 11, 301, "Plants")
        val drawing = db.createAsset(1, ".lnstroke", "drawn", false)
        db.insertLocalAssetReference(drawing.localId, note.localId)

        db.setLocalAssetReferenceDeleting(note.localId)
        // Once its note's references are marked deleting, the drawing has no other reference and
        // is found.
        assertEquals(listOf(drawing.localId), db.findUnreferencedAssets(note.localId))
    }
}
