/*
 * Unit tests of ShieldLogic's rules, with no Android host. They cover the inclusive daily limit
 * with extensions, how an extension is sized, the release of a paused app, unpausing for a day and
 * rolling over to a new day, and the delay until local midnight. Every evaluate call uses a 100 MB
 * share for A and now = 1.
 */
package com.garvorix.shield

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class ShieldLogicTest {
    /**
     * One megabyte in bytes. Usage maps are in bytes, while shares and extras are in MB.
     */
    private val mb = 1L shl 20
    private val today = DayState("2026-03-09")
    private val shares = mapOf(A to 100.0)

    private fun evaluate(state: DayState, usage: Map<String, Long>) = ShieldLogic.evaluate(state, usage, shares, OWN, now = 1)

    @Test
    fun limitIsInclusiveAndCountsExtensions() {
        val extended = today.copy(extraMb = mapOf(A to 50.0))
        // The limit is 100 share + 50 extra = 150 MB. Exactly 150 MB pauses A; one byte less does
        // not.
        assertEquals(listOf(A), evaluate(extended, mapOf(A to 150 * mb)).newlyPaused.map { it.packageName })
        assertEquals(emptyList<PausedApp>(), evaluate(extended, mapOf(A to 150 * mb - 1)).newlyPaused)
    }

    @Test
    fun extensionReachesAtLeastOneStepPastUsage() {
        // The result is 300 rather than the bare step, because the extension is sized from the
        // usage passed in and not only added to the current extra.
        assertEquals(300.0, ShieldLogic.extend(today, A, 500.0, 700.0, 100.0).extraMb[A]!!, 0.0)
        val twice = ShieldLogic.extend(ShieldLogic.extend(today, A, 500.0), A, 500.0)
        // With no usage given, two extensions simply add up, 100 and then 200.
        assertEquals(200.0, twice.extraMb[A]!!, 0.0)
    }

    @Test
    fun pausedAppIsReleasedOnlyByAReadingBackUnderItsLimit() {
        val paused = today.copy(paused = mapOf(A to PausedApp(A, 120.0, 100.0, 0)), extraMb = mapOf(A to 50.0))
        // A was paused at 120 MB, and the limit is 150. A reading of 120 MB is under the limit, so
        // A is released.
        val back = evaluate(paused, mapOf(A to 120 * mb))
        assertEquals(listOf(A) to emptyMap<String, PausedApp>(), back.released to back.state.paused)
        // A reading that lacks A keeps it paused rather than counting it as zero.
        val unread = evaluate(paused, mapOf(B to mb))
        assertEquals(emptyList<String>() to setOf(A), unread.released to unread.state.paused.keys)
    }

    @Test
    fun unpausedTodayStaysFreeUntilANewDayStartsFresh() {
        val freed = ShieldLogic.unpause(today.copy(paused = mapOf(A to PausedApp(A, 120.0, 100.0, 0))), A)
        // Unpaused A stays free even at 500 MB on the same day. A rollover to the same day changes
        // nothing, while a new day starts from an empty state.
        assertEquals(emptyMap<String, PausedApp>(), evaluate(freed, mapOf(A to 500 * mb)).state.paused)
        assertEquals(freed, ShieldLogic.rollover(freed, today.day))
        val tomorrow = ShieldLogic.rollover(freed, "2026-03-10")
        assertEquals(DayState("2026-03-10"), tomorrow)
        assertEquals(setOf(A), evaluate(tomorrow, mapOf(A to 500 * mb)).state.paused.keys)
    }

    @Test
    fun midnightDelayFollowsDaylightSavingAndIsAtLeastASecond() {
        val ny = ZoneId.of("America/New_York")
        // Clocks go forward at 02:00 on 8 March 2026: from 00:30 midnight is 22.5 hours away.
        val springNight = ZonedDateTime.of(2026, 3, 8, 0, 30, 0, 0, ny).toInstant().toEpochMilli()
        assertEquals(22 * 3_600_000L + 1_800_000L, ShieldLogic.millisUntilNextMidnight(springNight, ny))
        val justBefore = ZonedDateTime.of(2026, 3, 9, 0, 0, 0, 0, ny).toInstant().toEpochMilli() - 500
        // Half a second before midnight the expected delay is 1000 ms, not 500.
        assertEquals(1_000L, ShieldLogic.millisUntilNextMidnight(justBefore, ny))
    }

    private companion object {
        const val A = "com.example.video"
        const val B = "com.example.chat"
        const val OWN = "com.garvorix.gamu_data_guard"
    }
}
