/*
 * Keeps navigation inside WebView for web and inline schemes, routes selected requests through a
 * blob-hook interceptor, and re-runs page setup after each load. The shared pending flag makes the
 * viewport sync run once each time it is set to true.
 */
package com.brideria.ewklf

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class FullScreenWebViewClient(
    private val customUserAgent: String,
    private val initialViewportSyncPending: MutableState<Boolean>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        logWebViewStack(view, "shouldOverrideUrlLoading", request.url.toString())
        // Web and inline schemes load in the WebView; any other scheme is swallowed.
        return when (request.url.scheme.orEmpty()) {
            "http", "https", "data", "blob", "about" -> false
            else -> true
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        logWebViewStack(view, "onPageStarted", url)
        logWebViewJsState(view, "onPageStarted")
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return if (shouldInjectBlobHook(request)) {
            interceptHtmlWithBlobHook(customUserAgent, request)
        } else {
            // The base client returns null, letting WebView load the request itself.
            super.shouldInterceptRequest(view, request)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (initialViewportSyncPending.value) {
            // Cleared before syncing so later page loads skip the sync.
            initialViewportSyncPending.value = false
            forceViewportSync(view)
        }

        // Run on every finished load, since a new page starts without the previous page's scripts.
        view.installBlobDownloadHook()
        view.installEwklfBridgeSDK()
        logWebViewStack(view, "onPageFinished", url)
        logWebViewJsState(view, "onPageFinished")
    }
}
