package tv.dratenix.utils

import android.graphics.Bitmap
import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.atomic.AtomicInteger

// The app's own Application class is not in the build yet; these tests need none of it.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UtilsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun backupFileRestoresTheOriginalUnlessCommitted() {
        val file = folder.newFile("note.json").apply { writeText("old") }

        // Closing without delete puts the backup back, so an interrupted write leaves the old
        // text.
        BackupFile(file, ".bak").use { file.writeText("half written") }
        assertEquals("old", file.readText())

        BackupFile(file, ".bak").use {
            file.writeText("new")
            // delete drops the backup, so closing keeps the new contents.
            it.delete()
        }
        assertEquals("new", file.readText())
        // The backup is the file's path with the suffix appended.
        assertFalse(File(file.path + ".bak").exists())

        // A save that died after the move leaves only the backup, which recover puts back.
        BackupFile(file, ".bak")
        // The constructor alone moves the file to its backup, and nothing closes it here.
        assertFalse(file.exists())
        BackupFile.recover(file, ".bak")
        assertEquals("new", file.readText())
    }

    @Test
    fun tempFileDeletesOnCloseUnlessDetached() {
        val deleted = folder.newFile("a.tmp")
        TempFile(deleted).use { }
        assertFalse(deleted.exists())

        val kept = folder.newFile("b.tmp")
        TempFile(kept).use { it.detach() }
        assertTrue(kept.exists())
    }

    @Test
    fun zipEntriesAreFoundIgnoringCaseAndAMissingOneFails() {
        val archive = folder.newFile("doc.zip")
        // The entry is stored as Body.json, and the lookup below asks for body.JSON.
        Zip.zip(archive).use { it.addString("hello", "Body.json") }

        assertEquals("hello", Zip.unzipEntry(archive, "body.JSON").use { it.reader().readText() })
        try {
            Zip.unzipEntry(archive, "missing.json")
            throw AssertionError("A missing entry must fail.")
        } catch (expected: FileNotFoundException) {
        }
    }

    @Test
    fun progressIsScaledIntoItsChunkAndClamped() {
        // Progress is in thousandths: 1 of 3 truncates to 333, 150 of 100 is clamped to 1000, and
        // a total of 0 gives 0.
        assertEquals(333, SimpleProgress(1L, 3L).current)
        assertEquals(1000, SimpleProgress(150L, 100L).current)
        assertEquals(0, SimpleProgress(5L, 0L).current)

        val composer = ProgressComposer(100)
        // Out of 100, this chunk runs from 0 to 20.
        composer.next(0, 20)
        assertEquals(0, composer.compose(SimpleProgress(0, 1))!!.current)
        // The next chunk runs from 20 to 60, so half of it is 20 + 20 = 40 of 100, or 400.
        composer.next(60)
        assertEquals(400, composer.compose(SimpleProgress(1, 2))!!.current)
        // A chunk already complete when first seen is dropped; the scale then counts from the next
        // chunk's start, so half of chunk 1..2 of 4 is a sixth of the remaining 3.
        val late = ProgressComposer(4)
        late.next(1)
        assertNull(late.compose(SimpleProgress.FINISH))
        late.next(2)
        assertEquals(167, late.compose(SimpleProgress(1, 2))!!.current)
    }

    @Test
    fun directoriesMadeAtOnceByTwoThreadsAreBothMade() {
        // The note's upload and the screen sharing's upload both make the temp directory on first use.
        repeat(200) { round ->
            val dir = File(folder.root, "$round/temp/data")
            // The barrier releases both threads together, so their ensureDirs calls overlap, and
            // 200 rounds give the race many chances.
            val start = CyclicBarrier(2)
            val failures = AtomicInteger()
            val threads = List(2) { Thread { start.await(); try { FileUtils.ensureDirs(dir) } catch (e: IOException) { failures.incrementAndGet() } } }
            threads.forEach { it.start() }
            threads.forEach { it.join() }
            assertEquals(0, failures.get())
        }
    }

    @Test
    fun filePathsSplitAtTheLastDot() {
        // The extension keeps its dot, and a dot in a directory name never counts.
        assertEquals(".png", FilePathUtils.getExtension("/a.b/c.d.png"))
        assertEquals("", FilePathUtils.getExtension("/a.b/readme"))
        // The name keeps its leading separator.
        assertEquals("/c.d", FilePathUtils.getFileNameWithoutExtension("/a.b/c.d.png"))
        // The new extension is given with its dot.
        assertEquals("/a.b/c.d.jpg", FilePathUtils.changeExtension("/a.b/c.d.png", ".jpg"))
    }

    @Test
    fun picturesAreDecodedAndFittedInTheirShownOrientation() {
        // Halving gives 2000x1500, which still covers 1920x1080; a factor of 4 would give
        // 1000x750, which doesn't.
        assertEquals(2, BitmapUtil.calculateInSampleSize(4000, 3000, 1920, 1080))

        // A landscape bitmap shown rotated a quarter turn is fitted as the portrait it shows.
        val fitted = BitmapUtil.correctOrientationAndScaleFit(
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), ExifInterface.ORIENTATION_ROTATE_90, 128, 96)
        // The 128x96 bound turns with the picture: the shown 300x400 times 0.32 is 96x128.
        assertEquals(listOf(96, 128), listOf(fitted.width, fitted.height))
    }

    @Test
    fun backoffDoublesFromOneSecond() {
        // The interval is 2 to the power of the attempt in seconds, so attempt 3 waits 8.
        assertEquals(listOf(1L, 2L, 4L, 8L), (0..3).map { ExponentialBackoff.getIntervalSeconds(it) })
    }
}
