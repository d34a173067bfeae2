/*
 * Hosts one full-screen WebView in a Compose activity and wires it to native features.
 * FullScreenWebView keeps the shared state (the WebView, the pending file-chooser callback, the
 * pending QR callback id, the privacy flag) and registers activity-result launchers; createWebView
 * builds the view with its clients, two JavaScript interfaces and a download listener. A QR scan
 * runs from the page through EwklfBridge, the camera permission and the scanner, and is answered
 * through window.__ewklfQrCallback. Downloads split in two: http(s) URLs go to the system
 * DownloadManager, while blob URLs are read in page JavaScript, returned as base64 through
 * AndroidBlobDownloader and saved by saveToDownloads.
 */
package com.brideria.ewklf

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.brideria.ewklf.ui.theme.MyApplicationTheme
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import org.json.JSONObject

/**
 * Sets white, light-styled system bars and turns on WebView remote debugging only for debuggable
 * builds. It then shows FullScreenWebView inside the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The FLAG_DEBUGGABLE bit of applicationInfo.flags decides this, so a non-debuggable build
        // keeps remote inspection off.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        )
        window.statusBarColor = android.graphics.Color.WHITE
        window.navigationBarColor = android.graphics.Color.WHITE
        val controller =
            androidx.core.view.WindowInsetsControllerCompat(
                window,
                window.decorView,
            )
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
        // With the decor fitting system windows, content is laid out between the white status and
        // navigation bars rather than behind them.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, true)
        setContent {
            MyApplicationTheme {
                FullScreenWebView(
                    initialUrl = "https://webapp.example/?state=ewklf#/",
                )
            }
        }
    }
}

/**
 * Shared tag for every diagnostic log line written by the history-logging helpers below.
 */
private const val WEBVIEW_STACK_TAG = "WebViewStack"

/**
 * Owns all state that the WebView, its clients and the activity-result launchers share. The
 * remembered holders survive recomposition, so callbacks captured once by createWebView keep
 * reading current values.
 */
@Composable
fun FullScreenWebView(initialUrl: String) {
    val context = LocalContext.current
    // Null when the context is not an Activity; back and decline then finish nothing.
    val activity = context as? Activity
    // Set by createWebView once the view exists; launcher results and the back handler check it
    // first.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // The WebView's pending file-chooser callback; each launcher below delivers a result to it and
    // then clears it.
    val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Changing this value reloads the page through the LaunchedEffect at the end of this function.
    val currentUrl = remember { mutableStateOf(initialUrl) }
    // Starts true and is passed to FullScreenWebViewClient; it is not read here.
    val initialViewportSyncPending = remember { mutableStateOf(true) }
    // Starts false, so the dialog stays hidden until the stored preference has been read.
    val showPrivacyDialog = remember { mutableStateOf(false) }
    // Id of the page request that a scan result must answer; null means no request is waiting.
    val pendingQrCallbackId = remember { mutableStateOf<String?>(null) }
    val prefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    // Answers the page through window.__ewklfQrCallback(id, error, result). A null contents value
    // is reported as 'cancelled' with a null result.
    val qrScanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val wv = webView.value ?: return@rememberLauncherForActivityResult
        val cbId = pendingQrCallbackId.value ?: return@rememberLauncherForActivityResult
        // Clearing the id before answering means each stored id is answered at most once by this
        // path.
        pendingQrCallbackId.value = null
        // JSONObject.quote turns the id and the scan text into valid JS string literals. For
        // example, scan-1 becomes "scan-1" with its quotes, and any embedded quote or backslash is
        // escaped.
        val quoted = JSONObject.quote(cbId)
        val js = if (result.contents != null) {
            "window.__ewklfQrCallback && window.__ewklfQrCallback($quoted, null, ${JSONObject.quote(result.contents)});"
        } else {
            "window.__ewklfQrCallback && window.__ewklfQrCallback($quoted, 'cancelled', null);"
        }
        // evaluateJavascript must run on the WebView's thread, and posting also defers it until
        // the launcher callback has returned.
        Handler(Looper.getMainLooper()).post { wv.evaluateJavascript(js, null) }
    }

    // Handles the runtime CAMERA request. When the permission is granted, it starts the same QR
    // scan as the bridge path and leaves the id pending for qrScanLauncher to answer. When it is
    // refused, it answers the pending id with 'permission_denied'.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val wv = webView.value ?: return@rememberLauncherForActivityResult
        val cbId = pendingQrCallbackId.value
        if (granted) {
            // These options match the ones on the bridge path, so both routes scan the same way:
            // QR codes only, an empty prompt, a beep and a locked orientation.
            val scanOptions = ScanOptions().apply {
                setCaptureActivity(PortraitCaptureActivity::class.java)
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("")
                setBeepEnabled(true)
                setOrientationLocked(true)
            }
            qrScanLauncher.launch(scanOptions)
        } else if (cbId != null) {
            pendingQrCallbackId.value = null
            val quoted = JSONObject.quote(cbId)
            val js = "window.__ewklfQrCallback && window.__ewklfQrCallback($quoted, 'permission_denied', null);"
            Handler(Looper.getMainLooper()).post { wv.evaluateJavascript(js, null) }
        }
    }

    // Handles chooser intents. parseResult turns the result code and data into a Uri array, or
    // null when the user cancels, and that value is given to the WebView callback.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback.value ?: return@rememberLauncherForActivityResult
        val uris = android.webkit.WebChromeClient.FileChooserParams
            .parseResult(result.resultCode, result.data)
        callback.onReceiveValue(uris)
        filePathCallback.value = null
    }

    val multipleDocsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        val callback = filePathCallback.value ?: return@rememberLauncherForActivityResult
        // An empty list, as when the user backs out, is delivered as null rather than as an empty
        // array.
        if (uris.isEmpty()) {
            callback.onReceiveValue(null)
        } else {
            callback.onReceiveValue(uris.toTypedArray())
        }
        filePathCallback.value = null
    }

    val openDocLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        val callback = filePathCallback.value ?: return@rememberLauncherForActivityResult
        // A null Uri means nothing was picked and is delivered as null.
        if (uri == null) {
            callback.onReceiveValue(null)
        } else {
            callback.onReceiveValue(arrayOf(uri))
        }
        filePathCallback.value = null
    }

    // A missing preference counts as not accepted, so a first launch shows the dialog.
    LaunchedEffect(Unit) {
        showPrivacyDialog.value = !prefs.getBoolean("privacy_accepted", false)
    }

    // Back first walks the WebView's own history and finishes the activity only when no WebView
    // exists yet or canGoBack is false. Before deciding, it logs the native back-forward list, the
    // page's JavaScript history and both side by side.
    BackHandler(enabled = true) {
        val wv = webView.value
        if (wv == null) {
            activity?.finish()
            return@BackHandler
        }
        logWebViewStack(wv, "back_pressed", wv.url)
        logWebViewStackDiff(wv, "back_pressed")
        logWebViewNativeBackState(wv, "back_pressed")
        logWebViewJsState(wv, "back_pressed")
        if (wv.canGoBack()) {
            wv.goBack()
            // The page state is logged again 250 ms after goBack, so it can be compared with the
            // state logged before the navigation.
            logWebViewJsStateDelayed(wv, "back_pressed_after", 250)
        } else {
            activity?.finish()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // The factory builds the WebView once; later recompositions reuse the same view.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                createWebView(
                    viewContext = viewContext,
                    currentUrl = currentUrl,
                    webView = webView,
                    initialViewportSyncPending = initialViewportSyncPending,
                    filePathCallback = filePathCallback,
                    multipleDocsLauncher = multipleDocsLauncher,
                    openDocLauncher = openDocLauncher,
                    fileChooserLauncher = fileChooserLauncher,
                    pendingQrCallbackId = pendingQrCallbackId,
                    qrScanLauncher = qrScanLauncher,
                    cameraLauncher = cameraLauncher
                )
            }
        )
    }

    // Accepting stores privacy_accepted with an asynchronous apply and hides the dialog. Declining
    // finishes the activity, so the app cannot be used without accepting.
    if (showPrivacyDialog.value) {
        PrivacyConfirmDialog(
            onAccept = {
                prefs.edit().putBoolean("privacy_accepted", true).apply()
                showPrivacyDialog.value = false
            },
            onDecline = {
                activity?.finish()
            }
        )
    }

    // Keyed on currentUrl, so it runs again whenever the URL changes. While webView is still null
    // it does nothing, which leaves the first load to createWebView.
    LaunchedEffect(currentUrl.value) {
        webView.value?.loadUrl(currentUrl.value)
    }
}

/**
 * True only when checkSelfPermission reports PERMISSION_GRANTED for the given permission.
 */
internal fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
}

/**
 * Builds and configures the single WebView: its clients, settings, the two JavaScript interfaces
 * under the names the page scripts expect, and the download listener. It then starts loading
 * currentUrl and publishes itself into webView so the launchers and the back handler can reach it.
 */
private fun createWebView(
    viewContext: Context,
    currentUrl: MutableState<String>,
    webView: MutableState<WebView?>,
    initialViewportSyncPending: MutableState<Boolean>,
    filePathCallback: MutableState<ValueCallback<Array<Uri>>?>,
    multipleDocsLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    openDocLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingQrCallbackId: MutableState<String?>,
    qrScanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>
): WebView {
    return WebView(viewContext).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // This user agent string is identical to the one set on settings below.
        webViewClient = FullScreenWebViewClient(
            customUserAgent = "Mozilla/5.0 (Linux; Android 10; Pixel 5) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
            initialViewportSyncPending = initialViewportSyncPending
        )
        webChromeClient = FullScreenWebChromeClient(
            fileChooserCallback = filePathCallback,
            openDocumentsLauncher = multipleDocsLauncher,
            openDocumentLauncher = openDocLauncher,
            fileChooserLauncher = fileChooserLauncher,
            viewContext = viewContext
        )
        // JavaScript and DOM storage are on for the bridges and the injected scripts.
        // Compatibility mode lets an https page load some http subresources. Media may autoplay
        // without a user gesture, and scripts may open windows.
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            setGeolocationEnabled(true)
            userAgentString = "Mozilla/5.0 (Linux; Android 10; Pixel 5) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        }
        // Exposed as window.AndroidBlobDownloader, the name that the blob hook and
        // handleBlobDownload scripts call.
        addJavascriptInterface(
            BlobDownloadBridge(viewContext),
            "AndroidBlobDownloader"
        )
        // Exposed as window.EwklfBridge; the SDK script checks for its presence to detect Android.
        addJavascriptInterface(
            EwklfBridge(
                context = viewContext,
                onScanQrCode = { callbackId ->
                    pendingQrCallbackId.value = callbackId
                    if (viewContext.hasPermission(android.Manifest.permission.CAMERA)) {
                        val scanOptions = ScanOptions().apply {
                            setCaptureActivity(PortraitCaptureActivity::class.java)
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setPrompt("")
                            setBeepEnabled(true)
                            setOrientationLocked(true)
                        }
                        qrScanLauncher.launch(scanOptions)
                    } else {
                        cameraLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                }
            ),
            "EwklfBridge"
        )
        // guessFileName derives a name from Content-Disposition, the URL and the MIME type. For
        // example, a URL path ending in report.pdf with no Content-Disposition yields report.pdf.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val guessedName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // A blob URL can only be read from inside the page, so it is routed to page JavaScript
            // instead of DownloadManager.
            if (url.startsWith("blob:")) {
                handleBlobDownload(this, url, guessedName, mimeType)
                return@setDownloadListener
            }
            // Any other scheme, such as data:, is ignored without feedback.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return@setDownloadListener
            }
            // DownloadManager fetches the file on its own, so the WebView's user agent and cookies
            // are attached to send the same session to the server.
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                addRequestHeader("User-Agent", userAgent)
                val cookie = CookieManager.getInstance().getCookie(url)
                if (cookie != null) {
                    addRequestHeader("Cookie", cookie)
                }
                setTitle(guessedName)
                setDescription("Downloading file")
                setMimeType(mimeType)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // The file lands in public Downloads under the guessed name, and the notification
                // stays visible after completion.
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    guessedName
                )
            }
            val manager = viewContext.getSystemService(Context.DOWNLOAD_SERVICE)
                as DownloadManager
            manager.enqueue(request)
        }
        loadUrl(currentUrl.value)
        // Published only after loadUrl, so the LaunchedEffect sees a null view until this point.
        webView.value = this
    }
}

/**
 * Logs native history around the current entry, at most three entries on each side. For example,
 * with size 10 and index 1, start is max(-2, 0) = 0 and end is min(4, 9) = 4, so entries 0 to 4
 * are listed. An empty list or an index of -1 logs an empty history.
 */
internal fun logWebViewStack(view: WebView, event: String, url: String?) {
    val list = view.copyBackForwardList()
    val size = list.size
    val index = list.currentIndex
    val current = list.currentItem
    val currentUrl = current?.url ?: ""
    val currentTitle = current?.title ?: ""
    val historyString = if (size <= 0 || index < 0) {
        ""
    } else {
        val start = (index - 3).coerceAtLeast(0)
        val end = (index + 3).coerceAtMost(size - 1)
        (start..end).joinToString("\n") { i ->
            val marker = if (i == index) "\n" else ""
            marker + (list.getItemAtIndex(i).url ?: "")
        }
    }
    Log.d(
        WEBVIEW_STACK_TAG,
        "event=$event" +
            " url=${url ?: ""}" +
            " \n canGoBack=${view.canGoBack()}" +
            " canGoForward=${view.canGoForward()}" +
            " \n size=$size index=$index" +
            " \ncurrentUrl=$currentUrl" +
            " \n currentTitle=$currentTitle" +
            " \n history=$historyString"
    )
}

/**
 * Asks the page for location.href, history.length, history.state and document.referrer. A state
 * that JSON.stringify rejects falls back to String(). The result arrives later as a JSON-encoded
 * string, so the log line is written asynchronously.
 */
internal fun logWebViewJsState(view: WebView, event: String) {
    val js = """
        (function() {
          try {
            var state = null;
            try { state = JSON.stringify(history.state); } catch (e) { state = String(history.state); }
            return JSON.stringify({
              href: location.href,
              length: history.length,
              state: state,
              referrer: document.referrer
            });
          } catch (e) {
            return JSON.stringify({ error: String(e) });
          }
        })();
    """.trimIndent()
    view.evaluateJavascript(js) { result ->
        Log.d(WEBVIEW_STACK_TAG, "event=$event jsState=$result")
    }
}

private fun logWebViewJsStateDelayed(view: WebView, event: String, delayMs: Long) {
    // Runs on the view's thread after delayMs, letting a preceding navigation take effect first.
    view.postDelayed({ logWebViewJsState(view, event) }, delayMs)
}

/**
 * A modal that back press and outside taps cannot dismiss, with an empty onDismissRequest. The
 * only ways out are the two callbacks handed to PrivacyConfirmDialogContent.
 */
@Composable
private fun PrivacyConfirmDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    val context = LocalContext.current
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 2.dp,
            color = MaterialTheme.colorScheme.surface
        ) {
            PrivacyConfirmDialogContent(context, onAccept, onDecline)
        }
    }
}

/**
 * Reads the native list size, index and URL at call time, then logs them on one line with the
 * page's own history state once the script returns. Mismatches between the native back-forward
 * list and JS history then appear side by side.
 */
private fun logWebViewStackDiff(view: WebView, event: String) {
    val list = view.copyBackForwardList()
    val size = list.size
    val index = list.currentIndex
    val currentUrl = list.currentItem?.url ?: ""
    val js = """
        (function() {
          try {
            var state = null;
            try { state = JSON.stringify(history.state); } catch (e) { state = String(history.state); }
            return JSON.stringify({
              href: location.href,
              length: history.length,
              state: state,
              referrer: document.referrer
            });
          } catch (e) {
            return JSON.stringify({ error: String(e) });
          }
        })();
    """.trimIndent()
    view.evaluateJavascript(js) { result ->
        Log.d(
            WEBVIEW_STACK_TAG,
            "event=$event nativeSize=$size nativeIndex=$index nativeUrl=$currentUrl jsState=$result"
        )
    }
}

/**
 * Logs the native size and index together with two ways of asking whether one step back is
 * possible: canGoBack and canGoBackOrForward(-1).
 */
private fun logWebViewNativeBackState(view: WebView, event: String) {
    val list = view.copyBackForwardList()
    val size = list.size
    val index = list.currentIndex
    val canGoBack = view.canGoBack()
    val canGoBackOrForward = view.canGoBackOrForward(-1)
    Log.d(
        WEBVIEW_STACK_TAG,
        "event=$event nativeBackState size=$size index=$index canGoBack=$canGoBack canGoBackOrForward=$canGoBackOrForward"
    )
}

/**
 * Pins the html and body height to innerHeight, falling back to clientHeight, and then fires a
 * resize event. It runs once on the next frame and again 300 ms later, so a height that settles
 * after the first pass is applied too. A height of 0 leaves the styles unchanged but still
 * dispatches resize.
 */
internal fun forceViewportSync(view: WebView) {
    view.post {
        view.evaluateJavascript(
            """
            (function() {
              var h = window.innerHeight || document.documentElement.clientHeight || 0;
              if (h > 0) {
                document.documentElement.style.height = h + 'px';
                document.body.style.height = h + 'px';
              }
              window.dispatchEvent(new Event('resize'));
            })();
            """.trimIndent(),
            null
        )
    }
    view.postDelayed(
        {
            view.evaluateJavascript(
                """
                (function() {
                  var h = window.innerHeight || document.documentElement.clientHeight || 0;
                  if (h > 0) {
                    document.documentElement.style.height = h + 'px';
                    document.body.style.height = h + 'px';
                  }
                  window.dispatchEvent(new Event('resize'));
                })();
                """.trimIndent(),
                null
            )
        },
        300
    )
}

/**
 * The script guards itself with __blobDownloadHookInstalled, so a repeated install in the same
 * page does nothing.
 */
internal fun WebView.installBlobDownloadHook() {
    val js = buildBlobHookScript()
    post {
        evaluateJavascript(js, null)
    }
}

/**
 * The script returns early if window.EwklfSDK already exists, so it installs once per page.
 */
internal fun WebView.installEwklfBridgeSDK() {
    val js = buildEwklfBridgeSDKScript()
    post {
        evaluateJavascript(js, null)
    }
}

/**
 * Defines window.EwklfSDK. The platform is detected when the script runs, so if window.EwklfBridge
 * is missing at that moment, scanQrCode does nothing and getDeviceInfo returns null. On Android,
 * getDeviceInfo parses the bridge's JSON synchronously, and a parse error yields null.
 */
private fun buildEwklfBridgeSDKScript(): String {
    return """
        (function() {
          if (window.EwklfSDK) return;

          // Android: window.EwklfBridge 由 addJavascriptInterface 注入
          // iOS:     window.webkit.messageHandlers 由 WKScriptMessageHandler 注入
          var isAndroid = !!window.EwklfBridge;
          var isIOS = !!(window.webkit && window.webkit.messageHandlers);

          window.EwklfSDK = {
            /**
             * 扫描二维码
             * @param {string} callbackId  调用方自定义 ID，原样带回
             *
             * 结果通过 window.__ewklfQrCallback(callbackId, error, result) 返回：
             *   成功：error=null,  result="二维码内容"
             *   取消：error="cancelled", result=null
             *   无权限：error="permission_denied", result=null
             */
            scanQrCode: function(callbackId) {
              if (isAndroid) {
                window.EwklfBridge.scanQrCode(callbackId);
              } else if (isIOS) {
                window.webkit.messageHandlers.scanQrCode.postMessage({ callbackId: callbackId });
              }
            },

            /**
             * 获取设备信息，同步返回对象 { deviceId, deviceName, osType, osVersion }
             */
            getDeviceInfo: function() {
              if (isAndroid) {
                try {
                  return JSON.parse(window.EwklfBridge.getDeviceInfo());
                } catch(e) { return null; }
              } else if (isIOS) {
                // iOS 通过同步注入方式提供，约定 window.__ewklfDeviceInfo 由 Native 在注入时赋值
                return window.__ewklfDeviceInfo || null;
              }
              return null;
            }
          };
        })();
    """.trimIndent()
}

/**
 * Wraps createObjectURL and revokeObjectURL on URL and webkitURL to keep a map from each live blob
 * URL to its Blob. It catches anchor clicks in the capture phase, walking up to the nearest A, and
 * also programmatic anchor.click(). A blob href is read as a data URL, the text after the first
 * comma is sent as base64, and default navigation is cancelled. An unmapped blob URL is fetched
 * instead. A non-blob href returns false and proceeds normally. The name falls back to download_
 * plus the current milliseconds.
 */
private fun buildBlobHookScript(): String {
    return """
        (function() {
          if (window.__blobDownloadHookInstalled) return;
          window.__blobDownloadHookInstalled = true;
          var blobMap = {};
          function wrapCreateObjectURL(original) {
            return function(blob) {
              var url = original.call(this, blob);
              try { if (url && blob) { blobMap[url] = blob; } } catch (e) {}
              return url;
            };
          }
          function wrapRevokeObjectURL(original) {
            return function(url) {
              try { delete blobMap[url]; } catch (e) {}
              return original.call(this, url);
            };
          }
          if (window.URL && window.URL.createObjectURL) {
            window.URL.createObjectURL = wrapCreateObjectURL(window.URL.createObjectURL);
            if (window.URL.revokeObjectURL) {
              window.URL.revokeObjectURL = wrapRevokeObjectURL(window.URL.revokeObjectURL);
            }
          }
          if (window.webkitURL && window.webkitURL.createObjectURL) {
            window.webkitURL.createObjectURL = wrapCreateObjectURL(window.webkitURL.createObjectURL);
            if (window.webkitURL.revokeObjectURL) {
              window.webkitURL.revokeObjectURL = wrapRevokeObjectURL(window.webkitURL.revokeObjectURL);
            }
          }
          function handleBlobHref(href, name, mime) {
            if (!href || href.indexOf('blob:') !== 0) return false;
            var blob = blobMap[href];
            if (blob) {
              var reader = new FileReader();
              reader.onloadend = function() {
                var dataUrl = reader.result || '';
                var base64 = dataUrl.toString().split(',')[1] || '';
                if (window.AndroidBlobDownloader && base64) {
                  window.AndroidBlobDownloader.onBlobDownloaded(
                    base64,
                    name || ('download_' + Date.now()),
                    mime || blob.type || 'application/octet-stream'
                  );
                }
              };
              reader.readAsDataURL(blob);
              return true;
            }
            try {
              fetch(href).then(function(r){ return r.blob(); }).then(function(b){
                var reader = new FileReader();
                reader.onloadend = function() {
                  var dataUrl = reader.result || '';
                  var base64 = dataUrl.toString().split(',')[1] || '';
                  if (window.AndroidBlobDownloader && base64) {
                    window.AndroidBlobDownloader.onBlobDownloaded(
                      base64,
                      name || ('download_' + Date.now()),
                      mime || b.type || 'application/octet-stream'
                    );
                  }
                };
                reader.readAsDataURL(b);
              }).catch(function(){});
            } catch (e) {}
            return true;
          }
          document.addEventListener('click', function(e) {
            var el = e.target;
            while (el && el.tagName !== 'A') { el = el.parentElement; }
            if (!el) return;
            var href = el.getAttribute('href') || '';
            if (handleBlobHref(href,
                               el.getAttribute('download') || el.getAttribute('data-filename'),
                               el.getAttribute('type') || '')) {
              e.preventDefault();
            }
          }, true);
          var originalClick = HTMLAnchorElement.prototype.click;
          HTMLAnchorElement.prototype.click = function() {
            var href = this.getAttribute('href') || '';
            var handled = handleBlobHref(
              href,
              this.getAttribute('download') || this.getAttribute('data-filename'),
              this.getAttribute('type') || ''
            );
            if (handled) return;
            return originalClick.call(this);
          };
        })();
    """.trimIndent()
}

// Only sub-frame requests for the flow form page get the hook injected.
internal fun shouldInjectBlobHook(request: WebResourceRequest): Boolean {
    val url = request.url
    val host = url.host ?: return false
    // This is a suffix match, so any host ending in the configured name also passes.
    if (!host.endsWith("app-host.example")) return false
    val path = url.path ?: return false
    if (!path.endsWith("/flowform/app.html")) return false
    return !request.isForMainFrame
}

/**
 * Fetches the page again with HttpURLConnection, carrying the WebView's user agent and cookies,
 * and returns the HTML with the blob hook inserted. Only the body and charset are passed on, as
 * text/html. An IOException returns null, meaning no replacement response.
 */
internal fun interceptHtmlWithBlobHook(
    userAgent: String,
    request: WebResourceRequest
): WebResourceResponse? {
    return try {
        val url = request.url.toString()
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
            )
            setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag())
            // Asks for an uncompressed body, because the bytes are decoded straight into text with
            // no decompression step.
            setRequestProperty("Accept-Encoding", "identity")
            val cookie = CookieManager.getInstance().getCookie(url)
            if (cookie != null) {
                setRequestProperty("Cookie", cookie)
            }
        }
        // A missing Content-Type is treated as UTF-8 HTML.
        val contentType = conn.contentType ?: "text/html; charset=utf-8"
        // For example, "text/html; charset=GBK" decodes as GBK. An unknown or absent charset falls
        // back to UTF-8.
        val charset = parseCharset(contentType) ?: Charsets.UTF_8
        val bytes = conn.inputStream.use { it.readBytes() }
        val html = String(bytes, charset)
        val injected = injectScriptIntoHtml(html, buildBlobHookScript())
        // The HTML is encoded back with the same charset that decoded it and that the response
        // declares, so the bytes match the stated encoding.
        val out = injected.toByteArray(charset)
        WebResourceResponse(
            "text/html",
            charset.name(),
            ByteArrayInputStream(out)
        )
    } catch (_: IOException) {
        null
    }
}

/**
 * Inserts the script tag just before the first </head>, or else before the first </body>, or else
 * at the end, with case ignored. For example, <HEAD></HEAD> becomes
 * <HEAD><script>...</script></HEAD>.
 */
private fun injectScriptIntoHtml(html: String, script: String): String {
    val tag = "<script>$script</script>"
    val headIdx = html.indexOf("</head>", ignoreCase = true)
    if (headIdx >= 0) {
        return html.substring(0, headIdx) + tag + html.substring(headIdx)
    }
    val bodyIdx = html.indexOf("</body>", ignoreCase = true)
    if (bodyIdx >= 0) {
        return html.substring(0, bodyIdx) + tag + html.substring(bodyIdx)
    }
    return html + tag
}

/**
 * Returns the value of the first charset= parameter. For example, "text/html; charset=utf-8" gives
 * UTF-8. A name that Charset.forName rejects yields null instead of throwing.
 */
private fun parseCharset(contentType: String): Charset? {
    val parts = contentType.split(";")
    for (part in parts) {
        val trimmed = part.trim()
        if (trimmed.startsWith("charset=", ignoreCase = true)) {
            val name = trimmed.substring("charset=".length).trim()
            return runCatching { Charset.forName(name) }.getOrNull()
        }
    }
    return null
}

/**
 * Handles blob URLs that reach the download listener. It runs page JavaScript that fetches the
 * URL, reads the blob as a data URL and passes the base64 part to AndroidBlobDownloader. The
 * values are embedded through JSONObject.quote as JS string literals. An empty MIME type lets the
 * blob's own type, then octet-stream, decide. A failed fetch is swallowed, so nothing is saved and
 * no toast appears.
 */
private fun handleBlobDownload(
    view: WebView,
    blobUrl: String,
    fileName: String,
    mimeType: String?
) {
    val name = sanitizeFileName(fileName)
    val type = mimeType ?: ""
    val js = """
        (function() {
          var url = ${JSONObject.quote(blobUrl)};
          var name = ${JSONObject.quote(name)};
          var mime = ${JSONObject.quote(type)};
          fetch(url).then(function(r){ return r.blob(); }).then(function(b){
            var reader = new FileReader();
            reader.onloadend = function() {
              var dataUrl = reader.result || '';
              var base64 = dataUrl.toString().split(',')[1] || '';
              if (window.AndroidBlobDownloader && base64) {
                window.AndroidBlobDownloader.onBlobDownloaded(
                  base64,
                  name,
                  mime || b.type || 'application/octet-stream'
                );
              }
            };
            reader.readAsDataURL(b);
          }).catch(function(){});
        })();
    """.trimIndent()
    view.post {
        view.evaluateJavascript(js, null)
    }
}

private fun normalizeUrl(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return null
    if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
        if (trimmed.startsWith("www.")) {
            return "https://$trimmed"
        }
        return null
    }
    return trimmed
}

/**
 * A blank name becomes download_ followed by the epoch milliseconds. Each character in \ / : * ? "
 * < > | becomes an underscore, so a/b:c.txt becomes a_b_c.txt.
 */
internal fun sanitizeFileName(raw: String): String {
    val trimmed = raw.trim()
    val safe = if (trimmed.isBlank()) "download_${System.currentTimeMillis()}" else trimmed
    return safe.replace(Regex("[\\\\/:*?\"<>|]"), "_")
}

internal fun Array<String>?.normalizeAcceptTypes(): Array<String> {
    val filtered = this?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    val mapped = filtered.flatMap { entry ->
        if (entry.startsWith(".")) {
            val ext = entry.substring(1)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            if (!mime.isNullOrBlank()) listOf(mime) else listOf(entry)
        } else {
            listOf(entry)
        }
    }.distinct()
    return if (mapped.isNotEmpty()) mapped.toTypedArray() else arrayOf("*/*")
}

/**
 * From Android 10 (Q), inserts a MediaStore.Downloads row with the name, type and a Download
 * relative path, then writes through the returned URI. On earlier versions it writes directly into
 * the public Downloads directory, creating it when absent and overwriting any file with the same
 * name.
 */
@Throws(IOException::class)
internal fun saveToDownloads(context: Context, fileName: String, mimeType: String?, data: ByteArray) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Insert failed")
        // A null stream is turned into an IOException; an exception during write propagates to the
        // caller.
        resolver.openOutputStream(uri)?.use { it.write(data) }
            ?: throw IOException("Open stream failed")
        return
    }

    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    if (!dir.exists() && !dir.mkdirs()) {
        throw IOException("Create dir failed")
    }
    val file = File(dir, fileName)
    FileOutputStream(file).use { it.write(data) }
}

/**
 * Posted to the main looper, so it can be called from the save thread in BlobDownloadBridge.
 */
internal fun showToast(context: Context, message: String) {
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
