/*
 * Maps a score to a badge color and then picks a readable text color for that badge. badgeBg
 * blends between three fixed colors according to where the score falls on the scale, and badgeFg
 * takes that color and returns white or dark text, whichever contrasts more.
 */
package com.syrenor.arcade

import android.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** Score -> badge color mapping. */
object ScoreColors {

    /** Orange (low) -> pale (mid) -> indigo (high) over `scale` points. */
    fun badgeBg(score: Double?, scale: Int): Int {
        if (score == null || !score.isFinite() || scale <= 0) return Color.parseColor("#2A2851")
        // For example, score 75 on scale 100 gives t 0.75, the upper segment and local 0.5, so red
        // is 246 + (64 − 246) × 0.5 = 155; scores outside 0..scale are clamped first.
        val t = (max(0.0, min(scale.toDouble(), score)) / scale)
        val (from, to, local) = if (t < 0.5) {
            Triple(intArrayOf(0xFF, 0x84, 0x40), intArrayOf(0xF6, 0xF4, 0xFF), t / 0.5)
        } else {
            Triple(intArrayOf(0xF6, 0xF4, 0xFF), intArrayOf(0x40, 0x1C, 0xBE), (t - 0.5) / 0.5)
        }
        val r = (from[0] + (to[0] - from[0]) * local).roundToInt()
        val g = (from[1] + (to[1] - from[1]) * local).roundToInt()
        val b = (from[2] + (to[2] - from[2]) * local).roundToInt()
        return Color.rgb(r, g, b)
    }

    /** Pick dark or light badge text for readable contrast on `bg`. */
    fun badgeFg(bg: Int): Int {
        // Converts an sRGB channel to linear light so the luminance on the next line can be
        // computed.
        fun lin(c: Int): Double {
            val v = c / 255.0
            return if (v <= 0.03928) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }
        val l = 0.2126 * lin(Color.red(bg)) + 0.7152 * lin(Color.green(bg)) + 0.0722 * lin(Color.blue(bg))
        val whiteC = (1.0 + 0.05) / (l + 0.05)
        val darkC = (l + 0.05) / 0.0565
        // White is chosen only when its contrast ratio strictly exceeds that of the dark color.
        return if (whiteC > darkC) Color.WHITE else Color.parseColor("#100E2B")
    }
}
