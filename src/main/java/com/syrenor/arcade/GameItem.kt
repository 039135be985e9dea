/*
 * Immutable catalog entry for one game page, with derived values: URLs for its HTML page and
 * optional screenshot under the site origin, lowercase search text, a utility-page check, and a
 * display string for the score. Each path segment is URI-encoded separately.
 */
package com.syrenor.arcade

import android.net.Uri
import kotlin.math.roundToInt

data class GameItem(
    val id: String,
    val runId: String,
    val runFolder: String,
    val taskId: String,
    val taskName: String,
    val model: String,
    val provider: String,
    val effort: String,
    val timestamp: String,
    val score: Double?,
    val scale: Int,
    val wildcard: Boolean,
    val htmlFile: String,
    val screenshotFile: String?,
    val keys: List<String>
) {
    val htmlUrl: String get() =
        "$SITE_ORIGIN/e/_runs/${encodeSegment(runFolder)}/${encodeSegment(htmlFile)}"

    /**
     * Null when screenshotFile is null or blank, which makes the adapter skip the network fetch.
     */
    val screenshotUrl: String? get() =
        screenshotFile?.takeIf { it.isNotBlank() }?.let {
            "$SITE_ORIGIN/e/_runs/${encodeSegment(runFolder)}/${encodeSegment(it)}"
        }

    /**
     * Blank fields still leave their separating spaces.
     */
    val searchText: String get() =
        "$taskName $model $provider $effort".lowercase()

    val isUtilityPage: Boolean get() = taskId in UTILITY_TASK_IDS

    fun formattedScore(): String {
        val s = score ?: return "—"
        // With scale ≥ 100, 87.6 rounds to "88"; otherwise 7.25 shows one decimal, "7.3",
        // formatted in the default locale.
        return if (scale >= 100) s.roundToInt().toString()
        else String.format("%.1f", s)
    }

    companion object {
        const val SITE_ORIGIN = "https://catalog-site.example"
        private val UTILITY_TASK_IDS = setOf(
            "hangar-planner",
            "hangar-ops",
            "camera-shop",
            "afterburner",
            "launch-day"
        )
        /**
         * Uri.encode also escapes '/', so a name cannot add path levels.
         */
        private fun encodeSegment(segment: String): String =
            Uri.encode(segment)
    }
}
