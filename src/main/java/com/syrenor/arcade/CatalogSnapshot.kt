/*
 * Holds one parsed catalog and a label naming where it came from.
 */
package com.syrenor.arcade

data class CatalogSnapshot(
    val generatedAt: String,
    val scale: Int,
    val games: List<GameItem>,
    val source: String
)
