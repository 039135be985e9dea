/*
 * Sort orders for the game list, each with a label; next() cycles through them and wraps from AZ
 * back to BEST.
 */
package com.syrenor.arcade

enum class SortMode(val label: String) {
    BEST("Sort: Top games"),
    NEWEST("Sort: Newest"),
    AZ("Sort: A to Z");

    fun next(): SortMode = entries[(ordinal + 1) % entries.size]
}
