/*
 * Bundles an updated DayState with the apps newly paused and the package names released.
 */
package com.garvorix.shield

data class Evaluation(
    val state: DayState,
    val newlyPaused: List<PausedApp>,
    val released: List<String>,
)
