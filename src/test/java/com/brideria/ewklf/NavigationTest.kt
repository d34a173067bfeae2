/*
 * Robolectric tests for WebView navigation and page requests to the system. They cover which URL
 * schemes stay in the WebView, and how file chooser requests become document or capture intents
 * whose results reach the page callback. They also check that page camera, microphone and location
 * requests follow the app's runtime permissions, and that back walks the history before finishing.
 * Fake FileChooserParams, ValueCallback and PermissionRequest classes record what the client does
 * with them.
 */
package com.brideria.ewklf

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun webSchemesLoadInTheWebViewAndOthersAreSwallowed() {
        val webView = launchMain().get().webView()
        val client = shadowOf(webView).webViewClient
        // Web schemes return false, so the WebView loads them itself.
        for (url in listOf("http://a.example/", "https://a.example/", "data:text/html,x", "blob:https://a.example/1", "about:blank")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        // Any other scheme returns true, so the WebView never tries to load it.
        for (url in listOf("tel:10086", "intent://scan#Intent;end", "weixin://pay")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
    }

    /**
     * Chooser parameters as a page would send them; a non-null capture intent turns capture on.
     */
    private class Params(
        private val mode: Int,
        private val accept: Array<String>,
        private val capture: Intent? = null,
    ) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = capture != null
        override fun getTitle() = null
        override fun getFilenameHint() = null
        /**
         * Returns the capture intent only when it has an action and throws otherwise, which drives
         * the client's fallback to a document picker.
         */
        override fun createIntent() = capture!!.takeIf { it.action != null } ?: throw IllegalStateException("no chooser")
    }

    /**
     * Records every delivered value, keeping null for a cancelled pick, so tests can check both
     * the count and the content.
     */
    private class Picked : ValueCallback<Array<Uri>> {
        val values = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) {
            values += value?.toList()
        }
    }

    private fun choose(activity: MainActivity, params: Params, picked: Picked = Picked()): Pair<Intent, Picked> {
        val webView = activity.webView()
        // A true result means the client took the request and will answer the callback later.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, picked, params))
        idleMain()
        // The chooser is started for a result, and that intent is returned so the test can feed a
        // result back through it.
        return shadowOf(activity).nextStartedActivityForResult.intent to picked
    }

    @Test
    fun singleChooserOpensOneDocumentWithNormalizedTypes() {
        val activity = launchMain().get()
        val (intent, picked) = choose(activity, Params(FileChooserParams.MODE_OPEN, arrayOf(" .pdf ", "", "image/*", ".pdf")))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertFalse(intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        assertArrayEquals(arrayOf("application/pdf", "image/*"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        val uri = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
        idleMain()
        assertEquals(listOf(listOf(uri)), picked.values)
    }

    @Test
    fun multipleChooserReturnsEveryPickAndNullOnCancel() {
        val activity = launchMain().get()
        val (intent, picked) = choose(activity, Params(FileChooserParams.MODE_OPEN_MULTIPLE, arrayOf(" ")))
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals("*/*", intent.type)
        val uris = listOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2"))
        val result = Intent().apply {
            // Multiple picks come back as ClipData items, and every item's URI reaches the
            // callback in order.
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result)

        val (again, cancelled) = choose(activity, Params(FileChooserParams.MODE_OPEN_MULTIPLE, arrayOf()))
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null)
        idleMain()
        // picked received exactly one value, so answering the first chooser left nothing pending
        // for the second to cancel.
        assertEquals(listOf(uris), picked.values)
        assertEquals(listOf(null), cancelled.values)
    }

    @Test
    fun captureUsesTheChoosersIntentOrFallsBackToDocuments() {
        val activity = launchMain().get()
        val camera = Intent("android.media.action.IMAGE_CAPTURE")
        // With capture on and a usable intent, the chooser's own intent is started unchanged.
        val (intent, picked) = choose(activity, Params(FileChooserParams.MODE_OPEN, arrayOf("image/*"), camera))
        assertEquals(camera.action, intent.action)
        // A new chooser cancels the one still waiting.
        val (fallback, _) = choose(activity, Params(FileChooserParams.MODE_OPEN, arrayOf("image/*"), Intent()))
        assertEquals(listOf(null), picked.values)
        // Intent() has no action, so createIntent throws and the client falls back to
        // ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, fallback.action)
    }

    /**
     * A request for [wanted] that records what the client grants or whether it denies.
     */
    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse("https://webapp.example/")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) {
            granted = resources.toList()
        }
        override fun deny() {
            denied = true
        }
    }

    @Test
    fun pagePermissionsFollowTheAppsGrants() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val webView = launchMain().get().webView()
        val client = shadowOf(webView).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        val media = PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID

        // With nothing granted yet, protected media needs no runtime permission, so only it is
        // granted and video and audio are held back.
        val mixed = Request(arrayOf(video, audio, media)).also(client::onPermissionRequest)
        assertEquals(listOf(media), mixed.granted)
        // When nothing in the request can be granted, the client denies it outright instead of
        // granting an empty list.
        val cameraOnly = Request(arrayOf(video)).also(client::onPermissionRequest)
        assertTrue(cameraOnly.denied)

        // Video follows CAMERA and audio follows RECORD_AUDIO, and each grant adds its resource on
        // the next request.
        app.grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(video, media), Request(arrayOf(video, audio, media)).also(client::onPermissionRequest).granted)
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf(video, audio), Request(arrayOf(video, audio)).also(client::onPermissionRequest).granted)
    }

    @Test
    fun geolocationIsAllowedWithFineOrCoarseLocation() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val client = shadowOf(launchMain().get().webView()).webChromeClient
        val answers = mutableListOf<Boolean>()
        // Every prompt must answer for the same origin and never ask the WebView to remember the
        // answer.
        val callback = GeolocationPermissions.Callback { origin, allow, retain ->
            assertEquals("https://webapp.example", origin)
            assertFalse(retain)
            answers += allow
        }
        client.onGeolocationPermissionsShowPrompt("https://webapp.example", callback)
        app.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        client.onGeolocationPermissionsShowPrompt("https://webapp.example", callback)
        app.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        client.onGeolocationPermissionsShowPrompt("https://webapp.example", callback)
        // Denied first, then allowed by coarse alone, then by fine alone.
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun backWalksTheWebViewHistoryThenFinishes() {
        val activity = launchMain().get()
        val webView = shadowOf(activity.webView())
        webView.pushEntryToHistory("https://webapp.example/?state=ewklf#/")
        webView.pushEntryToHistory("https://webapp.example/?state=ewklf#/orders")

        // History has an earlier entry, so back makes the WebView go back, the activity stays, and
        // the URL being left is logged.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("WebViewStack").any { it.msg.startsWith("event=back_pressed url=https://webapp.example/?state=ewklf#/orders") })

        // No earlier entry remains, so goBack is not called again and the activity finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
