package tv.dratenix.loilonote.preferences

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The licences screen, opened from the settings as a user opens it. */
@RunWith(RobolectricTestRunner::class)
class LicensesFragmentTest {
    @Test
    fun listsEachLicenceWithItsLibraries() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The settings fragment sits in android.R.id.content. After the click it is replaced
        // there, which is why the container is looked up again below.
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        fragment.findPreference("meta/show_licenses").performClick()
        // Runs the fragment transaction that the click posted.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = (settings.supportFragmentManager.findFragmentById(android.R.id.content) as LicensesFragment).preferenceScreen
        // after the heading, one entry per licence file, titled by its name
        val entries = (1 until screen.preferenceCount).map { screen.getPreference(it) }.associate { it.title.toString() to it.summary.toString() }
        assertEquals(setOf("apache", "bsd-2-clause"), entries.keys)
        // contains, since a summary lists every library under its licence.
        assertTrue(entries.getValue("apache").contains("OkHttp 3.14.9"))
        assertTrue(entries.getValue("bsd-2-clause").contains("Conceal 1.1.3"))
    }
}
