/*
 * Receives base64 file content from page JavaScript through a WebView JavaScript interface. It
 * decodes the content on a new thread, writes it to the public Downloads folder via
 * saveToDownloads, and reports success or failure with a toast.
 */
package com.brideria.ewklf

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import kotlin.concurrent.thread
import java.io.IOException

/**
 * JS 调用 Android 的桥接：
 * - 接收 base64 内容，保存到公共下载目录（Download）
 */
class BlobDownloadBridge(private val context: Context) {
    @JavascriptInterface
    fun onBlobDownloaded(
        base64Data: String,
        fileName: String?,
        mimeType: String?
    ) {
        if (base64Data.isBlank()) return

        val safeName = sanitizeFileName(fileName.orEmpty())
        // A null or blank MIME type both become application/octet-stream.
        val safeMime = mimeType?.ifBlank { "application/octet-stream" } ?: "application/octet-stream"

        // 后台保存，避免阻塞 JS 回调线程
        thread {
            try {
                // Bad base64 throws IllegalArgumentException, and a failed write surfaces from
                // saveToDownloads as IOException.
                val bytes = Base64.decode(base64Data, Base64.DEFAULT)
                saveToDownloads(context, safeName, safeMime, bytes)
                showToast(context, "已保存到下载目录: $safeName")
            } catch (e: IllegalArgumentException) {
                showToast(context, "保存失败: 数据格式错误")
            } catch (e: IOException) {
                showToast(context, "保存失败: 无法写入文件")
            }
        }
    }
}
