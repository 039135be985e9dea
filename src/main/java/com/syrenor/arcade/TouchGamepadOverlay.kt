/*
 * Builds an on-screen gamepad inside a FrameLayout, with a 3x3 D-pad of arrow buttons pinned
 * bottom-left and a two-column grid of up to six action buttons pinned bottom-right. attach clears
 * the container and lays out both grids. It turns the task's key codes into action buttons through
 * toKeyDef, and falls back to a fixed set when none map. Each button comes from makeKeyButton,
 * whose touch listener reports press and release to the caller's onKeyEvent with that button's
 * KeyDef. The object keeps no mutable state, so calling attach again rebuilds the overlay from
 * scratch.
 */
package com.syrenor.arcade

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView

/**
 * Multi-touch D-pad + action buttons for mobile. Tasks declare keys (e.g. "KeyW", "Space").
 * This overlay maps those codes to KeyDef entries generically — no per-task hardcoding.
 *
 * Arrow keys are always shown as a D-pad.
 * Everything else (Space, KeyZ, KeyX, KeyW, KeyA, KeyS, KeyD, Digit1...) → action buttons.
 */
object TouchGamepadOverlay {

    /**
     * label is the button text; code, key and keyCode are passed unchanged to onKeyEvent for the
     * receiver to use.
     */
    data class KeyDef(val label: String, val code: String, val key: String, val keyCode: Int)

    private val ARROW_UP    = KeyDef("UP", "ArrowUp", "ArrowUp", 38)
    private val ARROW_DOWN  = KeyDef("DN", "ArrowDown", "ArrowDown", 40)
    private val ARROW_LEFT  = KeyDef("LT", "ArrowLeft", "ArrowLeft", 37)
    private val ARROW_RIGHT = KeyDef("RT", "ArrowRight", "ArrowRight", 39)

    /** Convert a KeyboardEvent.code to a KeyDef. Returns null for unknown/system keys we skip. */
    private fun toKeyDef(code: String): KeyDef? = when {
        code == "Space" -> KeyDef("FIRE", "Space", " ", 32)
        code == "Enter" -> KeyDef("ENTER", "Enter", "Enter", 13)
        /**
         * Only four-character "Key" codes map; the keyCode is the uppercase letter's char code,
         * e.g. "KeyZ" gives label "Z", key "z", keyCode 90.
         */
        code.startsWith("Key") && code.length == 4 -> {
            val letter = code[3].uppercaseChar()
            KeyDef(letter.toString(), code, letter.lowercaseChar().toString(), letter.code)
        }
        /**
         * "Digit1" gives label "1", key "1", keyCode 49 ('1'.code); any other code, such as
         * "ShiftLeft", returns null and gets no button.
         */
        code.startsWith("Digit") && code.length == 6 -> {
            val digit = code[5]
            KeyDef(digit.toString(), code, digit.toString(), digit.code)
        }
        else -> null
    }

    fun attach(
        container: FrameLayout,
        taskKeys: List<String>,
        onKeyEvent: (keyDef: KeyDef, pressed: Boolean) -> Unit
    ) {
        // Clearing first keeps repeated attach calls from stacking duplicate overlays.
        container.removeAllViews()
        val ctx = container.context

        // Converts density-independent units to pixels for this display, truncating to an Int.
        fun dp(v: Int) = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics
        ).toInt()

        // ── D-pad (arrow keys) ────────────────────────────────────────────────
        val dpad = GridLayout(ctx).apply { rowCount = 3; columnCount = 3 }
        val dpadLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
            leftMargin = dp(14); bottomMargin = dp(18)
        }
        val dpadSize = dp(52)
        val gap = dp(4)
        // Corner and centre slots get blank Views so GridLayout keeps the cross shape; every slot
        // is 52dp square with 4dp margins on each side.
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 0, 0, null)
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 0, 1, ARROW_UP)
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 0, 2, null)
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 1, 0, ARROW_LEFT)
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 1, 1, null)
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 1, 2, ARROW_RIGHT)
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 2, 0, null)
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 2, 1, ARROW_DOWN)
        addDpadSlot(ctx, onKeyEvent, dpad, dpadSize, gap, 2, 2, null)
        container.addView(dpad, dpadLp)

        // ── Action buttons — derived from the task's keys ──────────────────────
        // Exclude arrow keys and M
        val taskActionDefs = taskKeys.filter { it !in setOf("ArrowUp","ArrowDown","ArrowLeft","ArrowRight","KeyM") }
            .mapNotNull { toKeyDef(it) }
            .distinctBy { it.code }
            .take(6)  // max 6 action buttons on screen

        // The chain above drops arrows (already on the D-pad) and KeyM, skips unmapped codes,
        // dedupes by code, and keeps the first six in task order; if nothing survives, as with
        // arrow-only tasks, these four defaults are shown instead.
        val actionDefs = taskActionDefs.ifEmpty { listOf(
            KeyDef("SPACE","Space"," ",32),
            KeyDef("Z","KeyZ","z",90),
            KeyDef("X","KeyX","x",88),
            KeyDef("ENTER","Enter","Enter",13),
        )}

        val cols = 2
        // rowCount is a ceiling division: 5 buttons give (5+1)/2 = 3 rows, 4 give 2.
        val actionGrid = GridLayout(ctx).apply { columnCount = cols; rowCount = (actionDefs.size + cols - 1) / cols }
        val actionLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            rightMargin = dp(14); bottomMargin = dp(18)
        }
        actionDefs.forEachIndexed { i, def ->
            val btn = makeKeyButton(ctx, def, onKeyEvent)
            // Buttons fill row-major, so i=3 lands at row 1, column 1.
            val lp = GridLayout.LayoutParams(GridLayout.spec(i / cols), GridLayout.spec(i % cols)).apply {
                width = dp(64); height = dp(52); setMargins(gap, gap, gap, gap)
            }
            actionGrid.addView(btn, lp)
        }
        container.addView(actionGrid, actionLp)
    }

    private fun addDpadSlot(
        ctx: Context,
        onKeyEvent: (KeyDef, Boolean) -> Unit,
        grid: GridLayout,
        size: Int, gap: Int, row: Int, col: Int,
        keyDef: KeyDef?
    ) {
        // A null keyDef yields a plain spacer View with no touch listener.
        val slot: View = if (keyDef != null) makeKeyButton(ctx, keyDef, onKeyEvent) else View(ctx)
        val lp = GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(col)).apply {
            width = size; height = size; setMargins(gap, gap, gap, gap)
        }
        grid.addView(slot, lp)
    }

    private fun makeKeyButton(
        ctx: Context,
        keyDef: KeyDef,
        onKeyEvent: (KeyDef, Boolean) -> Unit
    ): TextView = TextView(ctx).apply {
        text = keyDef.label
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 12f
        typeface = Typeface.DEFAULT_BOLD
        setBackgroundResource(R.drawable.bg_pad_btn)
        alpha = 0.85f
        // Returning true on down consumes the gesture so the matching up or cancel comes back to
        // this view; pointer variants are handled alongside the primary ones.
        setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    v.alpha = 1f
                    // The pressed look swaps the drawable for a solid colour; release restores the
                    // drawable and the 0.85 alpha.
                    v.setBackgroundColor(ctx.getColor(R.color.vf_pad_pressed))
                    onKeyEvent(keyDef, true); true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                    v.alpha = 0.85f
                    v.setBackgroundResource(R.drawable.bg_pad_btn)
                    onKeyEvent(keyDef, false); true
                }
                else -> false
            }
        }
    }
}
