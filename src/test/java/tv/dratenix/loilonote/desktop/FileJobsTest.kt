/*
 * Builds small PNG, JPEG, PDF, WAV and MP4 files in a temporary directory and hands them to the
 * app through the PickedFiles provider as a document picker's answer. It then checks the cards
 * they become, the PDF export of a series and playback in the editor. start() signs in and creates
 * a note through the UI, and pick() taps the picture button and answers the picker intent.
 * openInEditor() pauses the choreographer, so waitInSteps moves the editor's animations in 20 ms
 * looper steps, and stop() unpauses it, shuts the server down and deletes the directory.
 */
package tv.dratenix.loilonote.desktop

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import tv.dratenix.loilonote.DrateNixNoteActivity
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.editor.EditorFrameFragment
import tv.dratenix.loilonote.host.AppHost
import tv.dratenix.loilonote.host.AppHost.Companion.app
import tv.dratenix.loilonote.host.AppHost.Companion.content
import tv.dratenix.loilonote.host.AppHost.Companion.waitFor
import tv.dratenix.loilonote.model.clip.AudioClip
import tv.dratenix.loilonote.model.clip.VideoClip
import tv.dratenix.loilonote.path_markup.PathMarkupManualToggleButton
import tv.dratenix.loilonote.ui.FlipTextureView
import tv.dratenix.loilonote.ui.HorizontalProgressDialog
import tv.dratenix.media.SeekSlider
import tv.dratenix.stubs.server.NoteService

/** Files picked on the desktop of a course note become its cards, which play in the editor, and a series of cards is exported as PDF. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the app's image checks decode real pixels
@Config(qualifiers = AppHost.TABLET)
class FileJobsTest {
    /** The picker's side: content://picked/<absolute path> serves that file. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type comes from the extension after the last dot, and any other extension gives
         * null.
         */
        override fun getType(uri: Uri) = mapOf("png" to "image/png", "jpg" to "image/jpeg", "pdf" to "application/pdf",
                "wav" to "audio/wav", "mp4" to "video/mp4")[uri.path!!.substringAfterLast('.')]
        /**
         * The mode is ignored, and files are always opened read-only.
         */
        override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Returns one row of display name and size, whatever projection, selection or order is
         * asked for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(File(uri.path!!).name, File(uri.path!!).length())) }
        /**
         * Writing is not supported: insert returns null, and update and delete report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    private lateinit var server: MockWebServer
    private lateinit var activity: DrateNixNoteActivity
    /**
     * Created for each test instance and removed in stop().
     */
    private val dir = Files.createTempDirectory("picked").toFile()
    /**
     * Read live from the signed-in session's note each time it is used.
     */
    private val cards get() = app.userSession!!.note.toList()

    /**
     * Searches depth-first for a shown TextView whose text matches exactly, and skips hidden
     * subtrees whole.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun tap(view: View) {
        Thread.sleep(500) // the app's ClickBacklash
        var clickable = view
        // Labels are often not clickable themselves, so the click goes to the nearest clickable
        // ancestor.
        while (!clickable.isClickable) clickable = clickable.parent as View
        clickable.performClick()
    }

    /** Signs in and makes a new note of the course from the side menu, as a teacher does. */
    @Before
    fun start() {
        // Native graphics looks up its JNI classes on first use: here, on the main thread, before a worker can.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        // Registers the provider under the authority picked, which pick() uses in its URIs.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        server = NoteService.start(0, File(NoteService.DEFAULT_SEED))
        activity = AppHost.startApp("http://127.0.0.1:${server.port}")
        AppHost.signIn(activity, "teacher")
        waitFor { content(activity) is DesktopFrameFragment }
        // Science is the course in the side menu, and Create a new note then asks for a name in a
        // dialog.
        tap(find(activity.window.decorView, "Science")!!)
        waitFor { find(activity.window.decorView, "Create a new note") != null }
        tap(find(activity.window.decorView, "Create a new note")!!)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.layout_edittext_with_alert_edittext)!!.text = "Plants"
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        // The test body starts only once the new note is open.
        waitFor { app.userSession!!.note.isOpened }
    }

    @After
    fun stop() {
        // Tests that open the editor leave the choreographer paused, so it is resumed here for the
        // next test.
        ShadowChoreographer.setPaused(false)
        server.shutdown()
        dir.deleteRecursively()
    }

    /** The desktop's picture button, and the picker's answer: the file. */
    private fun pick(file: File) {
        // The count is remembered so the wait below sees at least one new card. A PDF adds a card
        // per page, so callers that need an exact count wait for it themselves.
        val count = cards.size
        tap(activity.findViewById(R.id.desktop_frame_picture_button))
        // The picker activity is never run: its intent is checked and answered directly.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked" + file.path)))
        waitFor { cards.size > count }
    }

    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    /**
     * Writes a blank ARGB bitmap of the given size in the given format at quality 90.
     */
    private fun image(name: String, format: Bitmap.CompressFormat, width: Int, height: Int) = File(dir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
    }

    /**
     * Joins strings, little-endian ints and shorts, and byte arrays into a 64 KiB buffer, then
     * returns only the bytes written. Any other part must be a ByteArray.
     */
    private fun bytes(vararg parts: Any) = ByteBuffer.allocate(1 shl 16).order(ByteOrder.LITTLE_ENDIAN).apply {
        for (p in parts) when (p) { is String -> put(p.toByteArray()); is Int -> putInt(p); is Short -> putShort(p); else -> put(p as ByteArray) }
    }.let { it.array().copyOf(it.position()) }

    /** An MP4 box: size, type, then its parts (big-endian). */
    private fun box(type: String, vararg parts: Any): ByteArray {
        // Ints become four big-endian bytes, since that is ByteBuffer's default order, and strings
        // become their bytes. The size counts the 8-byte header, so ftyp is 8 + 4 + 4 + 4 = 20
        // bytes.
        val body = parts.map { if (it is Int) ByteBuffer.allocate(4).putInt(it).array() else it as? ByteArray ?: (it as String).toByteArray() }
        return ByteBuffer.allocate(8 + body.sumOf { it.size }).putInt(8 + body.sumOf { it.size }).put(type.toByteArray())
                .apply { body.forEach { put(it) } }.array()
    }

    /** 1.5 s of 8 kHz 16-bit mono sound. */
    private fun bird() = file("bird.wav", bytes("RIFF", 36 + 24000, "WAVEfmt ", 16, 1.toShort(), 1.toShort(), 8000, 16000, 2.toShort(),
            16.toShort(), "data", 24000, ByteArray(24000)))

    /** 2.5 s of 320x240 video: five frames of 100 bytes, half a second apart, the first and third key frames. */
    private fun pond(): File {
        val ftyp = box("ftyp", "isom", 0, "isom")
        // ftyp's 20 bytes plus mdat's 8-byte header give 28, and the 500 bytes are five 100-byte
        // frames.
        val mdat = box("mdat", ByteArray(500) { it.toByte() }) // the frames' bytes start at 28, after ftyp and mdat's header
        // A timescale of 1000 and a duration of 2500 make 2.5 s.
        val mvhd = box("mvhd", 0, 0, 0, 1000, 2500, ByteArray(80))
        // Width and height are 16.16 fixed point, hence the shifts by 16.
        val tkhd = box("tkhd", 0, 0, 0, 1, 0, 2500, ByteArray(52), 320 shl 16, 240 shl 16)
        val avc1 = box("avc1", ByteArray(6), byteArrayOf(0, 1), ByteArray(16), (320 shl 16) or 240, 0x480000, 0x480000, 0, byteArrayOf(0, 1),
                ByteArray(32), byteArrayOf(0, 0x18, -1, -1))
        // stts gives 5 samples of 500 ticks each, so frames start at 0, 500, 1000, 1500 and 2000
        // ms. stsc puts all 5 in one chunk, stsz makes each 100 bytes, stco places the chunk at
        // 28, and stss lists samples 1 and 3 as key frames.
        val stbl = box("stbl", box("stsd", 0, 1, avc1), box("stts", 0, 1, 5, 500), box("stsc", 0, 1, 1, 5, 1),
                box("stsz", 0, 0, 5, 100, 100, 100, 100, 100), box("stco", 0, 1, 28), box("stss", 0, 2, 1, 3))
        // mdhd repeats timescale 1000 and duration 2500, and hdlr marks the track as video.
        val mdia = box("mdia", box("mdhd", 0, 0, 0, 1000, 2500, 0x55c40000), box("hdlr", 0, 0, "vide", ByteArray(13)), box("minf", stbl))
        // ftyp and mdat come before moov, which keeps the offset 28 true.
        return file("pond.mp4", ftyp + mdat + box("moov", mvhd, box("trak", tkhd, mdia)))
    }

    /**
     * The first page takes the 612x792 MediaBox of its Pages parent, while the second sets its own
     * 842x595.
     */
    private fun twoPagePdf() = file("pages.pdf", ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
            "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n" +
            "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n" +
            "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >> endobj\n" +
            "trailer << /Root 1 0 R >>\n%%EOF\n").toByteArray())

    /**
     * Collects views of the type depth-first, and returns a matching view without searching inside
     * it.
     */
    private fun <T : View> views(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** Runs the main looper in steps (the editor's animations never let it idle) until the condition holds. */
    private fun waitInSteps(condition: () -> Boolean) {
        // Allows 30 s of wall time, checked after each 20 ms step of the looper's clock.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(System.currentTimeMillis() < end) { "Timed out waiting." }
        }
    }

    /** Taps the card on the desktop, which opens it in the editor (whose animations then run in steps). */
    private fun openInEditor(id: String) {
        // Paused so that frames advance only as waitInSteps moves the clock.
        ShadowChoreographer.setPaused(true)
        val desktop = views(activity.window.decorView, DesktopView::class.java).single()
        val card = views(desktop, ClipView::class.java).first { it.clip?.id == id }
        waitInSteps { card.width > 0 } // laid out
        AppHost.tapOnDesktop(desktop, card)
        waitInSteps { content(activity) is EditorFrameFragment }
    }

    @Test
    fun pickedPicturesPdfAudioAndVideoBecomeCards() {
        // Each pick waits for its own cards, so the cards appear in this order.
        pick(image("leaf.png", Bitmap.CompressFormat.PNG, 40, 30))
        pick(image("stem.jpg", Bitmap.CompressFormat.JPEG, 64, 48))
        pick(twoPagePdf())
        pick(bird())
        pick(pond())

        // Each card is written as its type plus its content size, or its duration in microseconds
        // for audio, and video has both. The PDF gives one card per page, each with that page's
        // size.
        assertEquals(listOf("PICTURE 40x30", "PICTURE 64x48", "PDF 612x792", "PDF 842x595", "AUDIO 1500000", "VIDEO 320x240 2500000"),
                cards.map { it.type.toString() + when (it) {
                    is AudioClip -> " ${it.durationUs}"
                    is VideoClip -> " ${it.contentWidth.toInt()}x${it.contentHeight.toInt()} ${it.durationUs}"
                    else -> " ${it.contentWidth.toInt()}x${it.contentHeight.toInt()}"
                } })
    }

    @Test
    fun aProgressDialogShowsTheProgressSetBeforeIt() {
        // Max and progress are set before show(), and the bar must still show 500 afterwards.
        val dialog = HorizontalProgressDialog(activity).apply { progressMax = 1000; progress = 500; show() }
        assertEquals(500, dialog.findViewById<ProgressBar>(R.id.progress_horizontal_progress_bar)!!.progress)
    }

    @Test
    fun cardsOfAnImportedPdfAreExportedAsAPdfOfTheirPages() {
        pick(twoPagePdf())
        // pick() may return after the first page's card, so both cards are waited for here.
        waitFor { cards.size == 2 }
        // The first card, tapped on the desktop, opens in the editor: More, Export, PDF.
        openInEditor(cards[0].id)
        // Waits in steps because the editor's animations keep the looper busy.
        waitInSteps { find(activity.window.decorView, "More") != null }
        tap(find(activity.window.decorView, "More")!!)
        // More opens a popup whose Export button opens a second popup holding the PDF button, and
        // each is read from the latest popup window.
        tap(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.more_popup_export_button))
        tap(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.export_to_pdf_button))
        var share: Intent? = null
        // The share intent is started for a result, and waiting in steps lets the export run.
        waitInSteps { share = shadowOf(activity).nextStartedActivityForResult?.intent; share != null }

        val pdf = share!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("application/pdf", share!!.type)
        // The exported file has to open as a PDF with two pages.
        val pages = PdfRenderer(app.contentResolver.openFileDescriptor(pdf, "r")!!)
        assertEquals(2, pages.pageCount)
    }

    @Test
    fun audioAndVideoCardsPlayToTheirEndsInTheEditor() {
        pick(bird())
        pick(pond())
        // Each card's duration, and where its player ends: the sound's end, the video's last frame (at 2 s).
        for ((card, times) in cards.map { it.id }.zip(listOf(1_500_000L to 1_500_000L, 2_500_000L to 2_000_000L))) {
            val (durationUs, endUs) = times
            openInEditor(card)
            // The editor's single FlipTextureView exposes the player for the opened card.
            val player = views(activity.window.decorView, FlipTextureView::class.java).single().playController
            val slider = activity.findViewById<SeekSlider>(R.id.editor_frame_seek_slider)
            val play = activity.findViewById<PathMarkupManualToggleButton>(R.id.editor_frame_play_pause_button)
            // Waits for the player to hold this card and the slider to know its duration before
            // pressing play.
            waitInSteps { player.isAvailable && player.id == card && slider.durationUs == durationUs }

            tap(play)
            // Completion must also uncheck play and leave the slider at the end time. For the
            // video that is 2 000 000 µs, the start of its fifth frame (4 × 500 ms).
            waitInSteps { player.isCompleted && !play.isChecked && slider.currentTimeUs == endUs }

            ShadowChoreographer.setPaused(false) // so that the editor leaves its container
            tap(activity.findViewById(R.id.editor_tool_back_button))
            // The next card can only be tapped once the desktop is back in front.
            waitInSteps { content(activity) is DesktopFrameFragment }
        }
    }
}
