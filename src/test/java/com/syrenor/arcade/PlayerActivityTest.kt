/*
 * Checks PlayerActivity on a small game page written into the app's files dir. It covers the title
 * bar, the address the WebView loads, what the request interceptor returns, the pad's labels and
 * the key events it injects, and the mute, pad, rotate, reload and exit buttons. build sends the
 * same extras MainActivity does. player is set up lazily on first use, and webView and overlay are
 * read from it. Injected keys are checked through the last JavaScript the WebView was asked to
 * evaluate.
 */
package com.syrenor.arcade

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written when the test instance is built, so the file exists before any activity reads the
     * path. The page listens for keydown.
     */
    private val gameFile = File(app.filesDir, "games/run/game.html").apply {
        parentFile!!.mkdirs()
        writeText("<!doctype html><canvas></canvas><script>addEventListener('keydown', e => {});</script>")
    }
    /**
     * The address the player loads for this file, which the interceptor answers with the file's
     * content.
     */
    private val gameUrl = "https://local.syrenor.invalid/game.html"

    /**
     * The default keys mix one arrow, Space, two letters and a digit, which exercises both pad
     * groups and the mute key.
     */
    private fun build(path: String, keys: List<String> = listOf("ArrowLeft", "Space", "KeyZ", "KeyM", "Digit1")):
        ActivityController<PlayerActivity> = Robolectric.buildActivity(
            PlayerActivity::class.java,
            Intent(app, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_TITLE, "Asteroid Dodge")
                .putExtra(PlayerActivity.EXTRA_MODEL, "Aurora 7B")
                .putExtra(PlayerActivity.EXTRA_HTML_PATH, path)
                .putStringArrayListExtra(PlayerActivity.EXTRA_KEYS, ArrayList(keys))
        )

    /**
     * setup takes the activity through create, start and resume before the views are read.
     */
    private val player by lazy { build(gameFile.absolutePath).setup().get() }
    private val webView by lazy { player.findViewById<WebView>(R.id.game_webview) }
    private val overlay by lazy { player.findViewById<FrameLayout>(R.id.gamepad_overlay) }

    private fun click(id: Int) = player.findViewById<View>(id).performClick()

    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    /**
     * Only TextView children are counted, in layout order.
     */
    private fun labels(grid: View) = (0 until (grid as ViewGroup).childCount)
        .mapNotNull { (grid.getChildAt(it) as? TextView)?.text?.toString() }

    /**
     * Calls the WebViewClient's shouldInterceptRequest directly with a minimal main-frame GET. !!
     * makes a null answer fail the test.
     */
    private fun intercept(url: String) = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })!!

    @Test
    fun `opens the game with its title and the local url, in the player theme`() {
        assertEquals("Asteroid Dodge", player.findViewById<TextView>(R.id.player_title).text)
        assertEquals("Aurora 7B · SyreNor Studio · Offline", player.findViewById<TextView>(R.id.player_subtitle).text)
        assertEquals(gameUrl, shadowOf(webView).lastLoadedUrl)
        assertEquals(R.style.Theme_SyreNorArcade_Player, app.packageManager.getActivityInfo(player.componentName, 0).theme)
    }

    @Test
    fun `the interceptor serves the game and bundled three js and blocks the rest`() {
        val page = intercept(gameUrl)
        assertEquals(200, page.statusCode)
        assertEquals(gameFile.readText(), page.data.reader().readText())
        // three.js is served from the app's bundled copy with a JavaScript MIME type, not fetched
        // from the network.
        val three = intercept("https://cdn.jsdelivr.net/npm/three@0.160.0/build/three.module.js")
        assertEquals(200 to "application/javascript", three.statusCode to three.mimeType)
        assertTrue(three.data.reader().readText().contains("WebGLRenderer"))
        // A path that climbs out with ".." is refused, and so is the catalog site's own page
        // address.
        assertEquals(403, intercept("https://cdn.jsdelivr.net/npm/three@0.160.0/../../secret.js").statusCode)
        assertEquals(403, intercept("https://catalog-site.example/e/_runs/run/game.html").statusCode)
    }

    @Test
    fun `the pad sends key presses for the task's keys to the page`() {
        assertEquals(View.VISIBLE, overlay.visibility)
        // A single arrow key in the task still gives the full four-way pad.
        assertEquals(listOf("UP", "LT", "RT", "DN"), labels(overlay.getChildAt(0)))
        val actions = overlay.getChildAt(1) as ViewGroup
        // Space shows as FIRE, KeyZ as Z and Digit1 as 1. ArrowLeft goes to the pad and KeyM to
        // the mute button, so neither gets an action button.
        assertEquals(listOf("FIRE", "Z", "1"), labels(actions))
        // Touch down injects a keydown and touch up a keyup for the same key code.
        actions.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(lastScript().contains("'keydown'") && lastScript().contains("\"KeyZ\""))
        actions.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertTrue(lastScript().contains("'keyup'") && lastScript().contains("\"KeyZ\""))
    }

    @Test
    fun `the pad keeps at most six action keys and falls back to four defaults`() {
        fun actionLabels(keys: List<String>) =
            FrameLayout(app).also { TouchGamepadOverlay.attach(it, keys) { _, _ -> } }.let { labels(it.getChildAt(1)) }
        // Seven distinct letters plus a repeated KeyA yield only the first six buttons.
        assertEquals(listOf("A", "B", "C", "D", "E", "F"), actionLabels("ABCDEFG".map { "Key$it" } + "KeyA"))
        // None of these keys gives an action button, so the four defaults appear.
        assertEquals(listOf("SPACE", "Z", "X", "ENTER"), actionLabels(listOf("ArrowUp", "KeyM", "F5")))
    }

    @Test
    fun `mute sends M to the page, dispatched once so window listeners see it once`() {
        click(R.id.btn_mute)
        assertTrue(lastScript().contains("'keyup'") && lastScript().contains("\"KeyM\""))
        // Exactly one dispatchEvent call in the script means a window listener receives the key
        // once.
        assertEquals(1, Regex("""\.dispatchEvent\(""").findAll(lastScript()).count())
        assertEquals("Muted", player.findViewById<TextView>(R.id.btn_mute).text)
    }

    @Test
    fun `the pad button hides and shows the pad`() {
        click(R.id.btn_toggle_pad)
        assertEquals(View.GONE, overlay.visibility)
        click(R.id.btn_toggle_pad)
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test
    fun `rotate flips between landscape and portrait`() {
        click(R.id.btn_rotate)
        // The player starts in sensor landscape, so the first toggle goes to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.requestedOrientation)
        click(R.id.btn_rotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
    }

    @Test
    fun `reload loads the game again and exit finishes`() {
        // The WebView is pointed elsewhere first, so a passing check proves reload loaded the game
        // again.
        webView.loadUrl("about:blank")
        click(R.id.btn_reload)
        assertEquals(gameUrl, shadowOf(webView).lastLoadedUrl)
        click(R.id.btn_exit)
        assertTrue(player.isFinishing)
    }

    @Test
    fun `a missing or blank game path finishes with a message`() {
        // Only create is run because the activity finishes during onCreate. Each controller is
        // destroyed before the next path is tried.
        for (path in listOf(File(app.filesDir, "none.html").absolutePath, " ")) {
            val controller = build(path).create()
            assertEquals("Game file not found on device.", ShadowToast.getTextOfLatestToast())
            assertTrue(controller.get().isFinishing)
            controller.destroy()
        }
    }
}
