/*
 * Gives page JavaScript two native calls. scanQrCode hands the page's callback id to a handler
 * supplied by the host. getDeviceInfo returns a JSON string with the Android ID, manufacturer plus
 * model, a fixed "Android" OS type and the release version.
 */
package com.brideria.ewklf

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * JS 与原生能力桥接：
 * - 提供扫码回调与系统设备信息
 */
class EwklfBridge(
    private val context: Context,
    private val onScanQrCode: (String) -> Unit,
) {
    @JavascriptInterface
    fun scanQrCode(callbackId: String) {
        // 回到主线程执行扫码回调
        Handler(Looper.getMainLooper()).post {
            onScanQrCode(callbackId)
        }
    }

    @JavascriptInterface
    fun getDeviceInfo(): String {
        val androidId =
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            ).orEmpty()
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val osVersion = Build.VERSION.RELEASE.orEmpty()
        return JSONObject()
            .apply {
                put("deviceId", androidId)
                put("deviceName", deviceName)
                put("osType", "Android")
                put("osVersion", osVersion)
            }.toString()
    }
}
