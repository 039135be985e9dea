/*
 * The launcher screen. It loads the catalog through CatalogRepository, lists the playable games
 * with GameAdapter, narrows them by the search text and the All / Offline tabs and orders them by
 * SortMode. Sync, save and the offline pack run on one background thread and post their results
 * back to the main thread; Play opens PlayerActivity on the saved copy, saving it first if needed.
 */
package com.syrenor.arcade

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors

/**
 * Holds the loaded snapshot and the view state in sortMode, offlineOnly and shownGames. Every
 * click, search edit and background result ends in refreshList, which rebuilds the rows, empty
 * state, tabs and status line from that state.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var repository: CatalogRepository
    private lateinit var adapter: GameAdapter
    private lateinit var searchInput: EditText
    private lateinit var tabAll: TextView
    private lateinit var tabOffline: TextView
    private lateinit var btnSort: TextView
    private lateinit var statusLine: TextView
    private lateinit var progressBanner: View
    private lateinit var progressText: TextView
    private lateinit var gamesList: RecyclerView
    private lateinit var emptyState: View

    /**
     * One thread, so downloads and syncs run one after another.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set from the local catalog in onCreate and replaced only by a successful sync. refreshList
     * reads it, so it must be assigned before refreshList first runs.
     */
    private lateinit var snapshot: CatalogSnapshot
    private var sortMode = SortMode.BEST
    private var offlineOnly = false
    /**
     * The rows as last shown, after search, tab and sort; the pack saves these.
     */
    private var shownGames: List<GameItem> = emptyList()

    /**
     * Views are looked up before any listener is attached. loadLocalCatalog comes last because
     * refreshList needs searchInput, the tabs and the lateinit snapshot to be ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        repository = CatalogRepository(this)
        // Rows call back into play and saveOrRemove, so every row action passes through this
        // activity's worker and refreshList.
        adapter = GameAdapter(repository, ::play, ::saveOrRemove)

        searchInput = findViewById(R.id.search_input)
        tabAll = findViewById(R.id.tab_all)
        tabOffline = findViewById(R.id.tab_offline)
        btnSort = findViewById(R.id.btn_sort)
        statusLine = findViewById(R.id.status_line)
        progressBanner = findViewById(R.id.progress_banner)
        progressText = findViewById(R.id.progress_text)
        gamesList = findViewById(R.id.games_list)
        emptyState = findViewById(R.id.empty_state)

        gamesList.layoutManager = LinearLayoutManager(this)
        gamesList.adapter = adapter

        findViewById<TextView>(R.id.brand_title).setOnClickListener { showAbout() }
        findViewById<TextView>(R.id.btn_channel).setOnClickListener { openInBrowser(R.string.channel_url) }
        findViewById<TextView>(R.id.btn_sync).setOnClickListener { sync() }
        findViewById<TextView>(R.id.btn_pack).setOnClickListener { savePack() }
        tabAll.setOnClickListener { offlineOnly = false; refreshList() }
        tabOffline.setOnClickListener { offlineOnly = true; refreshList() }
        btnSort.setOnClickListener { sortMode = sortMode.next(); refreshList() }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refreshList()
        })

        snapshot = repository.loadLocalCatalog()
        refreshList()
    }

    /**
     * The trimmed, lower-cased query must occur as a substring of each game's searchText, and an
     * empty query matches every game. Utility pages are always dropped. The Offline tab keeps only
     * the games the repository reports as saved.
     */
    private fun refreshList() {
        val query = searchInput.text.toString().trim().lowercase()
        val games = snapshot.games.filter {
            !it.isUtilityPage && query in it.searchText && (!offlineOnly || repository.isSavedOffline(it))
        }
        shownGames = when (sortMode) {
            // Games with no score sort after every scored one.
            SortMode.BEST -> games.sortedByDescending { g -> g.score?.let { it / g.scale } ?: Double.NEGATIVE_INFINITY }
            // Newest first, by timestamp.
            SortMode.NEWEST -> games.sortedByDescending { it.timestamp }
            // Case-insensitive by title. sortedWith is stable, so games with equal titles keep
            // their filtered order.
            SortMode.AZ -> games.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.taskName })
        }
        // On the Offline tab the adapter is told not to load thumbnails over the network.
        adapter.allowNetworkThumbs = !offlineOnly
        adapter.submitList(shownGames)

        val empty = shownGames.isEmpty()
        gamesList.visibility = if (empty) View.GONE else View.VISIBLE
        emptyState.visibility = if (empty) View.VISIBLE else View.GONE
        // The offline empty texts appear only when the Offline tab is on and the search box is
        // empty. A query with no hits shows the search texts even on the Offline tab.
        val offlineEmpty = offlineOnly && query.isEmpty()
        findViewById<TextView>(R.id.empty_title).setText(
            if (offlineEmpty) R.string.empty_offline_title else R.string.empty_search_title
        )
        findViewById<TextView>(R.id.empty_body).setText(
            if (offlineEmpty) R.string.empty_offline_body else R.string.empty_search_body
        )
        tabAll.setBackgroundResource(if (offlineOnly) R.drawable.bg_tab_inactive else R.drawable.bg_tab_active)
        tabOffline.setBackgroundResource(if (offlineOnly) R.drawable.bg_tab_active else R.drawable.bg_tab_inactive)
        btnSort.text = sortMode.label

        // The status counts cover every non-utility game, whatever the search or tab, so filtering
        // never changes them.
        val listed = snapshot.games.filterNot { it.isUtilityPage }
        // take(10) keeps only the date part of a timestamp that also carries a time. An empty
        // generatedAt drops the date and its separator from the status line.
        val date = snapshot.generatedAt.take(10)
        statusLine.text = "${snapshot.source}${if (date.isNotEmpty()) " · $date" else ""} · " +
            "${listed.size} games · ${repository.savedCount(listed)} saved " +
            "(${CatalogRepository.formatBytes(repository.savedTotalBytes())})"
    }

    /**
     * On failure the snapshot is left as it was and only a toast reports the exception message.
     */
    private fun sync() = inBackground({ repository.syncFromWebsite() }) { result ->
        result.onSuccess { snapshot = it; refreshList() }
            .onFailure { toast("Sync failed: ${it.message}") }
    }

    /**
     * savedOffline is the row's current state. Removal runs at once on the main thread. A save
     * goes to the worker with nothing to do afterwards.
     */
    private fun saveOrRemove(game: GameItem, savedOffline: Boolean) {
        if (savedOffline) {
            repository.removeOfflineGame(game)
            refreshList()
        } else {
            save(game) {}
        }
    }

    /**
     * The row is flagged as downloading before the work is queued, so it shows progress while
     * waiting behind other tasks. The flag is cleared and the list refreshed on both success and
     * failure, before onSaved runs.
     */
    private fun save(game: GameItem, onSaved: () -> Unit) {
        adapter.setDownloading(game.id, true)
        inBackground({ repository.downloadGame(game) }) { result ->
            adapter.setDownloading(game.id, false)
            refreshList()
            result.onSuccess { onSaved() }
                .onFailure { toast("Could not save ${game.taskName}: ${it.message}") }
        }
    }

    /**
     * pending is taken from shownGames at click time, so later search or tab changes do not alter
     * what the pack downloads.
     */
    private fun savePack() {
        val pending = shownGames.filterNot { repository.isSavedOffline(it) }
        progressBanner.visibility = View.VISIBLE
        inBackground({
            var failed = 0
            // Downloads run one after another on the worker. Each failure is counted instead of
            // stopping the loop.
            pending.forEachIndexed { i, game ->
                runOnUiThread { progressText.text = "Saving ${i + 1} of ${pending.size}: ${game.taskName}" }
                if (runCatching { repository.downloadGame(game) }.isFailure) failed++
            }
            failed
        }) { result ->
            val failed = result.getOrDefault(0)
            progressBanner.visibility = View.GONE
            refreshList()
            // Example: with 3 pending and 1 failure the toast reads "Saved 2 games, 1 failed".
            toast("Saved ${pending.size - failed} games, $failed failed")
        }
    }

    private fun play(game: GameItem) {
        // An unsaved game is saved first, and the player opens only if that save succeeds.
        if (repository.isSavedOffline(game)) openPlayer(game) else save(game) { openPlayer(game) }
    }

    /**
     * The player receives the absolute path of the saved HTML file, not its web address, together
     * with the title, model and key list.
     */
    private fun openPlayer(game: GameItem) {
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_TITLE, game.taskName)
                .putExtra(PlayerActivity.EXTRA_MODEL, game.model)
                .putExtra(PlayerActivity.EXTRA_HTML_PATH, repository.localHtmlFile(game).absolutePath)
                .putStringArrayListExtra(PlayerActivity.EXTRA_KEYS, ArrayList(game.keys))
        )
    }

    private fun showAbout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(R.string.about_body)
            .setPositiveButton("Website") { _, _ -> openInBrowser(R.string.site_url) }
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    /**
     * urlRes is a string resource holding the address, which is opened with ACTION_VIEW.
     */
    private fun openInBrowser(urlRes: Int) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlRes))))
    }

    // Runs work on the worker thread and hands its result, or what it threw, to onDone on the
    // main thread.
    private fun <T> inBackground(work: () -> T, onDone: (Result<T>) -> Unit) {
        // The executor has one thread, so queued syncs, saves and packs run strictly in submission
        // order.
        worker.execute {
            val result = runCatching(work)
            // onDone always runs on the main thread, so it may touch views.
            runOnUiThread { onDone(result) }
        }
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * shutdown stops new work from being accepted, but tasks already queued still run.
     */
    override fun onDestroy() {
        adapter.shutdown()
        worker.shutdown()
        super.onDestroy()
    }
}
