/*
 * Binds a list of GameItem entries to RecyclerView rows, showing the title, the model and effort,
 * the provider and date, a coloured score badge, offline and wildcard badges, and play and save
 * buttons whose callbacks receive the row's item. Callers replace the whole list with submitList
 * and mark downloads in progress with setDownloading, which rebinds only the matching row.
 * Thumbnails come from the repository cache when present. Otherwise, if network thumbnails are
 * allowed, a three-thread pool fetches the bitmap and posts it back to the main thread, where a
 * tag check stops recycled rows from receiving it. shutdown stops that pool.
 */
package com.syrenor.arcade

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executors

class GameAdapter(
    private val repository: CatalogRepository,
    private val onPlayClick: (GameItem) -> Unit,
    private val onSaveOrRemoveClick: (GameItem, Boolean) -> Unit
) : RecyclerView.Adapter<GameAdapter.GameHolder>() {

    private val items = mutableListOf<GameItem>()
    /**
     * Ids of items with a download in progress, kept apart from items so the flag survives
     * submitList; a flagged row has both buttons disabled and dimmed.
     */
    private val downloadingIds = mutableSetOf<String>()
    private val thumbExecutor = Executors.newFixedThreadPool(3)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * When false, rows with no cached thumbnail stay blank; changing it does not rebind rows
     * already on screen.
     */
    var allowNetworkThumbs: Boolean = true

    fun submitList(next: List<GameItem>) {
        items.clear()
        items.addAll(next)
        // The list is replaced without diffing, so every visible row rebinds.
        notifyDataSetChanged()
    }

    fun setDownloading(gameId: String, active: Boolean) {
        // Because this is a set, repeating a call with the same flag changes nothing; an id not in
        // the current list updates the set but redraws no row.
        if (active) downloadingIds.add(gameId) else downloadingIds.remove(gameId)
        val idx = items.indexOfFirst { it.id == gameId }
        if (idx >= 0) notifyItemChanged(idx)
    }

    fun shutdown() {
        thumbExecutor.shutdownNow()
    }

    class GameHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumb: ImageView = view.findViewById(R.id.game_thumb)
        val score: TextView = view.findViewById(R.id.game_score)
        val title: TextView = view.findViewById(R.id.game_title)
        val model: TextView = view.findViewById(R.id.game_model)
        val meta: TextView = view.findViewById(R.id.game_meta)
        val badgeOffline: TextView = view.findViewById(R.id.badge_offline)
        val badgeWildcard: TextView = view.findViewById(R.id.badge_wildcard)
        val btnPlay: TextView = view.findViewById(R.id.btn_play)
        val btnSave: TextView = view.findViewById(R.id.btn_save)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game, parent, false)
        return GameHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: GameHolder, position: Int) {
        val item = items[position]
        // Read once per bind; the save click lambda passes this snapshot, so the callback sees the
        // state as of the last bind.
        val savedOffline = repository.isSavedOffline(item)
        val isDownloading = downloadingIds.contains(item.id)

        holder.title.text = item.taskName
        // Model "m" with effort "high" gives "m · high"; a blank effort leaves just "m".
        holder.model.text = "${item.model}${if (item.effort.isNotBlank()) " · ${item.effort}" else ""}"
        holder.meta.text = buildString {
            if (item.provider.isNotBlank()) append(item.provider)
            // Keeps only the first ten characters, and shorter timestamps are dropped; the
            // separator is added only if provider text came first.
            if (item.timestamp.length >= 10) {
                if (isNotEmpty()) append(" · ")
                append(item.timestamp.substring(0, 10))
            }
        }

        val bg = ScoreColors.badgeBg(item.score, item.scale)
        holder.score.text = item.formattedScore()
        holder.score.setBackgroundColor(bg)
        holder.score.setTextColor(ScoreColors.badgeFg(bg))

        holder.badgeOffline.visibility = if (savedOffline) View.VISIBLE else View.GONE
        holder.badgeWildcard.visibility = if (item.wildcard) View.VISIBLE else View.GONE

        holder.btnPlay.isEnabled = !isDownloading
        holder.btnPlay.alpha = if (isDownloading) 0.6f else 1f
        holder.btnPlay.text = holder.itemView.context.getString(R.string.action_play)
        holder.btnPlay.setOnClickListener { onPlayClick(item) }

        holder.btnSave.isEnabled = !isDownloading
        holder.btnSave.alpha = if (isDownloading) 0.6f else 1f
        holder.btnSave.text = when {
            isDownloading -> holder.itemView.context.getString(R.string.action_saving)
            savedOffline -> holder.itemView.context.getString(R.string.action_delete)
            else -> holder.itemView.context.getString(R.string.action_save)
        }
        holder.btnSave.setOnClickListener { onSaveOrRemoveClick(item, savedOffline) }

        // Tagged before any async work so the posted callback can tell whether this holder still
        // shows the same item.
        holder.thumb.tag = item.id
        val cached = repository.getCachedThumbnail(item)
        if (cached != null) {
            holder.thumb.setImageBitmap(cached)
        } else {
            // Clears the image left by the item this recycled view showed before, so no stale
            // thumbnail appears while loading.
            holder.thumb.setImageDrawable(null)
            if (item.screenshotUrl != null && allowNetworkThumbs) {
                // Runs off the main thread; at most three fetches run at once and the rest queue.
                thumbExecutor.execute {
                    val bmp = repository.fetchThumbnail(item, true)
                    if (bmp != null) {
                        // ImageView must be updated on the main thread; a null bitmap posts
                        // nothing and the view stays blank.
                        mainHandler.post {
                            // Skip if the holder has since been rebound to another item
                            if (holder.thumb.tag == item.id) {
                                holder.thumb.setImageBitmap(bmp)
                            }
                        }
                    }
                }
            }
        }
    }
}
