/*
 * Robolectric tests for how pages hand files to the app. A base64 blob goes through the
 * AndroidBlobDownloader bridge into MediaStore Downloads. A blob URL makes the page fetch the data
 * and call that bridge, while http(s) URLs are queued in DownloadManager. A second class checks
 * that flow form pages are fetched by the app itself and come back with the blob hook script
 * spliced in. Bridge saves run off the main thread and end in a toast, so the tests wait on that
 * toast rather than on the looper alone.
 */
package com.brideria.ewklf

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.nio.charset.Charset

/**
 * RecordingShadowWebView keeps every evaluated script, which the blob URL and http tests need in
 * order to check what was or wasn't injected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class DownloadsTest {
    /**
     * Fetches the object the activity registered under the page-visible name
     * AndroidBlobDownloader; the cast fails if another type is registered there.
     */
    private fun blobBridge(activity: MainActivity) =
        shadowOf(activity.webView()).getJavascriptInterface("AndroidBlobDownloader") as BlobDownloadBridge

    /** The bridge saves on a thread of its own: waits for the toast that ends the save. */
    private fun awaitToast(): String? {
        // The loop runs up to 100 rounds of 20 ms looper time plus 20 ms real sleep, roughly four
        // seconds before it gives up with null; the sleep lets the saving thread progress and the
        // idle delivers the toast it posts.
        repeat(100) {
            idleMain(20)
            // This returns the latest toast, so a caller expecting a second message must reset
            // ShadowToast first, or it sees the earlier one at once.
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun blobIsSavedIntoDownloadsUnderASafeName() {
        val activity = launchMain().get()
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // The saved bytes land here only if the bridge's insert yields the Downloads URI with id
        // 1; otherwise the byte comparison below fails.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        // Includes 0 and -1 so the check covers non-text bytes surviving the base64 round trip
        // unchanged.
        val bytes = byteArrayOf(0, 1, 2, -1, 'x'.code.toByte())

        // The slash and the colon in the name each become an underscore, and a blank MIME type
        // falls back to application/octet-stream, as the asserts below show.
        blobBridge(activity).onBlobDownloaded(Base64.encodeToString(bytes, Base64.DEFAULT), "a/b:c.txt", " ")

        assertEquals("已保存到下载目录: a_b_c.txt", awaitToast())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("a_b_c.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("application/octet-stream", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(bytes.contentEquals(saved.toByteArray()))
    }

    @Test
    fun blobBridgeReportsBadDataAndFailedWritesAndIgnoresBlankPayloads() {
        val activity = launchMain().get()
        val bridge = blobBridge(activity)
        val resolver = shadowOf(activity.contentResolver)

        // A whitespace-only payload is dropped silently, with no toast and no insert.
        bridge.onBlobDownloaded("  ", "empty.txt", "text/plain")
        idleMain()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(resolver.insertStatements.isEmpty())

        // Invalid base64 fails before any write and reports a data format error, not a write
        // error.
        bridge.onBlobDownloaded("not*base64!", "bad.bin", "application/pdf")
        assertEquals("保存失败: 数据格式错误", awaitToast())

        // Clears the previous toast so awaitToast waits for the write failure instead of returning
        // the format error at once.
        ShadowToast.reset()
        // Throws on the first byte written, so the bridge's write-error path runs.
        val full = object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        }
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), full)
        // A null MIME type, like a blank one, ends up as application/octet-stream in the inserted
        // row (checked below).
        bridge.onBlobDownloaded(Base64.encodeToString("data".toByteArray(), Base64.DEFAULT), "f.bin", null)
        assertEquals("保存失败: 无法写入文件", awaitToast())
        assertEquals("application/octet-stream", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    @Test
    fun blobUrlIsFetchedByThePageAndHandedToTheBridge() {
        val webView = launchMain().get().webView()
        // Drops the scripts evaluated during launch, so single() below sees only the download
        // script.
        webView.scripts().clear()

        // The filename comes from Content-Disposition: q:1.pdf becomes q_1.pdf by the same
        // character replacement the bridge uses.
        shadowOf(webView).downloadListener.onDownloadStart(
            "blob:https://webapp.example/1234", "UA", "attachment; filename=\"q:1.pdf\"", "application/pdf", 10,
        )
        idleMain()

        val script = webView.scripts().single()
        // The URL is embedded as a quoted JavaScript string with every slash escaped as \/, and
        // the expected text must match that quoting exactly.
        assertTrue(script.contains("var url = \"blob:https:\\/\\/webapp.example\\/1234\";"))
        assertTrue(script.contains("var name = \"q_1.pdf\";"))
        assertTrue(script.contains("window.AndroidBlobDownloader.onBlobDownloaded("))
    }

    @Test
    fun httpDownloadIsQueuedInDownloadManagerAndOtherSchemesAreIgnored() {
        val activity = launchMain().get()
        val webView = activity.webView()
        val url = "https://files.example/docs/report.pdf"
        // The cookie stored for this URL must be copied onto the DownloadManager request as a
        // Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=42")
        val listener = shadowOf(webView).downloadListener

        // Content-Disposition is empty, so the title and the saved name fall back to the last path
        // segment, report.pdf; the user agent passed here becomes the User-Agent header.
        listener.onDownloadStart(url, "TestAgent/1", "", "application/pdf", 10)
        // ftp is neither http(s) nor blob, so it must queue nothing, which leaves requestCount at
        // 1.
        listener.onDownloadStart("ftp://files.example/x.pdf", "TestAgent/1", "", "application/pdf", 10)
        idleMain()

        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("TestAgent/1", headers["User-Agent"])
        assertEquals("sid=42", headers["Cookie"])
        assertEquals("report.pdf", request.title)
        assertEquals("Downloading file", request.description)
        assertEquals("application/pdf", request.mimeType)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertTrue(request.destination.toString().endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))
        assertTrue(webView.scripts().none { "fetch(url)" in it })
    }
}

/** Flow form pages are served by a local server that the JVM's HTTP proxy setting points at. */
@RunWith(RobolectricTestRunner::class)
class FlowFormInjectionTest {
    /**
     * Port 0 lets the OS pick a free port; the real port is read back from server.address when the
     * proxy is set.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Holds one entry per request the server receives, so its size counts how many times the app
     * fetched the page.
     */
    private val seenHeaders = mutableListOf<Map<String, String>>()
    private var page = ""
    private var status = 200

    /**
     * JUnit builds a new instance for each test, so every test gets its own server and proxy
     * settings, which stopServer tears down.
     */
    init {
        server.createContext("/") { exchange ->
            seenHeaders += exchange.requestHeaders.mapValues { it.value.first() }
            // The page is served as GBK with that charset in Content-Type, so the Chinese text in
            // the asserts round-trips only if the app decodes with the declared charset and
            // reports it as the response encoding.
            val body = page.toByteArray(Charset.forName("GBK"))
            exchange.responseHeaders.add("Content-Type", "text/html; charset=GBK")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Plain http requests to any host, forms.app-host.example included, reach this server
        // through these JVM proxy properties.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    @After
    fun stopServer() {
        // Clearing the properties keeps later tests in the same JVM from sending http through a
        // stopped server.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    private val formUrl = "http://forms.app-host.example/v2/flowform/app.html"

    private fun intercept(html: String): String? {
        page = html
        val webView = launchMain().get().webView()
        // request() defaults to a non-main-frame request, the kind the client intercepts for this
        // URL; a null result means no interception.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(formUrl))
            ?: return null
        assertEquals("text/html", response.mimeType)
        return String(response.data.readBytes(), Charset.forName(response.encoding))
    }

    @Test
    fun flowFormPageIsFetchedAndGetsTheBlobHookBeforeHeadEnd() {
        CookieManager.getInstance().setCookie(formUrl, "form=1")

        val html = intercept("<html><head><title>表单</title></head><body>内容</body></html>")!!

        // The hook script goes immediately before </head>, and the rest of the page stays exactly
        // as served.
        assertTrue(html.startsWith("<html><head><title>表单</title><script>(function() {"))
        assertTrue(html.endsWith("</script></head><body>内容</body></html>"))
        assertTrue(html.contains("window.__blobDownloadHookInstalled = true"))
        val headers = seenHeaders.single()
        // The JDK server's Headers gives names an upper first letter and a lower rest, hence
        // User-agent; the forwarded agent must be a mobile browser one.
        assertTrue(headers.getValue("User-agent").contains("Mobile Safari"))
        assertEquals("form=1", headers["Cookie"])
    }

    @Test
    fun scriptGoesBeforeBodyEndOrAtTheEndWithoutHead() {
        // Without </head> the script goes right before </body>; with neither tag it is appended at
        // the end.
        assertTrue(intercept("<body>内容</body>")!!.let { it.startsWith("<body>内容<script>") && it.endsWith("</script></body>") })
        assertTrue(intercept("内容")!!.let { it.startsWith("内容<script>") && it.endsWith("</script>") })
    }

    @Test
    fun otherRequestsPassThroughAndFailedFetchesGiveNull() {
        val webView = launchMain().get().webView()
        val client = shadowOf(webView).webViewClient
        // Main-frame loads, other hosts and other paths on the same host all pass through, and
        // none of them reaches the server.
        assertNull(client.shouldInterceptRequest(webView, request(formUrl, mainFrame = true)))
        assertNull(client.shouldInterceptRequest(webView, request("http://forms.other.example/v2/flowform/app.html")))
        assertNull(client.shouldInterceptRequest(webView, request("http://forms.app-host.example/v2/flowform/index.html")))
        assertTrue(seenHeaders.isEmpty())

        // A non-200 response is fetched once but yields null, so the WebView loads the URL itself.
        status = 404
        assertNull(intercept("<html></html>"))
        assertEquals(1, seenHeaders.size)
    }
}
