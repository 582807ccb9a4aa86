package com.garvorix.usage

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.time.Instant
import java.time.ZoneId

/**
 * Per-app mobile-data counters from NetworkStatsManager, shared by the `gamu/usage` channel and
 * the shield's check. Reading them needs usage access; without it every query is empty.
 */
object MobileUsage {

    /** One app's mobile bytes over a range, foreground and background apart. */
    data class AppUsage(
        val packageName: String,
        val name: String,
        val foregroundBytes: Long,
        val backgroundBytes: Long,
    )

    /** True when the usage-access app-op is allowed for this app. */
    fun hasUsagePermission(ctx: Context): Boolean = try {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName)
        }
        mode == AppOpsManager.MODE_ALLOWED
    } catch (_: Throwable) {
        false
    }

    /** The app's label, or the package name when the app is unknown. */
    fun labelFor(pm: PackageManager, pkg: String): String = try {
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Throwable) {
        pkg
    }

    /** Local midnight that starts the day holding [now]. */
    fun startOfToday(now: Long = System.currentTimeMillis()): Long {
        val zone = ZoneId.systemDefault()
        return Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /**
     * Subscriber ids for the mobile queries. From Android 10 an app may not read them and null
     * matches every mobile network; before that, one id per active SIM.
     */
    @Suppress("DEPRECATION")
    fun subscriberIds(ctx: Context): List<String?> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return listOf(null)
        return try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val sm = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            sm.activeSubscriptionInfoList.orEmpty()
                .map { tm.createForSubscriptionId(it.subscriptionId).subscriberId }
                .distinct()
                .ifEmpty { listOf(null) }
        } catch (_: Throwable) {
            listOf(null)
        }
    }

    /**
     * Per-app mobile bytes in `[start, end)` over every subscriber id, each uid counted under its
     * first package; uids without a package (removed apps, tethering) are left out.
     */
    fun query(ctx: Context, start: Long, end: Long): List<AppUsage> {
        if (!hasUsagePermission(ctx)) return emptyList()
        val pm = ctx.packageManager
        // package -> [foreground, background]
        val sums = LinkedHashMap<String, LongArray>()
        try {
            val nsm = ctx.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
            for (subId in subscriberIds(ctx)) {
                try {
                    val stats = nsm.querySummary(ConnectivityManager.TYPE_MOBILE, subId, start, end)
                    val bucket = NetworkStats.Bucket()
                    while (stats.getNextBucket(bucket)) {
                        val pkg = pm.getPackagesForUid(bucket.uid)?.firstOrNull() ?: continue
                        val side = if (bucket.state == NetworkStats.Bucket.STATE_FOREGROUND) 0 else 1
                        sums.getOrPut(pkg) { LongArray(2) }[side] += bucket.rxBytes + bucket.txBytes
                    }
                    stats.close()
                } catch (_: Throwable) {
                    // skip a subscriber that fails; the next one may still answer
                }
            }
        } catch (_: Throwable) {
            // NetworkStats unavailable; return what we have (possibly empty).
        }
        return sums.map { (pkg, s) -> AppUsage(pkg, labelFor(pm, pkg), s[0], s[1]) }
    }

    /** Today's mobile bytes per package (foreground + background), up to [now]. */
    fun todayBytesByPackage(ctx: Context, now: Long): Map<String, Long> =
        query(ctx, startOfToday(now), now).associate { it.packageName to it.foregroundBytes + it.backgroundBytes }
}
