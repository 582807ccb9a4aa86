package com.garvorix.shield

/**
 * State of the current day.
 * All maps are keyed by package name.
 */
data class DayState(
    val day: String,
    val paused: Map<String, PausedApp> = emptyMap(),
    val extraMb: Map<String, Double> = emptyMap(),
    val unpausedToday: Set<String> = emptySet(),
)
