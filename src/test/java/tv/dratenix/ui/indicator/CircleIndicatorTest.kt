package tv.dratenix.ui.indicator

import android.app.Activity
import android.app.Application
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CircleIndicatorTest {
    @Test
    fun drawsOnlyWhileRunning() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val indicator = CircleIndicator(activity, Robolectric.buildAttributeSet().build())
        // An indicator that is not attached draws nothing.
        assertTrue(indicator.willNotDraw())

        // A visible indicator starts once attached and fades in after its delay.
        activity.setContentView(indicator)
        // One second of main-looper time covers the delay and the fade, so alpha has reached 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(indicator.willNotDraw())
        assertEquals(1f, indicator.alpha, 0f)

        indicator.stop()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(indicator.willNotDraw())
        // Stopping hides it as INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, indicator.visibility)
    }
}
