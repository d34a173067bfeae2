/*
 * Answers WebView's file-chooser, media and geolocation requests for the page. A file request
 * stores the page's callback in shared Compose state, then opens either the page-built capture
 * intent or a system document picker. Media and location requests are settled at once from
 * hasPermission checks, with no prompt from here.
 */
package com.brideria.ewklf

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class FullScreenWebChromeClient(
    private val fileChooserCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val openDocumentsLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard Uri>>,
    private val openDocumentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val viewContext: Context
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Cancel any chooser still waiting before starting a new one.
        fileChooserCallback.value?.onReceiveValue(null)
        // Stored before launching so the next request can cancel it; returning true on every path
        // tells WebView this callback will be answered.
        fileChooserCallback.value = filePathCallback

        val acceptTypes = fileChooserParams.acceptTypes.normalizeAcceptTypes()
        val allowMultiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        if (fileChooserParams.isCaptureEnabled) {
            // If the capture intent cannot launch, the same document picker the plain path uses
            // opens instead.
            try {
                fileChooserLauncher.launch(fileChooserParams.createIntent())
                return true
            } catch (_: Exception) {
                if (allowMultiple) openDocumentsLauncher.launch(acceptTypes) else openDocumentLauncher.launch(acceptTypes)
                return true
            }
        }

        if (allowMultiple) openDocumentsLauncher.launch(acceptTypes) else openDocumentLauncher.launch(acceptTypes)
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Keeps resources that need no app permission plus those whose permission is held; a
        // video-and-audio request with only CAMERA held grants just RESOURCE_VIDEO_CAPTURE.
        val grantedResources = request.resources.filter { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> viewContext.hasPermission(Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> viewContext.hasPermission(Manifest.permission.RECORD_AUDIO)
                else -> true
            }
        }
        if (grantedResources.isNotEmpty()) request.grant(grantedResources.toTypedArray()) else request.deny()
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Either location precision is enough to allow; retain is false, so WebView keeps no
        // decision and asks again on the next prompt.
        val allowed = viewContext.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            viewContext.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        callback?.invoke(origin, allowed, false)
    }
}
