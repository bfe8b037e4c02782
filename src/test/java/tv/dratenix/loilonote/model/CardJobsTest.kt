/*
 * Runs card jobs on the application object without an activity. Each test signs in to a
 * NoteService server, suspends the session's workers, then creates and opens a note and works on
 * it through promises. outcomeOf submits a promise and polls until its finish callback has run,
 * idling the main looper in between, and valueOf rethrows a failure. saveAndReopen saves, closes
 * and reopens the same note, so every assertion after it reads what was stored. The tests cover
 * text, drawings, grouped and folded series, unusual texts, a batch that repeats a card, and
 * exports whose snapshot file is gone.
 */
package tv.dratenix.loilonote.model

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.preference.PreferenceManager
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.model.clip.BaseClip
import tv.dratenix.loilonote.model.clip.MapContent
import tv.dratenix.loilonote.model.clip.TextClip
import tv.dratenix.loilonote.preferences.ApplicationPreferences
import tv.dratenix.loilonote.session.createDrawnClip
import tv.dratenix.promise.Promise
import tv.dratenix.promise.Result
import tv.dratenix.rendering.ink.ImmutableInkObjectDataSet
import tv.dratenix.rendering.ink.InkStrokeData
import tv.dratenix.rendering.ink.InkTool
import tv.dratenix.series.NodeUtils
import tv.dratenix.stubs.server.NoteService
import tv.dratenix.rendering.layers.HorizontalAlignment

/** The card jobs as the desktop and editor screens run them, on a note of the signed-in session. */
@RunWith(RobolectricTestRunner::class)
class CardJobsTest {
    private val app = RuntimeEnvironment.getApplication() as DrateNixNoteApplication
    private lateinit var server: MockWebServer
    private val session get() = app.userSession!!
    private val course = Course(301, 101, "Class 1-A", 201, "Science")
    private lateinit var tag: NoteTag

    /**
     * The finish callback counts the latch down, and each poll waits 5 ms on the latch before
     * idling the main looper.
     */
    private fun <T> outcomeOf(promise: Promise<T>): Result<T> {
        var outcome: Result<T>? = null
        val done = CountDownLatch(1)
        promise.finish { outcome = it.asResult(); done.countDown() }.submit()
        awaitThat { done.await(5, TimeUnit.MILLISECONDS) }
        return outcome!!
    }

    /**
     * Throws the promise's exception if it failed, otherwise returns its value.
     */
    private fun <T> valueOf(promise: Promise<T>): T = outcomeOf(promise).let { it.exception?.let { e -> throw e }; it.value }

    private fun awaitThat(condition: () -> Boolean) {
        // The main looper is idled between checks so that work posted to it can run, and the 20 s
        // limit turns a hang into a failure.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "Timed out." }
            Thread.sleep(5)
        }
    }

    /** Saves the open note as the editor does, closes it and opens it again. */
    private fun saveAndReopen() {
        // Waits for the save to finish before closing, so the reopen reads the saved note.
        valueOf(session.note.promiseSaveImmediate())
        session.closeNote()
        // Reopened by the tag's local id in the same course.
        valueOf(session.promiseOpenNote(tag.localId, course) {})
    }

    /**
     * Gives a text card of the session with the given text, not yet added to the note.
     */
    private fun textCard(text: String) = session.createTextClip(Color.BLACK, Color.WHITE).apply { gadgets.text.setText(text) }

    @Before
    fun signInAndOpenANote() {
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        // Points the app at this test's server before the sign-in below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ApplicationPreferences.SERVER_URL, server.url("/").toString()).commit()
        valueOf(app.promiseSignIn(Credential("demo", "teacher", "teacher-pass")))
        session.suspendWorkers() // the note stays local
        tag = valueOf(session.promiseCreateNote(course.id, "Plants"))
        valueOf(session.promiseOpenNote(tag.localId, course) {})
    }

    @After
    fun stop() {
        // Uses outcomeOf instead of valueOf, so a failed sign-out does not throw here.
        outcomeOf(app.promiseFullySignOut())
        server.shutdown()
    }

    @Test
    fun textCardIsEditedAndReadBack() {
        // The card is saved and reopened once before editing, so the edits are made on a card read
        // back from storage.
        session.note.add(textCard("Roots"))
        saveAndReopen()
        // Edited as the text dialog and the text tool set it.
        val text = (session.note[0] as TextClip).gadgets.text
        text.setText("Roots take up water")
        text.foreColor = Color.RED
        text.fontSize = 60f
        text.hAlignment = HorizontalAlignment.CENTER
        // Reopened again so that the edits themselves are read back.
        saveAndReopen()

        val read = (session.note[0] as TextClip).gadgets.text
        assertEquals("Roots take up water", read.text)
        assertEquals(Color.RED, read.foreColor)
        // The font size is compared with zero tolerance.
        assertEquals(60f, read.fontSize, 0f)
        assertEquals(HorizontalAlignment.CENTER, read.hAlignment)
    }

    @Test
    fun drawingIsStoredOnACardAndFoundAfterReload() {
        val clip = app.userSessionCore!!.createDrawnClip()
        session.note.add(clip)
        val points = byteArrayOf(0, 0, 32, 65, 0, 0, 32, 65, 0, 0, -96, 65, 0, 0, -96, 65)
        val stroke = InkStrokeData("s1", InkTool.PEN, Color.BLUE, 4f, points)
        // As the editor's drawn layer stores it when the drawing is left.
        (clip as BaseClip<*>).storeDrawn(app, ImmutableInkObjectDataSet(1, 800f, 600f, listOf(stroke)))
        // Storing finishes asynchronously, and the drawn gadget is set only when it is done.
        awaitThat { clip.gadgets.drawn != null }
        val stored = clip.gadgets.drawn!!
        saveAndReopen()

        val drawn = session.note[0].gadgets.drawn!!
        // After the reload the card still points at the same asset, by local id.
        assertEquals(stored.asset!!.localId, drawn.asset!!.localId)
        // The asset's data file is found by server id, local id and extension, then unzipped to
        // check that the stroke's color and point bytes come back exactly.
        val file = LocalFileManager.getAssetDataFile(app, session.signedInUser.token.server.id, drawn.asset!!.localId, drawn.asset!!.extension!!)
        val read = DrawSerializer.unzip(file).contents.single() as InkStrokeData
        assertEquals(Color.BLUE, read.color)
        assertArrayEquals(points, read.bytes)
    }

    @Test
    fun connectedCardsStayGroupedAndFoldedAfterReload() {
        val cards = listOf(textCard("Roots"), textCard("Stems"), textCard("Leaves"))
        cards.forEach { session.note.add(it) }
        // Both links keep the three cards in one group, which is then folded from its top.
        NodeUtils.connect(cards[0], false, cards[1], NodeUtils.As.SAME_GROUP)
        NodeUtils.connect(cards[1], false, cards[2], NodeUtils.As.SAME_GROUP)
        NodeUtils.foldGroup(cards[0])
        saveAndReopen()

        val read = session.note.associateBy { (it as TextClip).gadgets.text.text }
        val top = read.getValue("Roots")
        // Roots' next outlet is Stems, and the group ends at Leaves.
        assertSame(read.getValue("Stems"), NodeUtils.getNextOutlet(top))
        assertSame(read.getValue("Leaves"), NodeUtils.getEndOfGroup(top))
        assertTrue(top.isFolded)
        // The last card of the folded group is hidden.
        assertFalse(NodeUtils.isVisible(read.getValue("Leaves")))
    }

    @Test
    fun textsWithLineBreaksQuotesAndOtherScriptsAreReadBackAsWritten() {
        // The texts are an empty one, a line break, quotes with a backslash and a tab, and a
        // non-Latin script with an emoji.
        val texts = listOf("", "Line one\nLine two", "\"Quoted\" \\ back\tslash", "植物の根 🌱")
        texts.forEach { session.note.add(textCard(it)) }
        saveAndReopen()
        // The order and content must match exactly, the empty text included.
        assertEquals(texts, session.note.map { (it as TextClip).gadgets.text.text })
    }

    @Test
    fun groupBoundariesAndFoldsOfASeriesSurviveReloadAndCopy() {
        val cards = listOf("Roots", "Stems", "Leaves", "Flowers").map { textCard(it) }
        cards.forEach { session.note.add(it) }
        NodeUtils.connect(cards[0], false, cards[1], NodeUtils.As.SAME_GROUP)
        // The middle link starts a new group, which splits the series into Roots-Stems and
        // Leaves-Flowers, and the second group is then folded.
        NodeUtils.connect(cards[1], false, cards[2], NodeUtils.As.DIFFERENT_GROUP)
        NodeUtils.connect(cards[2], false, cards[3], NodeUtils.As.SAME_GROUP)
        NodeUtils.foldGroup(cards[2])
        // The desktop's copy of the series is kept beside it.
        cards[0].reIdUntilEnd().forEach { session.note.add(it) }
        saveAndReopen()

        val tops = session.note.filter { NodeUtils.isTop(it) }
        // The original series and its copy each have exactly one top.
        assertEquals(2, tops.size)
        for (top in tops) {
            val series = top.enumerateUntilEnd().toList()
            assertEquals(listOf("Roots", "Stems", "Leaves", "Flowers"), series.map { (it as TextClip).gadgets.text.text })
            assertSame(series[1], NodeUtils.getEndOfGroup(top))
            assertTrue(NodeUtils.isTopOfGroup(series[2]))
            assertEquals(listOf(false, false, true, true), series.map { it.isFolded })
            // The folded group keeps its top shown and hides the rest, so Flowers is the only
            // hidden card.
            assertEquals(listOf(true, true, true, false), series.map { NodeUtils.isVisible(it) })
        }
    }

    @Test
    fun aBatchThatRepeatsACardKeepsTheCardInTheNote() {
        val roots = textCard("Roots")
        session.note.add(roots)
        // A copy of roots is added again in a batch, together with a new card.
        session.note.addAll(listOf(roots.copy(), textCard("Stems")))
        // A count of 2 means the repeated card did not add a third, and the note still holds the
        // original instance under roots' id.
        assertEquals(2, session.note.count)
        assertSame(roots, session.note[roots.id])
    }

    @Test
    fun aWebCardWhoseSnapshotIsGoneFailsToExport() {
        val web = session.createWebClip()
        web.content = session.createWebContent(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "https://example.org/", "Plants")
        val asset = web.content.asset!!
        // Deleting the asset's data file leaves the card pointing at a missing snapshot.
        LocalFileManager.getAssetDataFile(app, session.signedInUser.token.server.id, asset.localId, asset.extension!!).delete()
        // The export promise has to fail with FileNotFoundException.
        assertTrue(outcomeOf(web.promiseGetExportLayer(app)).exception is FileNotFoundException)
    }

    @Test
    fun aMapCardWhoseSnapshotIsGoneFailsToExport() {
        val map = session.createMapClip()
        val asset = session.createWebContent(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "https://example.org/", "Map").asset!!
        // The map content is rebuilt around a web snapshot asset, keeping the card's size.
        map.content = MapContent(map.content.size, MapType.NORMAL, null, null, asset)
        LocalFileManager.getAssetDataFile(app, session.signedInUser.token.server.id, asset.localId, asset.extension!!).delete()
        assertTrue(outcomeOf(map.promiseGetExportLayer(app)).exception is FileNotFoundException)
    }
}
