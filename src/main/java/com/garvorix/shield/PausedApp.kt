/*
 * Records one paused package with its used and share megabytes and a pausedAt value.
 */
package com.garvorix.shield

data class PausedApp(
    val packageName: String,
    val usedMb: Double,
    val shareMb: Double,
    val pausedAt: Long,
)
