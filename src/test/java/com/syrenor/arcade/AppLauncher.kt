/*
 * The start command (README): starts the catalog website stand-in from stubs/, launches the app's
 * launcher activity from the manifest under Robolectric, its host here, and prints what the main
 * screen shows. A launcher, not a test: surefire's default patterns skip this class, and it is run
 * with -Dtest=AppLauncher.
 */
package com.syrenor.arcade

import android.view.View
import catalog.CatalogSiteServer
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class AppLauncher {

    @Test
    fun start() {
        val server = CatalogSiteServer.start(Path.of("stubs/site"))
        val screen = launchMain()
        val root = screen.findViewById<View>(android.R.id.content)
        fun shown(view: View, id: Int) = view.findViewById<View>(id).takeIf { it.visibility == View.VISIBLE }?.let { view.text(id) }
        println(
            """
            |${root.text(R.id.brand_title)} — ${root.text(R.id.brand_subtitle)}
            |[${root.text(R.id.btn_sync)}] [${root.text(R.id.btn_channel)}] [${root.text(R.id.btn_pack)}]
            |${root.text(R.id.status_line)}
            |Tabs: ${root.text(R.id.tab_all)} | ${root.text(R.id.tab_offline)}    [${root.text(R.id.btn_sort)}]
            """.trimMargin()
        )
        screen.rows().forEach { row ->
            val badges = listOfNotNull(shown(row, R.id.badge_offline), shown(row, R.id.badge_wildcard))
            println(
                "  ${row.text(R.id.game_score).padStart(3)}  ${row.text(R.id.game_title)} — ${row.text(R.id.game_model)}" +
                    "${badges.joinToString("") { " [$it]" }}    [${row.text(R.id.btn_save)}] [${row.text(R.id.btn_play)}]"
            )
        }
        server.stop(0)
    }
}
