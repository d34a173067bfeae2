/*
 * Shared helpers for the Robolectric tests: launching MainActivity with the consent flag preset,
 * running the main looper, finding the WebView, building fake web requests and recording evaluated
 * scripts. Compose dialogs are driven through their semantics tree. A node is found by its text,
 * and then either its click action is invoked or a real tap is dispatched at the measured position
 * of a substring. Most helpers end by idling the main looper so queued work runs before the caller
 * asserts.
 */
package com.brideria.ewklf

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Launches MainActivity as Android does; with [consented] the privacy consent is already stored. */
fun launchMain(consented: Boolean = true): ActivityController<MainActivity> {
    // commit() writes synchronously, so the flag is stored before the activity reads it during
    // setup.
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        .edit().putBoolean("privacy_accepted", consented).commit()
    // setup() runs create, start and resume, and the idle lets the work posted during launch
    // finish.
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idleMain() }
}

/**
 * Runs what the main looper holds. Each test ends with it after changing Compose state: work that
 * Compose's dispatcher left queued at a test's end is dropped, and that dispatcher then stalls.
 */
fun idleMain(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Depth-first search of the activity's view tree; the cast fails if no WebView is attached.
 */
fun MainActivity.webView(): WebView = findView(window.decorView) { it is WebView } as WebView

/**
 * A GET request with no headers; mainFrame decides whether the client treats it as a top-level
 * load.
 */
fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Keeps every script a WebView evaluates (Robolectric's own shadow keeps the last one only). */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Still calls the base shadow so its own last-script tracking keeps working.
        super.evaluateJavascript(script, callback)
    }
}

fun WebView.scripts(): MutableList<String> = Shadow.extract<RecordingShadowWebView>(this).scripts

/**
 * Pre-order walk: a view is tested before its children, the first match in child order wins, and
 * null comes back when nothing matches.
 */
private fun findView(view: View, wanted: (View) -> Boolean): View? = when {
    wanted(view) -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), wanted) }
    else -> null
}

/** The Compose root of the latest dialog's window, read through its semantics tree. */
fun latestDialogRoot(): RootForTest =
    findView(ShadowDialog.getLatestDialog().window!!.decorView) { it is RootForTest } as RootForTest

fun RootForTest.nodes(): List<SemanticsNode> {
    // Flattens the tree root-first, so a node always comes before its children.
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return walk(semanticsOwner.rootSemanticsNode)
}

fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun RootForTest.texts(): List<String> = nodes().flatMap { it.texts() }

fun RootForTest.click(text: String) {
    // Picks a node whose text list holds exactly this string and runs its click action directly,
    // without touch events.
    nodes().first { text in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
    idleMain()
}

/** Taps the first character of [part] in the text that holds it (needs real text metrics: native graphics). */
fun RootForTest.tapText(part: String) {
    val node = nodes().first { node -> node.texts().any { part in it } }
    val layouts = mutableListOf<TextLayoutResult>()
    // The action fills the list with the node's text layout, which gives the character positions.
    node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
    // Bounding box of the first character of part within the node's first text, in the node's own
    // coordinates.
    val box = layouts.first().getBoundingBox(node.texts().first().indexOf(part))
    // Adding the node's position in the root turns the box center into root coordinates for the
    // touch event.
    val x = node.positionInRoot.x + box.center.x
    val y = node.positionInRoot.y + box.center.y
    val time = SystemClock.uptimeMillis()
    // A down and an up at the same point and time form a tap on the root view.
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        (this as View).dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }
    idleMain()
}
