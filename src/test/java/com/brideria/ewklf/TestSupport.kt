package com.brideria.ewklf

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Launches MainActivity as Android does; with [consented] the privacy consent is already stored. */
fun launchMain(consented: Boolean = true): ActivityController<MainActivity> {
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        .edit().putBoolean("privacy_accepted", consented).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idleMain() }
}

fun idleMain(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun MainActivity.webView(): WebView = findWebView(window.decorView)!!

private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}
