package tv.dratenix.loilonote.host

import android.arch.lifecycle.ViewModelProvider
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assume.assumeFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.dratenix.loilonote.DrateNixNoteActivity
import tv.dratenix.loilonote.DrateNixNoteApplication
import tv.dratenix.loilonote.R
import tv.dratenix.loilonote.model.SignInState
import tv.dratenix.loilonote.preferences.ApplicationPreferences

/**
 * The app's host here (build/start.sh): Robolectric makes the application of the manifest, the
 * server URL of -Dapp.url goes into the app's server setting, and the launcher activity is set up
 * and resumed. It prints the visible texts and controls of the first screen and writes a screenshot
 * of it to -Dapp.png. Without -Dapp.url it does nothing; its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.TABLET)
class AppHost {
    @Test
    fun start() {
        val url = System.getProperty("app.url")
        // Without a URL the test is skipped rather than failed.
        assumeFalse("no -Dapp.url", url.isNullOrEmpty())
        val activity = startApp(url!!)
        println("First screen (the app's server setting: ${app.preferences.serverInformation.frontendUrl}):")
        visibleControls(activity.window.decorView).forEach { println("  $it") }
        val png = File(System.getProperty("app.png") ?: "target/first-screen.png")
        png.absoluteFile.parentFile.mkdirs()
        val decor = activity.window.decorView
        // Native graphics mode makes decor.draw paint real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath} (${decor.width}x${decor.height})")
    }

    companion object {
        /** A classroom tablet, landscape (the app's high tablet width, 768 dp). */
        const val TABLET = "w1024dp-h768dp-land-mdpi"

        val app: DrateNixNoteApplication get() = RuntimeEnvironment.getApplication() as DrateNixNoteApplication

        /** Sets the server URL as the settings screen does, then starts the launcher activity and waits for its first page. */
        fun startApp(url: String): DrateNixNoteActivity {
            // The view models' factory keeps the first application in a static; each test has a new one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            // commit writes at once, so the setting is in place before the activity reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ApplicationPreferences.SERVER_URL, url).commit()
            val activity = Robolectric.buildActivity(DrateNixNoteActivity::class.java).setup().get()
            // Done when the sign-in state is known and a page fills the content area.
            waitFor { app.signInState != SignInState.UNKNOWN && content(activity) != null }
            return activity
        }

        /**
         * Signs in with the sign-in form at the demo school, as a user does. The tap first waits out the app's guard
         * against quick repeated taps (ClickBacklash), which runs on real time and outlives a test.
         */
        fun signIn(activity: DrateNixNoteActivity, userId: String, password: String = "$userId-pass") {
            val form = content(activity)!!.view!!
            form.findViewById<TextView>(R.id.sign_in_school_id_input).text = "demo"
            form.findViewById<TextView>(R.id.sign_in_user_id_input).text = userId
            form.findViewById<TextView>(R.id.sign_in_password_input).text = password
            // 600 ms of real time gets the click past the guard.
            Thread.sleep(600)
            form.findViewById<View>(R.id.sign_in_sign_in_button).performClick()
        }

        /** A finger's tap on the desktop at the card's top left corner, past the app's ClickBacklash; a tapped card opens in the editor. */
        fun tapOnDesktop(desktop: View, card: View) {
            // The point lies 10 px inside the card's top left corner, in the desktop's
            // coordinates. For a card at (250, 180) in the window and a desktop at (0, 60), the
            // tap lands at (260, 130).
            val at = IntArray(2).also { card.getLocationInWindow(it) }
            val origin = IntArray(2).also { desktop.getLocationInWindow(it) }
            Thread.sleep(510)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                desktop.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - origin[0] + 10f, at[1] - origin[1] + 10f, 0))
            }
        }

        fun content(activity: DrateNixNoteActivity) =
                activity.supportFragmentManager.findFragmentById(R.id.activity_drate_nix_note_content)

        /** Runs the main looper until the condition holds; the app's work on its own threads goes on meanwhile. */
        fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
            // The time limit is on real time; the looper's clock is not moved.
            val end = System.currentTimeMillis() + seconds * 1000L
            while (true) {
                // idle runs only what is already due; the sleep lets the app's other threads post
                // more work.
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "Timed out waiting." }
                Thread.sleep(20)
            }
        }

        /** The shown texts and controls under the view, in layout order: "Button: Sign in", "EditText: [Password]". */
        fun visibleControls(view: View): List<String> {
            // AppCompatButton is reported as Button.
            val kind = view.javaClass.simpleName.removePrefix("AppCompat")
            return when {
                // A hidden view is skipped along with everything under it.
                !view.isShown -> emptyList()
                view is ViewGroup -> (0 until view.childCount).flatMap { visibleControls(view.getChildAt(it)) }
                view is TextView && view.text.isEmpty() && view.hint.isNullOrEmpty() -> emptyList()
                // An empty field shows its hint in brackets.
                view is TextView -> listOf("$kind: " + (view.text.takeIf { it.isNotEmpty() } ?: "[${view.hint}]"))
                // A control with no text is named by its content description.
                view.isClickable -> listOf("$kind: " + (view.contentDescription ?: "(no label)"))
                else -> emptyList()
            }
        }
    }
}
