/*
 * Runs DownloadService against a local mock HTTP server under Robolectric, then checks the saved
 * file's text and that the media scanner was given its path.
 */
package app.download

import android.content.Intent
import android.net.Uri
import java.io.File
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    val server = MockWebServer()

    fun start(vararg answers: MockResponse): String {
        answers.forEach(server::enqueue)
        val file = File.createTempFile("download", null)
        val intent = Intent(null, Uri.parse("${server.url("/")}")).putExtra("target", file.path)
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()
        // Pumps the main looper until the service stops itself, so the download has finished
        // before the file is read.
        while (!Shadows.shadowOf(service).isStoppedBySelf) ShadowLooper.idleMainLooper()
        assertTrue(file.path in ShadowMediaScannerConnection.getSavedPaths())
        return file.readText()
    }

    @Test fun threeRangesThenFallback() {
        val abc = MockResponse().setResponseCode(206).setBody("abc")
        // A length answer of 9 comes before three 206 bodies of 3 bytes each, and the file must
        // hold all three joined.
        assertEquals("abcabcabc", start(MockResponse().setHeader("Content-Length", 9), abc, abc, abc))
        // Here the second answer is a plain 200 carrying the whole 2-byte body.
        assertEquals("ab", start(MockResponse().setHeader("Content-Length", 2), MockResponse().setBody("ab")))
    }
}
