/*
 * Checks ShieldStore against its SharedPreferences file. Event sizes are kept to one decimal, and
 * unreadable JSON or a non-numeric budget reads back as empty defaults rather than failing.
 */
package com.garvorix.shield

import android.content.Context
import com.garvorix.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShieldStoreTest {

    @Test
    fun eventSizesAreKeptToOneDecimal() {
        val store = ShieldStore(app)
        store.addEvents(listOf(ShieldEvent("com.example.video", ShieldEvent.PAUSED, 1, 12.34, 99.96)))
        // 12.34 is kept as 12.3 and 99.96 as 100.0.
        assertEquals(12.3 to 100.0, store.peekEvents().single().let { it["used_mb"] to it["share_mb"] })
    }

    @Test
    fun corruptStoredValuesReadAsEmpty() {
        // Writes raw strings under the store's keys directly, so ShieldStore's parsing meets bad
        // input.
        app.getSharedPreferences(ShieldStore.PREFS, Context.MODE_PRIVATE).edit()
            .putString("day_state", "{broken").putString("shares", "[1,").putString("events", "{")
            .putString("budget_mb", "lots").commit()
        val store = ShieldStore(app)
        assertEquals(DayState("2026-03-09"), store.day("2026-03-09"))
        assertEquals(emptyMap<String, Double>(), store.shares())
        assertEquals(emptyList<Any>(), store.peekEvents())
        // An unreadable budget reads as 0.0.
        assertEquals(0.0, store.getBudgetMb(), 0.0)
    }
}
