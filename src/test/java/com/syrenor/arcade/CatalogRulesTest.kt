/*
 * Checks the rules behind the catalog data: parsing a cached site.json with its skips and
 * fallbacks, falling back to the bundled seed on bad JSON, score badge colours, score and address
 * formatting, sort-mode cycling and byte sizes. Each catalog case writes the cache file first and
 * then builds a fresh CatalogRepository, so loadLocalCatalog reads that file.
 */
package com.syrenor.arcade

import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes to the same files/catalog/site.json path that sync caches to, so the repository
     * treats this JSON as its cache.
     */
    private fun loadWithCache(json: String): CatalogSnapshot {
        File(app.filesDir, "catalog").mkdirs()
        File(app.filesDir, "catalog/site.json").writeText(json)
        return CatalogRepository(app).loadLocalCatalog()
    }

    /**
     * Only score, scale, folder and html vary. The arguments are positional, so their order must
     * follow GameItem's constructor.
     */
    private fun game(score: Double?, scale: Int, folder: String = "run", html: String = "g.html") =
        GameItem("id", "run", folder, "t", "T", "m", "p", "e", "", score, scale, false, html, null, emptyList())

    @Test
    fun `the cached catalog is parsed with its skips and fallbacks`() {
        val snapshot = loadWithCache(
            """{"generated_at": "2026-01-02", "site": {"score_scale": 50}, "runs": [
              {"run_id": "r1", "model": "raw-name", "evidence": {"model_details": {"display_name": "Shown Name"}},
               "tasks": [
                 {"task_id": "a", "task_name": "A", "html": "a.html", "score": 8, "scale": 10},
                 {"task_id": "b", "task_name": "B", "html": "b.html", "score": null},
                 {"task_id": "c", "task_name": "C", "html": "c.html", "score": "high"},
                 {"task_id": "d", "task_name": "D", "html": "d.html", "failed": true},
                 {"task_id": "e", "task_name": "E", "html": ""}]},
              {"run_id": "r2", "folder": "f2", "model": "plain", "evidence": {"model_details": {"display_name": " "}},
               "tasks": [{"task_id": "x", "task_name": "X", "html": "x.html", "score": 40}]}]}"""
        )
        assertEquals("Cached catalog", snapshot.source)
        // Task D, marked failed, and task E, with empty html, are dropped. B and C are kept even
        // though their scores are null or not a number.
        assertEquals(listOf("A", "B", "C", "X"), snapshot.games.map { it.taskName })
        val (a, b, c, x) = snapshot.games
        // A task's own scale wins, otherwise the site's score_scale applies: 10 for A, 50 for B
        // and X.
        assertEquals(listOf(10, 50, 50), listOf(a.scale, b.scale, x.scale))
        assertEquals(listOf(8.0, null, null), listOf(a.score, b.score, c.score))
        // A non-blank display_name replaces the raw model. The blank one in r2 falls back to
        // "plain".
        assertEquals(listOf("Shown Name", "plain"), listOf(a.model, x.model))
        // runFolder is the run's folder when one is given, otherwise its run_id.
        assertEquals(listOf("r1", "f2"), listOf(a.runFolder, x.runFolder))
    }

    @Test
    fun `a corrupt cache falls back to the bundled seed`() {
        val snapshot = loadWithCache("{ not json")
        assertEquals("Bundled catalog", snapshot.source)
        // The seed holds five games. The screen lists four because one of them is a utility page.
        assertEquals(5, snapshot.games.size)
    }

    @Test
    fun `score colours blend over the scale and pick readable text`() {
        // Covers a null score and scores below zero, inside and above the scale. badgeFg then
        // picks white or dark text for a dark or light background.
        assertEquals(Color.parseColor("#2A2851"), ScoreColors.badgeBg(null, 100))
        assertEquals(Color.rgb(255, 132, 64), ScoreColors.badgeBg(-5.0, 100))
        assertEquals(Color.rgb(155, 136, 223), ScoreColors.badgeBg(75.0, 100))
        assertEquals(Color.rgb(64, 28, 190), ScoreColors.badgeBg(150.0, 100))
        assertEquals(Color.WHITE, ScoreColors.badgeFg(Color.rgb(64, 28, 190)))
        assertEquals(Color.parseColor("#100E2B"), ScoreColors.badgeFg(Color.rgb(246, 244, 255)))
    }

    @Test
    fun `game scores and urls are formatted`() {
        // Scores on a scale of 100 show whole numbers and those on a scale of 10 show one decimal:
        // 87.6 becomes "88" and 7.25 becomes "7.3".
        assertEquals("88", game(87.6, 100).formattedScore())
        assertEquals("7.3", game(7.25, 10).formattedScore())
        assertEquals("—", game(null, 100).formattedScore())
        // The folder and html segments are percent-encoded, so the slash inside html becomes %2F
        // instead of adding a path level.
        assertEquals(
            "https://catalog-site.example/e/_runs/my%20run/a%2Fb.html",
            game(1.0, 100, folder = "my run", html = "a/b.html").htmlUrl
        )
    }

    @Test
    fun `sort modes cycle and sizes are formatted`() {
        // next() cycles BEST to NEWEST, NEWEST to AZ and AZ back to BEST.
        assertEquals(listOf(SortMode.NEWEST, SortMode.AZ, SortMode.BEST), SortMode.entries.map { it.next() })
        // Kilobytes are shown without decimals (1 536 bytes is "1 KB") and megabytes with one (1
        // 572 864 bytes is "1.5 MB").
        assertEquals(
            listOf("512 B", "1 KB", "1.5 MB"),
            listOf(512L, 1_536L, 1_572_864L).map { CatalogRepository.formatBytes(it) }
        )
    }
}
