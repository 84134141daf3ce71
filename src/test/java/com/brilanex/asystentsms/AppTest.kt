package com.brilanex.asystentsms

import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MockWebServer stands as the HTTP proxy in the SMS panel's place: it answers each method
 * (a list page by "list@offset") and keeps the forms posted to it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context = RuntimeEnvironment.getApplication()
    /**
     * GET answers are keyed by the full request line. POST answers are keyed by "method@offset",
     * falling back to "method".
     */
    val answers = HashMap<String, String>()
    val posts: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())
    val server = MockWebServer()

    @Before
    fun startPanel() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // An unknown GET gets an empty body.
                if (request.method == "GET") return MockResponse().setBody(answers[request.requestLine] ?: "")
                // Parses a multipart form: the name header, any further header lines, a blank
                // line, then the value up to CR. A value spanning lines is cut at its first line.
                val form = Regex("name=\"(\\w+)\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n")
                    .findAll(request.body.readUtf8()).associate { it.groupValues[1] to it.groupValues[2] }
                posts.add(form)
                // With no answer set, a POST gets the literal body "null".
                return MockResponse().setBody(answers["${form["method"]}@${form["offset"]}"] ?: answers[form["method"]] ?: "null")
            }
        }
        server.start()
        // Points the JVM-wide proxy settings at the server.
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    @After
    fun stopPanel() {
        server.shutdown()
        // Clears WorkManager's static instances so the next test builds one for its own
        // application.
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Defaults to a licence valid for 30 more days: 86 400 000 ms × 30.
     */
    fun signIn(validUntil: Long = System.currentTimeMillis() + 86_400_000L * 30) =
        app.getSharedPreferences("preferences", 0).edit().putString("username", "jan@example.com")
            .putString("password", "tajne1").putLong("validUntil", validUntil).commit()

    fun settings(vararg values: Pair<String, Any>) = PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
        // Booleans are stored as booleans and everything else as strings, so "sync_interval" to
        // "1" is read as a string.
        for ((key, value) in values) if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
    }.commit()

    fun works(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    fun posted(method: String) = synchronized(posts) { posts.filter { it["method"] == method } }

    /** Runs the main looper, which the app's background tasks post back to, until [done]. */
    fun waitFor(done: () -> Boolean) {
        // Up to 1000 rounds of 10 ms looper time plus 10 ms sleep, about 10 s of wall time. done()
        // is checked once more before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }
}
