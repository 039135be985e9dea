/*
 * Runs one HTML5 game stored on the device in a full-screen WebView, and keeps every page request
 * on the device. onCreate checks the file path from the intent, wires the toolbar buttons and the
 * touch gamepad, then loads a fixed local URL. The WebViewClient answers that URL with the file's
 * bytes, maps three.js CDN URLs to bundled assets, and returns 403 for everything else. Gamepad
 * taps and the mute button reach the game as synthetic keyboard events injected by script.
 * htmlFile is the state shared between onCreate and the interceptor, so it must be set before the
 * first load.
 */
package com.syrenor.arcade

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import org.json.JSONObject

/**
 * Full-screen HTML5 game player rendered in an embedded WebView.
 *
 * OFFLINE CONTRACT (two layers, both enforced):
 *  1. The game HTML file is loaded ONLY through
 *     [WebViewClient.shouldInterceptRequest], which serves it as a
 *     https://local.syrenor.invalid/ document. Three.js requests to the
 *     jsDelivr URL are satisfied from the bundled assets/three/ files.
 *  2. Every other request is blocked with a 403 before it leaves the device.
 *
 * JavaScript is enabled for the game to run; file:// and content:// access,
 * DOM storage and databases are disabled.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * These views are assigned only after the file check passes, so on the early-exit path they
     * stay uninitialized.
     */
    private lateinit var webView: WebView
    private lateinit var gamepadOverlay: FrameLayout
    private lateinit var btnTogglePad: TextView
    private lateinit var btnMute: TextView

    /**
     * The interceptor reads this on every page request; while it is null, the game URL gets a 403.
     */
    private var htmlFile: File? = null
    /**
     * This tracks only how many times the button was tapped; the page's real sound state is never
     * read back.
     */
    private var muted = false
    private var padVisible = false
    /**
     * This mirrors the orientation last requested, so the rotate button can flip between sensor
     * landscape and fixed portrait.
     */
    private var isLandscape = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        hideSystemBars()

        val title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name)
        val model = intent.getStringExtra(EXTRA_MODEL) ?: ""
        val htmlPath = intent.getStringExtra(EXTRA_HTML_PATH) ?: ""
        val keys: List<String> = intent.getStringArrayListExtra(EXTRA_KEYS) ?: arrayListOf()

        val file = File(htmlPath)
        // A blank path or a path that is not a regular file, such as a directory or a missing
        // file, leaves htmlFile null.
        htmlFile = if (htmlPath.isBlank() || !file.isFile) null else file
        if (htmlFile == null) {
            Toast.makeText(this, "Game file not found on device.", Toast.LENGTH_SHORT).show()
            finish()
            // finish() does not stop onCreate, so the return is needed to skip the view setup and
            // the load below.
            return
        }

        // Start in landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        isLandscape = true

        findViewById<TextView>(R.id.player_title).text = title
        findViewById<TextView>(R.id.player_subtitle).text =
            if (model.isNotBlank()) "$model · SyreNor Studio · Offline"
            else "SyreNor Studio · Offline"

        webView = findViewById(R.id.game_webview)
        gamepadOverlay = findViewById(R.id.gamepad_overlay)
        btnTogglePad = findViewById(R.id.btn_toggle_pad)
        btnMute = findViewById(R.id.btn_mute)

        configureWebView()

        // Each press and release on the overlay is forwarded as a keydown or keyup in the page.
        TouchGamepadOverlay.attach(gamepadOverlay, keys) { def, down ->
            dispatchSyntheticKey(def, down)
        }
        // The pad starts visible only when the intent supplied keys; with an empty list it starts
        // hidden but can still be toggled on.
        padVisible = keys.isNotEmpty()
        updatePadVisibility()

        findViewById<TextView>(R.id.btn_exit).setOnClickListener { finish() }
        btnTogglePad.setOnClickListener {
            padVisible = !padVisible
            updatePadVisibility()
        }
        btnMute.setOnClickListener {
            muted = !muted
            // Send an M key press to the page to toggle its sound.
            dispatchSyntheticKey(TouchGamepadOverlay.KeyDef("M", "KeyM", "m", 77), true)
            dispatchSyntheticKey(TouchGamepadOverlay.KeyDef("M", "KeyM", "m", 77), false)
            btnMute.text = if (muted) "Muted" else getString(R.string.player_mute)
        }
        findViewById<TextView>(R.id.btn_rotate).setOnClickListener {
            isLandscape = !isLandscape
            requestedOrientation = if (isLandscape)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        findViewById<TextView>(R.id.btn_reload).setOnClickListener {
            // A reload goes back through the interceptor, which reopens the file, so any changes
            // on disk are picked up.
            webView.loadUrl(LOCAL_GAME_URL)
        }

        webView.loadUrl(LOCAL_GAME_URL)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = false
        s.databaseEnabled = false
        s.allowFileAccess = false
        s.allowContentAccess = false
        // Lets game audio start without a tap inside the page.
        s.mediaPlaybackRequiresUserGesture = false
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.cacheMode = WebSettings.LOAD_NO_CACHE

        // Swallow page console messages.
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks each message as handled, so nothing is logged.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = true
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // A request without a URL is refused rather than passed through.
                val url = request?.url?.toString() ?: return blockedResponse()
                // Our own game HTML — the sanctioned local load.
                if (url == LOCAL_GAME_URL || url.startsWith(LOCAL_GAME_URL + "?")) {
                    val f = htmlFile ?: return blockedResponse()
                    return WebResourceResponse(
                        "text/html", "utf-8", 200, "OK",
                        mapOf(
                            "Cache-Control" to "no-store",
                            "Cross-Origin-Resource-Policy" to "same-origin"
                        ),
                        FileInputStream(f)
                    )
                }
                // Three.js from the bundled archive — the sanctioned CDN host.
                val three = extractThreeAssetPath(url)
                if (three != null) {
                    // An asset that is missing or fails to open falls through to the 403 below
                    // instead of throwing.
                    val stream = runCatching { assets.open("three/$three") }.getOrNull()
                    if (stream != null) {
                        // For example, build/three.module.js is served as application/javascript,
                        // and an unknown extension such as .png is served as
                        // application/octet-stream.
                        val mime = when {
                            three.endsWith(".js") || three.endsWith(".mjs") -> "application/javascript"
                            three.endsWith(".wasm") -> "application/wasm"
                            three.endsWith(".json") -> "application/json"
                            else -> "application/octet-stream"
                        }
                        // The page's origin is the local host, so the CDN host is a different
                        // origin; the wildcard header lets module scripts and fetches from it pass
                        // CORS checks.
                        return WebResourceResponse(
                            mime, "utf-8", 200, "OK",
                            mapOf(
                                "Access-Control-Allow-Origin" to "*",
                                "Cache-Control" to "public, max-age=86400"
                            ),
                            stream
                        )
                    }
                }
                // Everything else is blocked before any bytes leave the device.
                return blockedResponse()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Block any attempt to navigate off the local game page.
                val url = request?.url?.toString() ?: return true
                // Returning true cancels the navigation, so only URLs that begin with the local
                // game URL may load in the view.
                return !url.startsWith(LOCAL_GAME_URL)
            }
        }
    }

    /**
     * Maps a jsDelivr three.js URL to the path of the bundled file under
     * assets/three/, rejecting empty paths and traversal.
     */
    private fun extractThreeAssetPath(url: String): String? {
        // The query and fragment are removed first, so they can never become part of the asset
        // path.
        val clean = url.substringBefore('?').substringBefore('#')
        val marker = "cdn.jsdelivr.net/npm/three@"
        val idx = clean.indexOf(marker)
        if (idx < 0) return null
        // Whatever version follows three@ is ignored; only the text after the next slash is kept,
        // so a URL ending in three@ any version then /build/three.module.js yields
        // build/three.module.js.
        val after = clean.substring(idx + marker.length)
        val slash = after.indexOf('/')
        if (slash < 0) return null
        // Extra leading slashes, as in three@v//build/x.js, are trimmed so the path stays relative
        // to assets/three/.
        val suffix = after.substring(slash + 1).trimStart('/')
        // Any path containing two dots is rejected, which also rejects some harmless file names.
        if (suffix.isEmpty() || suffix.contains("..")) return null
        return suffix
    }

    /**
     * The empty body with a wildcard origin lets cross-origin requests from the page see a 403
     * status rather than a CORS failure.
     */
    private fun blockedResponse(): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", 403, "Blocked offline",
        mapOf("Access-Control-Allow-Origin" to "*"),
        ByteArrayInputStream(ByteArray(0))
    )

    // Synthesize real key events inside the WebView page.
    private fun dispatchSyntheticKey(def: TouchGamepadOverlay.KeyDef, down: Boolean) {
        val type = if (down) "keydown" else "keyup"
        // JSONObject.quote turns key and code into quoted, escaped JavaScript string literals;
        // keyCode is an Int, so it is inserted as is. The event is dispatched once, on the focused
        // element or the document, and bubbles from there, so each listener sees it once.
        val script = """
            (function(){
              var ev = new KeyboardEvent('$type', {
                key: ${JSONObject.quote(def.key)},
                code: ${JSONObject.quote(def.code)},
                keyCode: ${def.keyCode},
                which: ${def.keyCode},
                bubbles: true,
                cancelable: true
              });
              var target = document.activeElement && document.activeElement !== document.body
                ? document.activeElement : document;
              target.dispatchEvent(ev);
            })();
        """.trimIndent()
        // The script runs asynchronously, and its result is discarded.
        webView.evaluateJavascript(script, null)
    }

    private fun updatePadVisibility() {
        // GONE also removes the overlay from layout, so it takes no space while hidden.
        gamepadOverlay.visibility = if (padVisible) View.VISIBLE else View.GONE
        btnTogglePad.setBackgroundResource(
            if (padVisible) R.drawable.bg_btn_primary else R.drawable.bg_btn_dark
        )
    }

    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe brings the bars back only briefly, after which they hide again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The bars are hidden again here because they can reappear while the activity is in the
        // background.
        hideSystemBars()
        webView.onResume()
    }

    override fun onDestroy() {
        // The check covers the early finish() in onCreate, where webView was never assigned.
        if (::webView.isInitialized) {
            // The game page is unloaded first so its scripts and audio stop before the view is
            // destroyed.
            webView.loadUrl("about:blank")
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * These keys are the intent extras onCreate reads; a missing title, model or key list
         * falls back to a default, while a missing html_path closes the activity.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_MODEL = "model"
        const val EXTRA_HTML_PATH = "html_path"
        const val EXTRA_KEYS = "keys"

        // Local origin served entirely by shouldInterceptRequest.
        private const val LOCAL_GAME_URL = "https://local.syrenor.invalid/game.html"
    }
}
