/*
 * Builds and posts the shield's notifications: an ongoing status entry, a per-app pause alert and
 * a revoke notice, with their text coming from ShieldLogic. Pause-alert action buttons are
 * foreground-service PendingIntents that carry the package back to GamuShieldVpnService. Content
 * taps and "Turn on again" reopen the launch activity with an action extra. Each show path calls
 * ensureChannels before building, so the channel exists before notify. A failed system-service
 * lookup yields a null manager and the post is skipped.
 */
package com.garvorix.shield

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * GAMU Shield notifications: the persistent ongoing notification while the shield
 * runs, a per-app notification on pause (with "Allow 100MB more" + "Unpause today"
 * actions), and a one-shot "shield was turned off" notice for the revoke path, plus
 * channel setup. Every call swallows failures, so each is safe to call from the service.
 */
object ShieldNotifications {

  /**
   * The status channel is low importance for the quiet ongoing entry; the alert channel is high
   * importance for pause and revoke notices.
   */
  const val STATUS_CHANNEL = "gamu_shield_status"
  const val ALERT_CHANNEL = "gamu_shield_alerts"

  /**
   * Both fixed ids sit below PAUSED_BASE, so they never clash with per-app ids, which fall in
   * 7800..8799.
   */
  const val ONGOING_ID = 7700
  const val REVOKED_ID = 7701
  private const val PAUSED_BASE = 7800

  /** Stable per-package notification id in [PAUSED_BASE, PAUSED_BASE + 1000). */
  fun pausedId(pkg: String): Int {
    // This is a 31-multiplier hash; masking after each step keeps h non-negative, so h % 1000 is
    // 0..999. For example, "ab" gives 97, then 97*31+98 = 3105, so the id is 7800+105 = 7905.
    var h = 0
    for (ch in pkg) h = (h * 31 + ch.code) and 0x7fffffff
    return PAUSED_BASE + h % 1000
  }

  private fun manager(ctx: Context): NotificationManager? =
    runCatching { ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }.getOrNull()

  fun ensureChannels(ctx: Context) {
    runCatching {
      // With no manager there is nothing to register, and the block exits quietly.
      val nm = manager(ctx) ?: return@runCatching
      nm.createNotificationChannel(
        NotificationChannel(STATUS_CHANNEL, "GAMU Shield status", NotificationManager.IMPORTANCE_LOW)
          .apply {
            description = "Shows while GAMU Shield watches your apps' data shares"
            setShowBadge(false)
          },
      )
      nm.createNotificationChannel(
        NotificationChannel(ALERT_CHANNEL, "GAMU Shield alerts", NotificationManager.IMPORTANCE_HIGH)
          .apply { description = "When an app is paused because it used up its data share" },
      )
    }
  }

  /**
   * Reports false both when the manager is unavailable and when the query throws.
   */
  fun notificationsEnabled(ctx: Context): Boolean =
    runCatching { manager(ctx)?.areNotificationsEnabled() == true }.getOrDefault(false)

  // ---- launch intents ------------------------------------------------------------
  const val LAUNCH_OPEN_APPORTION = "open_apportion"
  const val LAUNCH_TURN_ON = "turn_on"
  const val EXTRA_LAUNCH_ACTION = "gamu_shield_action"

  /** Activity intent that opens the app's launch activity with [action] as an extra. */
  fun launchIntent(ctx: Context, action: String, requestCode: Int): PendingIntent? = runCatching {
    // A package without a launcher activity yields null here, so callers simply attach no content
    // intent.
    val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
      ?.apply {
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses
        // an activity already on top instead of stacking a copy.
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra(EXTRA_LAUNCH_ACTION, action)
      } ?: return@runCatching null
    // With FLAG_UPDATE_CURRENT, a later call with the same request code replaces the extras, so
    // each distinct action needs its own code.
    PendingIntent.getActivity(
      ctx, requestCode, intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }.getOrNull()

  /** Foreground-service intent delivered to [GamuShieldVpnService] (notification actions). */
  private fun serviceAction(ctx: Context, action: String, pkg: String, requestCode: Int): PendingIntent? =
    runCatching {
      val intent = Intent(ctx, GamuShieldVpnService::class.java)
        .setAction(action).putExtra(GamuShieldVpnService.EXTRA_PACKAGE, pkg)
      // A service started this way must call startForeground promptly, or the system stops it.
      PendingIntent.getForegroundService(
        ctx, requestCode, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }.getOrNull()

  private fun builder(ctx: Context, channel: String): Notification.Builder =
    Notification.Builder(ctx, channel).setSmallIcon(R.drawable.ic_gamu_shield)

  // ---- ongoing -------------------------------------------------------------------
  fun ongoing(ctx: Context, pausedCount: Int, names: List<String>): Notification {
    ensureChannels(ctx)
    val b = builder(ctx, STATUS_CHANNEL)
      .setContentTitle(ShieldLogic.ongoingText(pausedCount))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setCategory(Notification.CATEGORY_SERVICE)
    if (names.isNotEmpty()) {
      b.setContentText("Paused until midnight: ${names.joinToString(", ")}")
    } else {
      b.setContentText("Apps are paused when they use up their data share.")
    }
    // Request code 1 is reserved for the ongoing entry's tap.
    launchIntent(ctx, LAUNCH_OPEN_APPORTION, 1)?.let { b.setContentIntent(it) }
    // On Android 12 and later, this shows the notification at once instead of letting the system
    // defer it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return b.build()
  }

  fun updateOngoing(ctx: Context, pausedCount: Int, names: List<String>) {
    runCatching {
      manager(ctx)?.notify(ONGOING_ID, ongoing(ctx, pausedCount, names))
    }
  }

  // ---- per-app paused ------------------------------------------------------------
  fun showPaused(ctx: Context, pkg: String, name: String, shareMb: Double, extraMb: Double) {
    runCatching {
      ensureChannels(ctx)
      val id = pausedId(pkg)
      val body = ShieldLogic.pausedText(name, shareMb, extraMb)
      val b = builder(ctx, ALERT_CHANNEL)
        .setContentTitle("$name is paused")
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_STATUS)
      launchIntent(ctx, LAUNCH_OPEN_APPORTION, id)?.let { b.setContentIntent(it) }
      // Codes id*4+1 and id*4+2 keep extend and unpause distinct per package; for id 7905 they are
      // 31621 and 31622.
      serviceAction(ctx, GamuShieldVpnService.ACTION_EXTEND, pkg, id * 4 + 1)?.let {
        b.addAction(Notification.Action.Builder(null, "Allow 100MB more", it).build())
      }
      serviceAction(ctx, GamuShieldVpnService.ACTION_UNPAUSE, pkg, id * 4 + 2)?.let {
        b.addAction(Notification.Action.Builder(null, "Unpause today", it).build())
      }
      // Reposting under the same derived id replaces the earlier alert for that package.
      manager(ctx)?.notify(id, b.build())
    }
  }

  fun cancelPaused(ctx: Context, pkg: String) {
    runCatching {
      // Uses the same pausedId derivation, so it removes exactly the alert that showPaused posted.
      manager(ctx)?.cancel(pausedId(pkg))
    }
  }

  // ---- revoked -------------------------------------------------------------------
  fun showRevoked(ctx: Context) {
    runCatching {
      ensureChannels(ctx)
      val body = "GAMU Shield was turned off because another VPN started"
      val b = builder(ctx, ALERT_CHANNEL)
        .setContentTitle("GAMU Shield is off")
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setAutoCancel(true)
      // Codes 2 and 3 differ from the ongoing entry's 1, so the turn-on extra never overwrites the
      // open-apportion one.
      launchIntent(ctx, LAUNCH_OPEN_APPORTION, 2)?.let { b.setContentIntent(it) }
      launchIntent(ctx, LAUNCH_TURN_ON, 3)?.let {
        b.addAction(Notification.Action.Builder(null, "Turn on again", it).build())
      }
      // Because the id is fixed, a repeated revoke replaces the notice instead of stacking a
      // second one.
      manager(ctx)?.notify(REVOKED_ID, b.build())
    }
  }

  fun cancelRevoked(ctx: Context) {
    runCatching { manager(ctx)?.cancel(REVOKED_ID) }
  }
}
