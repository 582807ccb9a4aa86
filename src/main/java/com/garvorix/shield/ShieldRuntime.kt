package com.garvorix.shield

import android.content.Context
import android.content.Intent
import com.garvorix.usage.MobileUsage

/**
 * The high-level facade for Shield. Every user verdict (unpause/extend) funnels
 * through one routine that persists the change, logs it, cancels the right
 * notification, nudges the service's check loop and publishes on the bus.
 */
object ShieldRuntime {

  /** Full snapshot of Shield's state, read fresh on request. */
  fun status(ctx: Context): Map<String, Any?> {
    val store = ShieldStore(ctx)
    val now = System.currentTimeMillis()
    // Reading the day applies rollover in memory only; nothing is written back until a later
    // updateDay or saveDay.
    val day = store.day(ShieldLogic.dayKey(now))
    val pm = ctx.packageManager
    // A null instance means the service is not running, so vpnActive reports false and onMobile
    // reports null.
    val svc = GamuShieldVpnService.instance
    return mapOf(
      "supported" to true,
      "enabled" to store.enabled,
      "running" to (svc != null),
      "vpnActive" to (svc?.vpnActive ?: false),
      "onMobile" to svc?.onCellular,
      "revoked" to store.revoked,
      "notificationsEnabled" to ShieldNotifications.notificationsEnabled(ctx),
      "usagePermission" to MobileUsage.hasUsagePermission(ctx),
      "lastError" to store.lastError,
      "day" to day.day,
      "paused" to day.paused.values.map {
        mapOf(
          "package" to it.packageName,
          "name" to MobileUsage.labelFor(pm, it.packageName),
          "usedMb" to it.usedMb,
          "shareMb" to it.shareMb,
          "pausedAt" to it.pausedAt,
        )
      },
      "extraMb" to day.extraMb,
      "unpausedToday" to day.unpausedToday.toList(),
    )
  }

  /** Turn on real interception: set the flag, clear old errors, bring up the VPN service. */
  fun start(ctx: Context): Boolean {
    val store = ShieldStore(ctx)
    store.enabled = true
    store.revoked = false
    store.lastError = null
    ShieldNotifications.cancelRevoked(ctx)
    // The flags are written before the service start is attempted and stay set even when it
    // reports failure.
    val ok = GamuShieldVpnService.startService(ctx, GamuShieldVpnService.ACTION_START)
    ShieldBus.publish()
    return ok
  }

  /** Turn off interception entirely. */
  fun stop(ctx: Context) {
    val store = ShieldStore(ctx)
    store.enabled = false
    // If the tunnel is up, let the service tear itself down deliberately.
    GamuShieldVpnService.instance?.shutdownFromUser()
    // Clear any paused-app notifications — nothing is blocked now.
    store.day(ShieldLogic.dayKey(System.currentTimeMillis())).paused.keys
      .forEach { ShieldNotifications.cancelPaused(ctx, it) }
    ShieldBus.publish()
  }

  /** Lift the pause, log it, cancel that app's paused notice. */
  fun unpause(ctx: Context, pkg: String): Boolean =
    userAction(ctx, pkg) { day, now ->
      val share = day.paused[pkg]?.shareMb ?: ShieldStore(ctx).shares()[pkg] ?: 0.0
      // Usage is only known for paused apps; for any other app the event records 0.0.
      val used = day.paused[pkg]?.usedMb ?: 0.0
      ShieldLogic.unpause(day, pkg) to
        ShieldEvent(pkg, ShieldEvent.UNPAUSED, now, used, share)
    }

  /** Grant extra MB for the app; the change is logged like an unpause. */
  fun extend(ctx: Context, pkg: String, mb: Double): Boolean =
    userAction(ctx, pkg) { day, now ->
      val share = day.paused[pkg]?.shareMb ?: ShieldStore(ctx).shares()[pkg] ?: 0.0
      val used = day.paused[pkg]?.usedMb ?: 0.0
      ShieldLogic.extend(day, pkg, share, used, mb) to
        ShieldEvent(pkg, ShieldEvent.EXTENDED, now, used, share)
    }

  /** Shared tail for unpause/extend: persist, log, cancel, nudge the check loop, bus. */
  private fun userAction(
    ctx: Context,
    pkg: String,
    f: (DayState, Long) -> Pair<DayState, ShieldEvent>,
  ): Boolean {
    // A blank package is rejected before any state, log or notification is touched.
    if (pkg.isBlank()) return false
    val store = ShieldStore(ctx)
    val now = System.currentTimeMillis()
    var event: ShieldEvent? = null
    // The transform runs inside the store's lock, so the event is captured here and logged after
    // the day is saved.
    store.updateDay(ShieldLogic.dayKey(now)) { day ->
      val (nextDay, ev) = f(day, now)
      event = ev
      nextDay
    }
    // addEvents takes the same lock on its own; calling it from inside the transform would nest
    // the lock.
    event?.let { store.addEvents(listOf(it)) }
    // Cancelling is unconditional; an app with no paused notice is simply a no-op.
    ShieldNotifications.cancelPaused(ctx, pkg)
    GamuShieldVpnService.instance?.requestCheck()
    ShieldBus.publish()
    return true
  }

  /** Read the Shield action extra from a launch intent. */
  fun launchActionOf(intent: Intent?): String? = try {
    // Any failure reading the extra yields null, the same as an intent with no action.
    intent?.getStringExtra(ShieldNotifications.EXTRA_LAUNCH_ACTION)
  } catch (_: Throwable) {
    null
  }
}
