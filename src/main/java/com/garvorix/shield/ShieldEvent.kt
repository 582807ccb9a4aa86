package com.garvorix.shield

/**
 * One shield event for Today's Activity: a pause when an app crosses its share, an
 * unpause-today, or an extend. A pure JVM value.
 */
data class ShieldEvent(
    val packageName: String,
    /** [PAUSED], [UNPAUSED] or [EXTENDED]. */
    val action: String,
    val at: Long,
    val usedMb: Double,
    val shareMb: Double,
) {
    /**
     * `action` holds exactly one of these strings, and plain strings keep the event a pure JVM
     * value.
     */
    companion object {
        const val PAUSED = "paused"
        const val UNPAUSED = "unpaused"
        const val EXTENDED = "extended"
    }
}
