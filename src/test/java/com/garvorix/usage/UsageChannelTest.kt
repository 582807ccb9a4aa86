/*
 * Exercises the gamu/usage channel through the running app. It covers the usage-access check and
 * the settings screens it opens, the installed-app list, the device name and signal level, and the
 * range and hourly byte queries over MobileDataCounters. JUnit makes a new instance for each test,
 * so startApp launches a fresh MainActivity for each one.
 */
package com.garvorix.usage

import android.app.AppOpsManager
import android.app.usage.NetworkStats.Bucket
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import com.garvorix.app
import com.garvorix.call
import com.garvorix.installApp
import com.garvorix.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellSignalStrengthGsmBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.SignalStrengthBuilder
import stubs.host.MobileDataCounters

@RunWith(RobolectricTestRunner::class)
class UsageChannelTest {
    private val dart = startApp()

    /**
     * Sets the usage-stats app-op for this uid and package, which is the mode hasUsagePermission
     * reads.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /**
     * Takes the next started activity off the queue, or null if none was started.
     */
    private fun nextScreen() = shadowOf(app).nextStartedActivity

    @Test
    fun usagePermissionFollowsTheAppOpAndOpensItsSettingsOrGeneralSettings() {
        usageAccess(AppOpsManager.MODE_IGNORED)
        assertEquals(false, dart.call(USAGE, "hasUsagePermission"))
        usageAccess(AppOpsManager.MODE_ALLOWED)
        assertEquals(true, dart.call(USAGE, "hasUsagePermission"))

        dart.call(USAGE, "openUsageSettings")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextScreen().action)
        // A phone without the usage-access screen: only general settings resolve.
        shadowOf(app).checkActivities(true)
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            settings, IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        dart.call(USAGE, "openUsageSettings")
        assertEquals(Settings.ACTION_SETTINGS, nextScreen().action)
    }

    @Test
    fun appDataSettingsOpenForAPackageAndNotForABlankOne() {
        assertEquals(true, dart.call(USAGE, "openAppDataSettings", mapOf("packageName" to "com.example.video")))
        val screen = nextScreen()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.action)
        assertEquals("package:com.example.video", screen.dataString)
        // A blank package name answers false and starts no screen.
        assertEquals(false, dart.call(USAGE, "openAppDataSettings", mapOf("packageName" to " ")))
        assertEquals(null, nextScreen())
    }

    @Test
    fun installedAppsLeaveThisAppOutAndFlagThoseWithoutALauncherEntry() {
        installApp("com.example.video", "Video")
        // Radio has no launcher entry, so it is flagged isSystem. This app's own package is absent
        // from the list.
        installApp("com.example.radio", "Radio", launcher = false)
        assertEquals(
            setOf(
                mapOf("label" to "Video", "package" to "com.example.video", "isSystem" to false),
                mapOf("label" to "Radio", "package" to "com.example.radio", "isSystem" to true),
            ),
            (dart.call(USAGE, "getInstalledApps") as List<*>).toSet(),
        )
    }

    @Test
    fun deviceFactsNameTheBrandOnce() {
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("Galaxy S23")
        assertEquals("samsung", dart.call(USAGE, "getManufacturer"))
        // The brand is capitalised and put before the model.
        assertEquals("Samsung Galaxy S23", dart.call(USAGE, "getDeviceName"))
        // With no signal strength set, the level is -1. A GSM rssi of -70 gives level 4.
        assertEquals(-1, dart.call(USAGE, "getSignalLevel"))
        val gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()
        shadowOf(app.getSystemService(TelephonyManager::class.java))
            .setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(listOf(gsm)).build())
        assertEquals(4, dart.call(USAGE, "getSignalLevel"))
    }

    @Test
    fun deviceNameSkipsABrandTheModelAlreadyHasAndFillsBlanks() {
        // A model that already has the brand, in any case, stands alone. An empty model gives the
        // capitalised brand, and both empty give the fallback text.
        for ((maker, model, name) in listOf(
            Triple("Google", "google Pixel 7", "google Pixel 7"),
            Triple("xiaomi", "", "Xiaomi"),
            Triple("", "", "Android device"),
        )) {
            ShadowBuild.setManufacturer(maker)
            ShadowBuild.setModel(model)
            assertEquals(name, dart.call(USAGE, "getDeviceName"))
        }
    }

    @Test
    fun usageSplitsForegroundAndBackgroundWithinTheRangeOnlyWithUsageAccess() {
        installApp("com.example.video", "Video", uid = 10_101)
        installApp("com.example.chat", "Chat", uid = 10_102)
        MobileDataCounters.add(10_101, Bucket.STATE_FOREGROUND, 1_000, 1_000, 200)
        MobileDataCounters.add(10_101, Bucket.STATE_DEFAULT, 1_500, 300, 0)
        // The range is [1000, 2000), so the buckets at 999 and at 2000 fall outside. Video gets
        // 1000 + 200 foreground and 300 background; Chat gets 600 + 100 background.
        MobileDataCounters.add(10_101, Bucket.STATE_FOREGROUND, 999, 5_000, 0)
        MobileDataCounters.add(10_102, Bucket.STATE_DEFAULT, 1_999, 600, 100)
        MobileDataCounters.add(10_102, Bucket.STATE_DEFAULT, 2_000, 9_000, 0)
        // An Int start and a Long end are both accepted.
        val range = mapOf("startMillis" to 1_000, "endMillis" to 2_000L)
        assertEquals(
            listOf(
                mapOf("package" to "com.example.video", "name" to "Video", "foregroundBytes" to 1_200L, "backgroundBytes" to 300L),
                mapOf("package" to "com.example.chat", "name" to "Chat", "foregroundBytes" to 0L, "backgroundBytes" to 700L),
            ),
            dart.call(USAGE, "getUsage", range),
        )
        // Once usage access is withdrawn, the same range gives an empty list.
        usageAccess(AppOpsManager.MODE_IGNORED)
        assertEquals(emptyList<Any>(), dart.call(USAGE, "getUsage", range))
    }

    @Test
    fun hourlyUsageLeavesOutEmptyHoursAndStopsAfter24() {
        val hour = 3_600_000L
        // Hours are counted from startMillis. 600,000 ms falls in hour 0 with 150 bytes, and 2 h +
        // 5 ms falls in hour 2 with 400. Hour 1 has nothing and is left out. The bucket at hour 25
        // is dropped even though the range runs 30 hours.
        MobileDataCounters.add(10_101, Bucket.STATE_FOREGROUND, 600_000, 100, 50)
        MobileDataCounters.add(10_102, Bucket.STATE_DEFAULT, 2 * hour + 5, 400, 0)
        MobileDataCounters.add(10_101, Bucket.STATE_FOREGROUND, 25 * hour, 999, 0)
        assertEquals(
            // Typed as Any, so the hour stays an Int as the channel sends it.
            listOf(mapOf<String, Any>("hour" to 0, "bytes" to 150L), mapOf<String, Any>("hour" to 2, "bytes" to 400L)),
            dart.call(USAGE, "getHourlyUsage", mapOf("startMillis" to 0, "endMillis" to 30 * hour)),
        )
    }

    private companion object {
        const val USAGE = "gamu/usage"
    }
}
