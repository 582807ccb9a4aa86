/*
 * Runs MobileUsage against the counters in MobileDataCounters. It checks how uids map to packages,
 * and that today's total is bounded by local midnight and now.
 */
package com.garvorix.usage

import android.app.usage.NetworkStats.Bucket
import com.garvorix.app
import com.garvorix.installApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.MobileDataCounters
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class MobileUsageTest {

    @Test
    fun sharedUidCountsUnderItsFirstPackageAndUidsWithoutOneAreLeftOut() {
        installApp("com.example.maps", "Maps", uid = 10_200)
        // Two packages share uid 10_200, so its 70 + 30 bytes go to the first package, Maps.
        shadowOf(app.packageManager).setPackagesForUid(10_200, "com.example.maps", "com.example.places")
        MobileDataCounters.add(10_200, Bucket.STATE_FOREGROUND, 10, 70, 30)
        // No package has uid 10_999, so its 500 bytes are left out of the result.
        MobileDataCounters.add(10_999, Bucket.STATE_FOREGROUND, 10, 500, 0)
        assertEquals(
            listOf(MobileUsage.AppUsage("com.example.maps", "Maps", 100, 0)),
            MobileUsage.query(app, 0, 100),
        )
    }

    @Test
    fun todaysTotalsAddBothSidesFromLocalMidnightToNow() {
        installApp("com.example.video", "Video", uid = 10_101)
        val midnight = LocalDate.of(2026, 3, 9).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val hour = 3_600_000L
        // Only buckets from midnight up to now count, giving 100 + 40 + 10 = 150. The hour before
        // midnight and the bucket at 11 h, after now at 10 h, are left out.
        MobileDataCounters.add(10_101, Bucket.STATE_FOREGROUND, midnight - hour, 1_000, 0)
        MobileDataCounters.add(10_101, Bucket.STATE_FOREGROUND, midnight + hour, 100, 0)
        MobileDataCounters.add(10_101, Bucket.STATE_DEFAULT, midnight + 9 * hour, 40, 10)
        MobileDataCounters.add(10_101, Bucket.STATE_DEFAULT, midnight + 11 * hour, 7_000, 0)
        assertEquals(mapOf("com.example.video" to 150L), MobileUsage.todayBytesByPackage(app, midnight + 10 * hour))
    }
}
