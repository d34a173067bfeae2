/*
 * Robolectric tests for the scripts and the EwklfBridge object the activity gives pages. Every
 * page finish injects the blob download hook and the EwklfSDK script, and only the first one adds
 * a viewport resize sync. A QR scan goes from the bridge through a camera permission check to
 * PortraitCaptureActivity. Its outcome returns to the page as a call to window.__ewklfQrCallback
 * carrying the request id, and device info is read back from the bridge as JSON.
 */
package com.brideria.ewklf

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.provider.Settings
import com.google.zxing.client.android.Intents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

private const val PAGE = "https://webapp.example/?state=ewklf#/"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class PageBridgeTest {
    /**
     * Scripts that fire a window resize event are the viewport sync; counting them tells the first
     * load apart from later ones.
     */
    private fun isViewportSync(script: String) = "window.dispatchEvent(new Event('resize'))" in script

    @Test
    fun firstPageFinishSyncsTheViewportAndInjectsBothScripts() {
        val webView = launchMain().get().webView()
        val client = shadowOf(webView).webViewClient
        webView.scripts().clear()

        client.onPageStarted(webView, PAGE, null)
        client.onPageFinished(webView, PAGE)
        idleMain(1000)

        val scripts = webView.scripts()
        // The first finished page gets the sync twice.
        assertEquals(2, scripts.count(::isViewportSync))
        assertTrue(scripts.any { "window.__blobDownloadHookInstalled = true" in it })
        assertTrue(scripts.any { "window.EwklfSDK = {" in it })
        val events = ShadowLog.getLogsForTag("WebViewStack").map { it.msg }
        assertTrue(events.any { it.startsWith("event=onPageStarted url=$PAGE") })
        assertTrue(events.any { it.startsWith("event=onPageFinished url=$PAGE") })
    }

    @Test
    fun laterPageFinishesInjectWithoutViewportSync() {
        val webView = launchMain().get().webView()
        val client = shadowOf(webView).webViewClient
        // This first finish uses up the one-time viewport sync, and its scripts are then cleared.
        client.onPageFinished(webView, PAGE)
        idleMain(1000)
        webView.scripts().clear()

        client.onPageFinished(webView, PAGE)
        idleMain(1000)

        val scripts = webView.scripts()
        assertFalse(scripts.any(::isViewportSync))
        assertTrue(scripts.any { "window.__blobDownloadHookInstalled = true" in it })
        assertTrue(scripts.any { "window.EwklfSDK = {" in it })
    }

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(activity.webView()).getJavascriptInterface("EwklfBridge") as EwklfBridge

    private fun startScan(activity: MainActivity): Intent {
        // The id passed here comes back as the first argument of the page callback.
        bridgeOf(activity).scanQrCode("scan-1")
        idleMain()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun scanResultReachesThePageCallback() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = launchMain().get()
        val scan = startScan(activity)
        // The scan runs in the portrait capture activity, restricted to QR codes with the
        // orientation locked.
        assertEquals(PortraitCaptureActivity::class.java.name, scan.component!!.className)
        assertEquals("QR_CODE", scan.getStringExtra(Intents.Scan.FORMATS))
        assertTrue(scan.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, false))

        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "hello 二维码"))
        idleMain()

        // The result text is passed as a quoted string with its Chinese characters unescaped and
        // null in the error slot; the call runs only if the page defined the callback.
        assertEquals(
            "window.__ewklfQrCallback && window.__ewklfQrCallback(\"scan-1\", null, \"hello 二维码\");",
            activity.webView().scripts().last(),
        )
    }

    @Test
    fun cancelledScanReportsCancelled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = launchMain().get()
        shadowOf(activity).receiveResult(startScan(activity), Activity.RESULT_CANCELED, null)
        idleMain()
        assertTrue(activity.webView().scripts().last().endsWith("(\"scan-1\", 'cancelled', null);"))
    }

    @Test
    fun refusedCameraReportsPermissionDenied() {
        // CAMERA is not granted here, so the scan first asks for it instead of starting the
        // capture activity.
        val activity = launchMain().get()
        bridgeOf(activity).scanQrCode("scan-2")
        idleMain()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // The denial is fed back under the activity's own request code, which is how the answer is
        // matched to the pending scan.
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        idleMain()

        assertTrue(activity.webView().scripts().last().endsWith("(\"scan-2\", 'permission_denied', null);"))
    }

    @Test
    fun portraitCaptureActivityOpensInPortrait() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = startScan(launchMain().get())
        // setup() takes the capture activity through its lifecycle, and the activity must stay
        // open rather than finish on start.
        val capture = Robolectric.buildActivity(PortraitCaptureActivity::class.java, scan).setup().get()
        assertFalse(capture.isFinishing)
        val info = capture.packageManager.getActivityInfo(capture.componentName, 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, info.screenOrientation)
    }

    @Test
    fun deviceInfoDescribesTheDevice() {
        val activity = launchMain().get()
        val bridge = bridgeOf(activity)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("Phone 9")
        ShadowBuild.setVersionRelease("15")

        val info = JSONObject(bridge.getDeviceInfo())
        assertEquals("a1b2c3", info.getString("deviceId"))
        assertEquals("Acme Phone 9", info.getString("deviceName"))
        assertEquals("Android", info.getString("osType"))
        assertEquals("15", info.getString("osVersion"))

        // A missing ANDROID_ID becomes an empty deviceId, and an empty manufacturer leaves just
        // the model with no leading space.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        ShadowBuild.setManufacturer("")
        val bare = JSONObject(bridge.getDeviceInfo())
        assertEquals("", bare.getString("deviceId"))
        assertEquals("Phone 9", bare.getString("deviceName"))
    }
}
