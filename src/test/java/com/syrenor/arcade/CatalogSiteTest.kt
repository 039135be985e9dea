/*
 * Runs MainActivity against a local HTTPS server serving a site root, either stubs/site or a
 * temporary one built by siteWith. It checks that sync, save, delete, the pack and play change
 * both the screen and the files the repository keeps. Clicks queue work on the activity's worker
 * thread, and waitUntil drives the main looper until the posted result shows in a toast, row or
 * status line. A second repository on the same application reads the same files the activity
 * writes, and the server is stopped after each test.
 */
package com.syrenor.arcade

import android.view.View
import android.widget.TextView
import catalog.CatalogSiteServer
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Sync, save, delete, pack and play against the catalog website stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class CatalogSiteTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until a test starts a server, and stopServer allows for that.
     */
    private var server: HttpsServer? = null
    /**
     * Shares the application's files dir with the activity's own repository, so both see the same
     * saved games.
     */
    private val repository by lazy { CatalogRepository(app) }

    private fun serve(root: Path = Path.of("stubs/site")): MainActivity {
        server = CatalogSiteServer.start(root)
        return launchMain()
    }

    /** A site root holding only the given files. */
    private fun siteWith(vararg files: Pair<String, String>): Path {
        // Built under cacheDir, apart from the files dir where the catalog and saved games live.
        val root = File(app.cacheDir, "site").toPath()
        files.forEach { (name, body) -> root.resolve(name).toFile().apply { parentFile.mkdirs() }.writeText(body) }
        return root
    }

    /**
     * Reloads the catalog on each call, so it reflects a cache that a sync has written.
     */
    private fun seedGame(title: String) = repository.loadLocalCatalog().games.first { it.taskName == title }

    private fun status(screen: MainActivity) = screen.findViewById<TextView>(R.id.status_line).text.toString()

    @After
    fun stopServer() {
        server?.stop(0)
    }

    @Test
    fun `sync replaces the seed with the site's games and caches them`() {
        val screen = serve()
        screen.findViewById<View>(R.id.btn_sync).performClick()
        // The status line only changes once the sync result has been posted back, so it serves as
        // the completion signal.
        waitUntil { status(screen).startsWith("Synced from arcade-catalog.example · 2026-11-30 · 5 games") }
        assertTrue("Pixel Pong" in screen.titles())
        assertTrue(File(app.filesDir, "catalog/site.json").isFile)
        // A fresh launch reads the cache that sync wrote, so the source becomes the cached catalog
        // with the same date.
        assertTrue(status(launchMain()).startsWith("Cached catalog · 2026-11-30"))
    }

    @Test
    fun `saving a row writes its page and thumbnail and shows it offline`() {
        val screen = serve()
        screen.row("Asteroid Dodge").findViewById<View>(R.id.btn_save).performClick()
        // The button turns to delete only after the download callback has refreshed the list.
        waitUntil { screen.row("Asteroid Dodge").text(R.id.btn_save) == screen.getString(R.string.action_delete) }
        val game = seedGame("Asteroid Dodge")
        assertTrue(repository.isSavedOffline(game))
        assertTrue(repository.localThumbFile(game)!!.isFile)
        assertEquals(View.VISIBLE, screen.row("Asteroid Dodge").findViewById<View>(R.id.badge_offline).visibility)
        // The saved total covers the page and thumbnail the stub site serves for this game.
        assertTrue(status(screen).endsWith("· 1 saved (1 KB)"))
        screen.findViewById<View>(R.id.tab_offline).performClick()
        assertEquals(listOf("Asteroid Dodge"), screen.titles())
    }

    @Test
    fun `delete removes the saved page and thumbnail`() {
        // The server is started without launching, so the game can be downloaded before the
        // activity first reads the saved state.
        server = CatalogSiteServer.start(Path.of("stubs/site"))
        val game = seedGame("Asteroid Dodge")
        repository.downloadGame(game)
        val screen = launchMain()
        // Deletion runs synchronously on the main thread, so the file checks need no wait.
        screen.row("Asteroid Dodge").findViewById<View>(R.id.btn_save).performClick()
        assertFalse(repository.localHtmlFile(game).exists())
        assertFalse(repository.localThumbFile(game)!!.exists())
        assertEquals(screen.getString(R.string.action_save), screen.row("Asteroid Dodge").text(R.id.btn_save))
    }

    @Test
    fun `failed downloads and syncs tell the user and change nothing`() {
        // site.js holds HTML instead of data, so sync fails. Only Brick Breaker's page exists, so
        // Asteroid Dodge gets a 404, while Brick Breaker's save fails with the "empty" message.
        val screen = serve(siteWith("data/site.js" to "window.FORGE_SITE_DATA = <html>down</html>;",
            "e/_runs/aurora-march/brick-breaker.html" to "x".repeat(64)))
        screen.findViewById<View>(R.id.btn_sync).performClick()
        // The toast count is the signal because a failed sync changes nothing else on screen.
        waitUntil { ShadowToast.shownToastCount() == 1 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sync failed"))
        assertTrue(status(screen).startsWith("Bundled catalog"))
        assertFalse(File(app.filesDir, "catalog/site.json").exists())

        screen.row("Asteroid Dodge").findViewById<View>(R.id.btn_save).performClick()
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("HTTP 404 for ${seedGame("Asteroid Dodge").htmlUrl}"))
        screen.row("Brick Breaker").findViewById<View>(R.id.btn_save).performClick()
        waitUntil { ShadowToast.shownToastCount() == 3 }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("empty for Brick Breaker"))
        assertFalse(repository.localHtmlFile(seedGame("Brick Breaker")).exists())
        // Neither failed save leaves a file counted as saved.
        assertEquals(0, repository.savedCount(repository.loadLocalCatalog().games))
    }

    @Test
    fun `the pack saves every shown game not saved yet`() {
        val screen = serve()
        // Snake Trail is saved before the click, so the pack downloads only the other three of the
        // four shown rows.
        repository.downloadGame(seedGame("Snake Trail"))
        screen.findViewById<View>(R.id.btn_pack).performClick()
        val banner = screen.findViewById<View>(R.id.progress_banner)
        // The banner is shown at once on the main thread, before the worker posts anything.
        assertEquals(View.VISIBLE, banner.visibility)
        waitUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("Saved 3 games, 0 failed", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, banner.visibility)
        // The progress text keeps its last message after the banner hides, so it shows the final
        // count.
        assertTrue(screen.findViewById<TextView>(R.id.progress_text).text.startsWith("Saving 3 of 3"))
        assertEquals(4, repository.savedCount(repository.loadLocalCatalog().games))
    }

    @Test
    fun `play opens a saved game and saves an unsaved one first`() {
        val screen = serve()
        val snake = seedGame("Snake Trail")
        repository.downloadGame(snake)
        // The game is already saved, so startActivity runs synchronously and no wait is needed.
        screen.row("Snake Trail").findViewById<View>(R.id.btn_play).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("Snake Trail", intent.getStringExtra(PlayerActivity.EXTRA_TITLE))
        assertEquals("borealis-large", intent.getStringExtra(PlayerActivity.EXTRA_MODEL))
        assertEquals(repository.localHtmlFile(snake).absolutePath, intent.getStringExtra(PlayerActivity.EXTRA_HTML_PATH))
        assertEquals(snake.keys, intent.getStringArrayListExtra(PlayerActivity.EXTRA_KEYS))

        // Cube Runner is not saved, so the player starts from the download callback. That is why
        // the test waits on peekNextStartedActivity.
        screen.row("Cube Runner").findViewById<View>(R.id.btn_play).performClick()
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        assertTrue(repository.isSavedOffline(seedGame("Cube Runner")))
        assertEquals("Cube Runner", shadowOf(screen).nextStartedActivity.getStringExtra(PlayerActivity.EXTRA_TITLE))
    }
}
