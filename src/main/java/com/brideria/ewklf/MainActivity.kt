package com.brideria.ewklf

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brideria.ewklf.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remote WebView debugging is on only when the app is built debuggable.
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
        // Light appearance draws dark icons, so they stay visible on the white bars set above.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
        // Content is laid out inside the system bars, not drawn behind them.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, true)
        setContent {
            MyApplicationTheme {
                FullScreenWebView(
                    url = "https://webapp.example/?state=ewklf#/",
                )
            }
        }
    }
}
