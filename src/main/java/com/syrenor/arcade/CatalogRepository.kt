/*
 * Keeps a game catalog and offline copies of game pages and thumbnails under the app's private
 * files directory. The catalog is read from a cached JSON file, then a bundled asset, and is
 * refreshed by downloading a script, reducing it to JSON and parsing it before anything is written
 * to the cache. Each GameItem maps to an HTML path and an optional thumbnail path built from
 * sanitized segments, so downloads, deletes and lookups all resolve the same files. Thumbnails are
 * looked up in memory by game id, then on disk, then on the network.
 */
package com.syrenor.arcade

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class CatalogRepository(private val context: Context) {

    private val catalogFile = File(context.filesDir, "catalog/site.json")
    private val gamesRoot = File(context.filesDir, "games")
    private val thumbsRoot = File(context.filesDir, "thumbs")
    /**
     * LruCache's default sizeOf counts entries, so this holds up to 64 bitmaps whatever their
     * pixel size.
     */
    private val memoryThumbs = LruCache<String, Bitmap>(64)

    /**
     * Creates the three roots up front so later writes have parent directories; mkdirs results are
     * ignored.
     */
    init {
        catalogFile.parentFile?.mkdirs()
        gamesRoot.mkdirs()
        thumbsRoot.mkdirs()
    }

    /**
     * A return inside the inline runCatching exits this method, while a read or parse failure is
     * swallowed, so a corrupt cache falls through to the bundled asset.
     */
    fun loadLocalCatalog(): CatalogSnapshot {
        if (catalogFile.isFile) {
            runCatching {
                return parseCatalogJson(catalogFile.readText(Charsets.UTF_8), "Cached catalog")
            }
        }
        runCatching {
            context.assets.open("seed_site.json").use { input ->
                return parseCatalogJson(input.bufferedReader(Charsets.UTF_8).readText(), "Bundled catalog")
            }
        }
        // Scale 100 matches the parser's default when the site object is absent.
        return CatalogSnapshot(generatedAt = "", scale = 100, games = emptyList(), source = "Empty")
    }

    /**
     * Parsing happens before the write, so a network, HTTP or JSON failure throws and leaves the
     * cached catalog untouched. The cache stores the stripped JSON, which loadLocalCatalog parses
     * directly.
     */
    @Throws(IOException::class, JSONException::class)
    fun syncFromWebsite(): CatalogSnapshot {
        val raw = fetchText("https://arcade-catalog.example/data/site.js")
        val json = stripSiteJsPrefix(raw)
        val snapshot = parseCatalogJson(json, "Synced from arcade-catalog.example")
        atomicWrite(catalogFile, json.toByteArray(Charsets.UTF_8))
        return snapshot
    }

    fun localHtmlFile(game: GameItem): File {
        return File(File(gamesRoot, safeSegment(game.runFolder)), safeSegment(game.htmlFile))
    }

    /**
     * Returns null when the game has no screenshot name; the run folder prefix separates
     * thumbnails with the same name from different runs.
     */
    fun localThumbFile(game: GameItem): File? {
        val name = game.screenshotFile?.takeIf { it.isNotBlank() } ?: return null
        return File(thumbsRoot, "${safeSegment(game.runFolder)}_${safeSegment(name)}")
    }

    fun isSavedOffline(game: GameItem): Boolean {
        val file = localHtmlFile(game)
        return file.isFile && file.length() > 64L
    }

    /**
     * Checks the file system once per game on every call.
     */
    fun savedCount(games: List<GameItem>): Int = games.count { isSavedOffline(it) }

    /**
     * Sums every file under the games root, including any leftover hidden temp files.
     */
    fun savedTotalBytes(): Long {
        if (!gamesRoot.exists()) return 0L
        return gamesRoot.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }

    @Throws(IOException::class)
    fun downloadGame(game: GameItem): File {
        val bytes = fetchBytes(game.htmlUrl)
        // Rejected before writing, so an existing saved copy stays intact; 64 bytes or less is
        // rejected, since isSavedOffline would not count such a file as saved.
        if (bytes.size <= 64) {
            throw IOException("Downloaded HTML file was empty for ${game.taskName}")
        }
        val target = localHtmlFile(game)
        atomicWrite(target, bytes)

        // A thumbnail is fetched only if the game has both a URL and a local name and none is on
        // disk yet; its failures are ignored so the game download still succeeds.
        val thumbUrl = game.screenshotUrl
        val thumbFile = localThumbFile(game)
        if (thumbUrl != null && thumbFile != null && !thumbFile.isFile) {
            runCatching {
                val thumbBytes = fetchBytes(thumbUrl)
                if (thumbBytes.isNotEmpty()) {
                    atomicWrite(thumbFile, thumbBytes)
                }
            }
        }
        return target
    }

    /**
     * Delete results are ignored; the memory entry is evicted so getCachedThumbnail cannot keep
     * serving a removed thumbnail.
     */
    fun removeOfflineGame(game: GameItem) {
        val file = localHtmlFile(game)
        if (file.isFile) file.delete()
        val thumb = localThumbFile(game)
        if (thumb != null && thumb.isFile) thumb.delete()
        memoryThumbs.remove(game.id)
    }

    fun getCachedThumbnail(game: GameItem): Bitmap? {
        memoryThumbs.get(game.id)?.let { return it }
        val file = localThumbFile(game) ?: return null
        if (!file.isFile) return null
        return decodeSampled(file.readBytes())?.also { memoryThumbs.put(game.id, it) }
    }

    /**
     * Uses shorter timeouts than fetchBytes' 10 s and 20 s defaults.
     */
    fun fetchThumbnail(game: GameItem, allowNetwork: Boolean): Bitmap? {
        getCachedThumbnail(game)?.let { return it }
        if (!allowNetwork) return null
        val url = game.screenshotUrl ?: return null
        return runCatching {
            val bytes = fetchBytes(url, connectTimeout = 4500, readTimeout = 6000)
            // Decoding first means undecodable bytes are never saved; this return exits
            // fetchThumbnail, not just the lambda.
            val bitmap = decodeSampled(bytes) ?: return null
            // A failed disk write is ignored, and the bitmap is still cached and returned.
            runCatching {
                localThumbFile(game)?.let { atomicWrite(it, bytes) }
            }
            memoryThumbs.put(game.id, bitmap)
            bitmap
        }.getOrNull()
    }

    /**
     * The first pass reads only dimensions. For a 2000 px wide image, sample goes 1, 2, 4, 8
     * (2000/8 = 250), so it decodes at 250 px. If the header is unreadable, outWidth is -1, sample
     * stays 1, and the final decode returns null.
     */
    private fun decodeSampled(bytes: ByteArray): Bitmap? {
        if (bytes.isEmpty()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Halve the sample size until the decoded width is at most 480 px.
        var sample = 1
        while (bounds.outWidth / sample > 480) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    // The site data is served as a JS assignment; strip it down to the bare JSON.
    private fun stripSiteJsPrefix(raw: String): String {
        // Input without the prefix passes through trimmed, so plain JSON is also accepted.
        var text = raw.trim()
        if (text.startsWith("window.FORGE_SITE_DATA = ")) {
            text = text.substring("window.FORGE_SITE_DATA = ".length).trim()
        }
        if (text.endsWith(";")) {
            text = text.dropLast(1).trim()
        }
        return text
    }

    /**
     * Only the top-level JSONObject constructor throws on bad JSON; every other read uses opt
     * lookups with defaults. Runs that aren't objects or have no tasks array, and tasks marked
     * failed or without an html name, are skipped.
     */
    private fun parseCatalogJson(jsonText: String, source: String): CatalogSnapshot {
        val root = JSONObject(jsonText)
        val site = root.optJSONObject("site")
        val scale = site?.optInt("score_scale", 100) ?: 100
        val generatedAt = root.optString("generated_at", "")
        val runs = root.optJSONArray("runs")
        val games = mutableListOf<GameItem>()

        if (runs != null) {
            for (runIndex in 0 until runs.length()) {
                val run = runs.optJSONObject(runIndex) ?: continue
                val runId = run.optString("run_id", "")
                // The folder defaults to the run id.
                val runFolder = run.optString("folder", runId)
                val evidence = run.optJSONObject("evidence")
                val details = evidence?.optJSONObject("model_details")
                // Prefers a non-blank display name from evidence.model_details, then the run's
                // model field.
                val displayModel = details?.optString("display_name", "")?.takeIf { it.isNotBlank() }
                    ?: run.optString("model", "Unknown model")
                val provider = run.optString("provider", "")
                val effort = run.optString("effort", "")
                val timestamp = run.optString("timestamp", "")
                val tasks = run.optJSONArray("tasks") ?: continue
                for (taskIndex in 0 until tasks.length()) {
                    val task = tasks.optJSONObject(taskIndex) ?: continue
                    if (task.optBoolean("failed", false)) continue
                    val htmlFile = task.optString("html", "")
                    if (htmlFile.isBlank()) continue

                    // The fallback id uses the array index, for example "task-3" for the fourth
                    // task.
                    val taskId = task.optString("task_id", "task-$taskIndex")
                    val taskName = task.optString("task_name", taskId)
                    val screenshot = task.optString("screenshot", "").takeIf { it.isNotBlank() }
                    // optDouble yields NaN for non-numeric values, so the finite check turns
                    // those, infinities, missing and JSON-null scores into null.
                    val score = if (task.has("score") && !task.isNull("score")) {
                        task.optDouble("score").takeIf { it.isFinite() }
                    } else {
                        null
                    }
                    // A per-task scale overrides the site scale; a non-integer value falls back to
                    // it.
                    val taskScale = if (task.has("scale") && !task.isNull("scale")) {
                        task.optInt("scale", scale)
                    } else {
                        scale
                    }
                    val wildcard = task.optBoolean("wildcard", false)
                    val keys = mutableListOf<String>()
                    val keysArray = task.optJSONArray("keys")
                    if (keysArray != null) {
                        for (k in 0 until keysArray.length()) {
                            // Keys are trimmed and blank ones dropped.
                            val key = keysArray.optString(k, "").trim()
                            if (key.isNotEmpty()) keys.add(key)
                        }
                    }

                    games.add(
                        GameItem(
                            id = "$runId::$taskId",
                            runId = runId,
                            runFolder = runFolder,
                            taskId = taskId,
                            taskName = taskName,
                            model = displayModel,
                            provider = provider,
                            effort = effort,
                            timestamp = timestamp,
                            score = score,
                            scale = taskScale,
                            wildcard = wildcard,
                            htmlFile = htmlFile,
                            screenshotFile = screenshot,
                            keys = keys
                        )
                    )
                }
            }
        }

        return CatalogSnapshot(
            generatedAt = generatedAt,
            scale = scale,
            games = games,
            source = source
        )
    }

    private fun fetchText(urlString: String): String {
        return fetchBytes(urlString).toString(Charsets.UTF_8)
    }

    private fun fetchBytes(
        urlString: String,
        connectTimeout: Int = 10_000,
        readTimeout: Int = 20_000
    ): ByteArray {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeout
        connection.readTimeout = readTimeout
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "SyreNorArcade/1.0 (Android)")
        try {
            val code = connection.responseCode
            // Any non-2xx status, after redirects, becomes an IOException carrying the code.
            if (code !in 200..299) {
                throw IOException("HTTP $code for $urlString")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs on both success and failure paths.
            connection.disconnect()
        }
    }

    // Writes to a hidden temp file and renames it; falls back to a direct write if the rename fails.
    private fun atomicWrite(target: File, data: ByteArray) {
        target.parentFile?.mkdirs()
        // The temp file sits in the target's own directory, so the rename stays within one file
        // system.
        val temp = File(target.parentFile, ".${target.name}.tmp")
        temp.writeBytes(data)
        if (!temp.renameTo(target)) {
            target.writeBytes(data)
            temp.delete()
        }
    }

    /**
     * "my game/v1" becomes "my_game_v1"; "../x" becomes ".._x" and then "_x" after trimming dots;
     * ".." trims to empty and becomes "file", so paths stay inside their root.
     */
    private fun safeSegment(raw: String): String {
        return raw.replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('.')
            .ifEmpty { "file" }
    }

    companion object {
        /**
         * 1,572,864 gives "1.5 MB"; 1,536 gives "1 KB" by integer division. The MB format uses the
         * default locale's decimal separator.
         */
        fun formatBytes(bytes: Long): String {
            return when {
                bytes >= 1_048_576L -> "%.1f MB".format(bytes / 1_048_576.0)
                bytes >= 1_024L -> "${bytes / 1_024L} KB"
                else -> "$bytes B"
            }
        }
    }
}
