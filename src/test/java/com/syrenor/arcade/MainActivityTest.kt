/*
 * Checks the launcher screen against the bundled seed catalog with no server running: row
 * contents, search, the Offline tab's empty state, the sort cycle, the status line, and the
 * channel and about links. Each test gets a fresh activity from launchMain. Reading rows idles the
 * main looper first, so the RecyclerView reflects the latest refreshList.
 */
package com.syrenor.arcade

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MainActivityTest {

    /**
     * JUnit builds a new instance per test, so each test starts from a fresh launch with the
     * default tab and sort.
     */
    private val screen = launchMain()

    private fun click(id: Int) = screen.findViewById<View>(id).performClick()

    /**
     * Returns the empty-state visibility together with its title, so one assertion checks both.
     */
    private fun emptyState(): Pair<Int, String> =
        screen.findViewById<View>(R.id.empty_state).visibility to screen.findViewById<View>(R.id.empty_state).text(R.id.empty_title)

    @Test
    fun `lists one row per playable game of the seed`() {
        // This is BEST order, by score relative to scale.
        assertEquals(listOf("Cube Runner", "Asteroid Dodge", "Snake Trail", "Brick Breaker"), screen.titles())
        val row = screen.row("Asteroid Dodge")
        assertEquals("Aurora 7B · high", row.text(R.id.game_model))
        assertEquals("88", row.text(R.id.game_score))
        assertEquals(View.VISIBLE, screen.row("Brick Breaker").findViewById<View>(R.id.badge_wildcard).visibility)
    }

    @Test
    fun `search narrows the rows and a miss shows the empty search state`() {
        // The query is lower-cased before matching, so "AURORA" hits through searchText even
        // though neither title contains it.
        screen.findViewById<EditText>(R.id.search_input).setText("AURORA")
        assertEquals(listOf("Asteroid Dodge", "Brick Breaker"), screen.titles())
        screen.findViewById<EditText>(R.id.search_input).setText("no such game")
        assertEquals(emptyList<String>(), screen.titles())
        assertEquals(View.VISIBLE to screen.getString(R.string.empty_search_title), emptyState())
    }

    @Test
    fun `the offline tab with nothing saved shows the empty offline state`() {
        click(R.id.tab_offline)
        // With nothing saved and no query, the Offline tab shows the offline empty texts, not the
        // search ones.
        assertEquals(emptyList<String>(), screen.titles())
        assertEquals(View.VISIBLE to screen.getString(R.string.empty_offline_title), emptyState())
        click(R.id.tab_all)
        assertEquals(4, screen.titles().size)
    }

    @Test
    fun `sort steps through best, newest and a to z`() {
        val sort = screen.findViewById<TextView>(R.id.btn_sort)
        assertEquals(SortMode.BEST.label, sort.text)
        sort.performClick()
        assertEquals(SortMode.NEWEST.label, sort.text)
        // NEWEST order, by timestamp descending.
        assertEquals(listOf("Cube Runner", "Snake Trail", "Asteroid Dodge", "Brick Breaker"), screen.titles())
        sort.performClick()
        // AZ order, case-insensitive by title.
        assertEquals(listOf("Asteroid Dodge", "Brick Breaker", "Cube Runner", "Snake Trail"), screen.titles())
        sort.performClick()
        assertEquals(SortMode.BEST.label, sort.text)
    }

    @Test
    fun `the status line tells the source and the counts`() {
        // The count is 4 although the seed holds 5 games, because utility pages are left out. With
        // nothing saved the size is 0 B.
        assertEquals(
            "Bundled catalog · 2026-05-21 · 4 games · 0 saved (0 B)",
            screen.findViewById<TextView>(R.id.status_line).text.toString()
        )
    }

    @Test
    fun `channel and about open the browser`() {
        click(R.id.btn_channel)
        val channel = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to screen.getString(R.string.channel_url), channel.action to channel.dataString)
        click(R.id.brand_title)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog button's click is posted to the main looper, so the looper is idled before
        // the browser intent can be seen.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(screen.getString(R.string.site_url), shadowOf(screen).nextStartedActivity.dataString)
    }
}
