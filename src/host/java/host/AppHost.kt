// The start: Robolectric stands in for the device. It starts the stand-in SMS panel
// (stubs/PanelStub.kt), launches the activity that the manifest names as the launcher, lets it
// settle, prints the texts on screen and saves a screenshot under target/. Each step of
// -Dsteps (e.g. "login=me@example.com;pass=secret;click=sign_in") types into or taps the view
// with that id, as a user would; an activity the app starts is followed.
package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.PanelStub

/**
 * NATIVE graphics mode makes root.draw paint real pixels, so the saved screenshots are not blank.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private var screens = 0

    @Test
    fun start() {
        // The run needs panel.messages, panel.version, panel.apk and http.proxyPort. A missing one
        // fails here before anything launches. The panel listens on the proxy port.
        val panel = PanelStub(File(System.getProperty("panel.messages")), System.getProperty("panel.version"),
            File(System.getProperty("panel.apk"))).start(System.getProperty("http.proxyPort").toInt())
        try {
            // The !! fails the run if the manifest names no launcher activity.
            var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            show(activity)
            // An unset or empty -Dsteps gives no steps. Items without '=' are skipped, so
            // "a=b;;c=d" runs two steps.
            for (step in System.getProperty("steps", "").split(';').filter { it.contains('=') }) {
                // limit = 2 keeps any further '=' in the typed value, e.g. "pass=a=b" types "a=b".
                val (action, value) = step.split('=', limit = 2)
                // getIdentifier returns 0 for an unknown name, so no view is found and the step
                // throws.
                val id = { name: String -> app.resources.getIdentifier(name, "id", app.packageName) }
                println("> $step")
                // For "click" the value names the view. Otherwise the action names the field and
                // the value is typed into it.
                if (action == "click") activity.findViewById<View>(id(value)).performClick()
                else activity.findViewById<EditText>(id(action)).setText(value)
                settle()
                // Reading nextStartedActivity consumes it. Intents for other packages are dropped
                // and the current activity stays on screen.
                shadowOf(app).nextStartedActivity?.let { if (it.component?.packageName == app.packageName) activity = launch(it) }
                show(activity)
            }
        } finally {
            // Stopping in finally frees the panel's port even when a step throws.
            panel.stop()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start, post-create, resume and visible before the looper is
        // drained.
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }

    /**
     * 100 rounds of idle plus 20 ms sleep give background threads about 2 s of wall time to post
     * results back.
     */
    private fun settle() = repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView)
        // This is the latest toast of the whole run, so one toast is printed again on every later
        // screen.
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val root = activity.window.decorView
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Files are numbered screen-0, screen-1, … in show order. The target directory must
        // already exist.
        val file = File("target/screen-${screens++}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View) {
        // A view that is not VISIBLE hides its whole subtree from the listing.
        if (view.visibility != View.VISIBLE) return
        // EditText and Button are TextViews too. An empty field with a hint prints the hint in
        // brackets.
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) {
            // as drawn: a password shows its dots
            val shown = view.transformationMethod?.getTransformation(view.text, view) ?: view.text
            println(if (view.text.isEmpty()) "[${view.hint}]" else shown.toString())
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
