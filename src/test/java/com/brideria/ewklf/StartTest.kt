/*
 * Checks that a consented launch loads the web app's start URL into a WebView with JavaScript and
 * DOM storage on and a mobile user agent. Both page bridges must be registered under their names,
 * and the status and navigation bars must be white.
 */
package com.brideria.ewklf

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchShowsTheWebAppWithBothBridgesAndWhiteBars() {
        val activity = launchMain().get()
        val webView = activity.webView()
        val shadow = shadowOf(webView)

        assertEquals("https://webapp.example/?state=ewklf#/", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // Only the word Mobile is checked, not the full agent string.
        assertTrue(webView.settings.userAgentString.contains("Mobile"))
        assertTrue(shadow.getJavascriptInterface("AndroidBlobDownloader") is BlobDownloadBridge)
        assertTrue(shadow.getJavascriptInterface("EwklfBridge") is EwklfBridge)
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        assertEquals(Color.WHITE, activity.window.navigationBarColor)
    }
}
