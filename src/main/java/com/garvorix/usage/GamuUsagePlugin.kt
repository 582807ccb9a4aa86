package com.garvorix.usage

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Mobile-data usage plugin for the `gamu/usage` method channel; also registers `gamu/ussd`. */
class GamuUsagePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var ussdChannel: MethodChannel? = null
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "gamu/usage").also { it.setMethodCallHandler(this) }
        ussdChannel = MethodChannel(binding.binaryMessenger, "gamu/ussd").also {
            it.setMethodCallHandler(GamuUssdHandler(binding.applicationContext))
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        ussdChannel?.setMethodCallHandler(null)
        ussdChannel = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A call arriving after detach gets an error reply rather than no reply, so the Dart
        // future still completes.
        val ctx = context ?: run { result.error("GAMU_USAGE", "Not attached", null); return }
        try {
            when (call.method) {
                "hasUsagePermission" -> result.success(hasUsagePermission(ctx))
                "openUsageSettings" -> { openUsageSettings(ctx); result.success(null) }
                "openAppDataSettings" -> {
                    val pkg = call.argument<String>("packageName")
                    // A null or blank package name never starts an activity and answers false.
                    result.success(!pkg.isNullOrBlank() && openAppDataSettings(ctx, pkg))
                }
                "getInstalledApps" -> result.success(getInstalledApps(ctx))
                "getManufacturer" -> result.success(try { (Build.MANUFACTURER ?: "").trim() } catch (_: Throwable) { "" })
                "getSignalLevel" -> result.success(getSignalLevel(ctx))
                "getDeviceName" -> result.success(deviceName())
                "getUsage" -> {
                    // Dart ints may arrive as Integer or Long, so any Number is accepted. A
                    // missing or non-numeric value falls back to the start of today.
                    val start = (call.argument<Any>("startMillis") as? Number)?.toLong() ?: startOfToday()
                    // A missing end means "up to now".
                    val end = (call.argument<Any>("endMillis") as? Number)?.toLong() ?: System.currentTimeMillis()
                    result.success(getUsage(ctx, start, end))
                }
                "getHourlyUsage" -> {
                    val start = (call.argument<Any>("startMillis") as? Number)?.toLong() ?: startOfToday()
                    val end = (call.argument<Any>("endMillis") as? Number)?.toLong() ?: System.currentTimeMillis()
                    result.success(getHourlyUsage(ctx, start, end))
                }
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Any failure inside a branch becomes a GAMU_USAGE error, so every call gets exactly
            // one reply.
            result.error("GAMU_USAGE", t.message ?: t.javaClass.simpleName, null)
        }
    }

    private fun startOfToday(): Long = MobileUsage.startOfToday()

    private fun hasUsagePermission(ctx: Context): Boolean = MobileUsage.hasUsagePermission(ctx)

    private fun openUsageSettings(ctx: Context) {
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (t: Throwable) {
            // No usage settings on this build; fall back to general settings.
            try {
                ctx.startActivity(
                    Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Throwable) {
                // Nothing we can do.
            }
        }
    }

    /**
     * Opens the system "app info" screen (`APPLICATION_DETAILS_SETTINGS`) for [packageName].
     * Returns false when the screen could not be started.
     */
    private fun openAppDataSettings(ctx: Context, packageName: String): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            true
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * The device's installed apps (except this one), as `{ label, package, isSystem }`. Touches
     * only PackageManager metadata. Apps without a launcher entry are flagged `isSystem = true`.
     */
    private fun getInstalledApps(ctx: Context): List<Map<String, Any?>> {
        val out = mutableListOf<Map<String, Any?>>()
        try {
            val pm = ctx.packageManager
            // From API 33 on, the flags go in as ApplicationInfoFlags; older releases take the int
            // overload. A value of 0 requests no extra metadata.
            val apps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledApplications(0)
            }
            for (info in apps) {
                try {
                    // `continue` inside the per-app try only skips this package; the loop keeps
                    // going.
                    val pkg = info.packageName ?: continue
                    if (pkg == ctx.packageName) continue
                    // A system/preinstalled app typically has no launcher entry point.
                    val isSystem = pm.getLaunchIntentForPackage(pkg) == null
                    out.add(
                        mapOf(
                            "label" to pm.getApplicationLabel(info).toString(),
                            "package" to pkg,
                            "isSystem" to isSystem,
                        )
                    )
                } catch (_: Throwable) {
                    // skip unreadable packages
                }
            }
        } catch (_: Throwable) {
            // PackageManager query failed; return what we have (possibly empty).
        }
        return out
    }

    private fun subscriberIds(ctx: Context): List<String?> = MobileUsage.subscriberIds(ctx)

    private fun getUsage(ctx: Context, start: Long, end: Long): List<Map<String, Any?>> =
        MobileUsage.query(ctx, start, end).map {
            mapOf(
                "package" to it.packageName,
                "name" to it.name,
                "foregroundBytes" to it.foregroundBytes,
                "backgroundBytes" to it.backgroundBytes,
            )
        }

    /**
     * Network-wide (all apps combined) mobile bytes per hour across `[start, end)`, as
     * `[{hour, bytes}, …]` (`hour` = index of the hour counted from `start`, at most 24 hours).
     * Only hours with any usage are returned, in ascending order. Returns an empty list (never
     * throws) when permission is missing or the range is empty; failed queries are skipped.
     */
    private fun getHourlyUsage(ctx: Context, start: Long, end: Long): List<Map<String, Any?>> {
        val out = mutableListOf<Map<String, Any?>>()
        if (!hasUsagePermission(ctx) || end <= start) return out
        try {
            val nsm = ctx.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
            val subscriberIds = subscriberIds(ctx)
            // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
            val hourMs = 60L * 60L * 1000L
            var bucketStart = start
            // Only the first 24 hours are covered; a range longer than that is cut off. Example:
            // start 10:00, end 12:30 gives hour 0 (10–11), hour 1 (11–12) and hour 2 (12–12:30).
            for (h in 0 until 24) {
                if (bucketStart >= end) break
                // The last bucket is clipped to end, so it can be shorter than an hour.
                val bucketEnd = minOf(bucketStart + hourMs, end)
                var bytes = 0L
                // Each bucket sums rx + tx over every subscriber id, so usage on several SIMs adds
                // up.
                for (subId in subscriberIds) {
                    try {
                        val summary = nsm.querySummaryForDevice(
                            ConnectivityManager.TYPE_MOBILE,
                            subId,
                            bucketStart,
                            bucketEnd,
                        )
                        if (summary != null) bytes += summary.rxBytes + summary.txBytes
                    } catch (_: Throwable) {
                        // skip a missing subscriber; the next one may still answer
                    }
                }
                // Hours with zero bytes are left out, so the hour indices can have gaps.
                if (bytes > 0) out.add(mapOf("hour" to h, "bytes" to bytes))
                bucketStart += hourMs
            }
        } catch (_: Throwable) {
            // NetworkStats read failed; return what we have (possibly empty).
        }
        return out
    }

    /**
     * A short, human device label: `"Samsung Galaxy S23"`, `"Google Pixel 7"`. Built from
     * `Build.MANUFACTURER` + `Build.MODEL` without duplicating the brand when the model already
     * starts with it (case-insensitive). Returns a generic label rather than throwing so the
     * caller never has to handle a hardware hiccup.
     */
    private fun deviceName(): String {
        return try {
            val manufacturer = (Build.MANUFACTURER ?: "").trim()
            val model = (Build.MODEL ?: "").trim()
            // Only the first character is uppercased, e.g. "samsung" becomes "Samsung".
            val brand = manufacturer.replaceFirstChar { c -> c.uppercaseChar() }
            when {
                // With both fields empty the result is "Android device".
                model.isEmpty() -> brand.ifEmpty { "Android device" }
                // Comparing lowercase forms lets manufacturer "google" with model "Google Pixel"
                // return just "Google Pixel". An empty manufacturer always matches here, so the
                // model is returned alone.
                model.lowercase().startsWith(manufacturer.lowercase()) -> model
                else -> "$brand $model"
            }.trim()
        } catch (_: Throwable) {
            "Android device"
        }
    }

    /**
     * Best-effort cellular signal strength, 0 (no signal) … 4 (excellent), via
     * `TelephonyManager.signalStrength` (API 28+). Returns -1 when it cannot be read:
     * older API, no signal strength available, or a failed read. Read-only — changes nothing.
     */
    private fun getSignalLevel(ctx: Context): Int = try {
        // TelephonyManager.getSignalStrength exists only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.signalStrength?.level ?: -1
        } else {
            -1
        }
    } catch (_: Throwable) {
        -1
    }
}
