package tv.dratenix.napis

import android.app.Application
import android.content.Context

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the app's own application class is not in the build yet
class ServerInformationTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * If create succeeds there is no exception, and the !! throws so the test fails instead of
     * comparing a null message.
     */
    private fun refusal(url: String?): String? =
        runCatching { ServerInformation.create(context, url) }.exceptionOrNull()!!.message

    @Test
    fun urlRules() {
        assertEquals(context.getString(R.string.empty_url), refusal(null))
        assertEquals(context.getString(R.string.invalid_url), refusal("not a url"))
        // okhttp's HttpUrl parses only http and https, so another scheme is already refused as not a URL
        // and the invalid_protocol check after it is never reached.
        assertEquals(context.getString(R.string.invalid_url), refusal("ftp://notes.example/"))

        val secure = ServerInformation.create(context, "https://notes.example/")
        // The trailing slash of the given URL is dropped from the frontend URL.
        assertEquals("https://notes.example", secure.frontendUrl)
        assertEquals("wss://notes.example/notification", secure.notificationUrl)
        // The health check stays on plain http even for an https frontend.
        assertEquals("http://notes.example/health_check", secure.healthCheckUrl)
        // Notifications follow the frontend's scheme, ws for http and wss for https, and keep its
        // port.
        assertEquals("ws://notes.example:8080/notification", ServerInformation.create(context, "http://notes.example:8080").notificationUrl)
    }
}
