package com.syrenor.arcade

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the activity that the manifest names as the launcher, as the host would. */
fun launchMain(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** The rows on screen, top to bottom, after the main thread has run what was posted to it. */
fun MainActivity.rows(): List<View> {
    shadowOf(Looper.getMainLooper()).idle()
    val list = findViewById<RecyclerView>(R.id.games_list)
    if (list.visibility != View.VISIBLE) return emptyList()
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.titles(): List<String> = rows().map { it.text(R.id.game_title) }

fun MainActivity.row(title: String): View = rows().first { it.text(R.id.game_title) == title }

/** Runs the main looper until the background work has posted what makes condition true. */
fun waitUntil(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out")
}
