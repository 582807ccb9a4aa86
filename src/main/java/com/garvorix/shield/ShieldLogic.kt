package com.garvorix.shield

import java.time.Instant
import java.time.ZoneId
import kotlin.math.max

/**
 * GAMU Shield apportion core: pure decisions over a small persisted [DayState]. No
 * Android types, so the pause/unpause/extend/midnight-reset rules run on the plain JVM.
 * The VPN service only executes what these functions decide.
 *
 * Each day's cap is the app's share; an app is paused until midnight once it uses its
 * share (plus any extensions). Every decision here is driven by caller-supplied per-app
 * usage counters.
 */
object ShieldLogic {

  /** Interval between usage checks (once a minute). */
  const val CHECK_INTERVAL_MS = 60_000L

  /** One "allow more" tap extends an app's daily limit by this much. */
  const val EXTEND_STEP_MB = 100.0

  /**
   * This is a binary megabyte, so 104,857,600 bytes is exactly 100.0 MB.
   */
  const val BYTES_PER_MB = 1_048_576.0

  /**
   * Packages that are never paused: OS core, tethering, radios/emergency services, the
   * phone + messaging stack, contacts, and system/Google core. The app itself is
   * excluded separately via `ownPackage`.
   */
  val EXCLUDED_PACKAGES: Set<String> = setOf(
    // OS core + tethering.
    "android", "android.tethering", "android.removed",
    // Phone / dialer.
    "com.android.phone", "com.android.server.telecom", "com.android.providers.telephony",
    "com.android.dialer", "com.google.android.dialer", "com.android.incallui",
    // Messaging.
    "com.android.mms", "com.android.mms.service", "com.android.messaging",
    "com.google.android.apps.messaging",
    // Contacts / address book.
    "com.android.contacts", "com.google.android.contacts",
    // SIM toolkit.
    "com.android.stk",
    // Emergency alerts + broadcast.
    "com.android.cellbroadcastreceiver", "com.google.android.cellbroadcastreceiver",
    "com.android.emergency",
    // OEM phone / messaging / contacts families.
    "com.samsung.android.dialer", "com.samsung.android.messaging", "com.samsung.android.incallui",
    "com.transsion.dialer", "com.transsion.messaging", "com.transsion.contacts",
    // System UI + Google core.
    "com.android.settings", "com.android.systemui", "com.google.android.gms",
    "com.google.android.gsf", "com.android.vending",
  )

  /**
   * True when [pkg] must never be paused (and is skipped by [evaluate]). [extra] lets
   * callers add their own exclusions.
   */
  fun isExcluded(pkg: String, ownPackage: String, extra: Set<String> = emptySet()): Boolean =
    pkg.isBlank() || pkg == ownPackage || pkg in EXCLUDED_PACKAGES || pkg in extra

  /** Local day key (YYYY-MM-DD) — unpauses and extensions expire at local midnight. */
  fun dayKey(millis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().toString()

  /** Delay until the next local midnight (min 1s): the service's midnight-reset alarm. */
  fun millisUntilNextMidnight(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
    // The day is resolved in the given zone, so a day that crosses a DST shift can be 23 or 25
    // hours long.
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // atStartOfDay(zone) finds the first valid instant of the next day, even when a DST gap skips
    // 00:00.
    val midnight = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // Clamping to 1s keeps the alarm delay positive. For example, 500 ms before midnight gives
    // 1000.
    return maxOf(1_000L, midnight - now)
  }

  /**
   * Carry state into a new day: the first event of a fresh [today] starts from a new
   * state for that day. Idempotent.
   */
  fun rollover(state: DayState?, today: String): DayState =
    state?.takeIf { it.day == today } ?: DayState(day = today)

  /** Effective cap for a package today: its share plus today's "allow more" extensions. */
  fun limitMb(shareMb: Double, extraMb: Double): Double = shareMb + max(0.0, extraMb)

  /**
   * Recompute the paused set from today's per-package usage.
   *
   * - A paused app LEAVES the set when unpaused-today, when its share is removed, when
   *   it is excluded, or when it is already back under its limit (share + extensions).
   * - A shared app that hit its limit (usedMB >= share + extraMB) ENTERS the set until
   *   midnight — but only when [usageBytes] is non-empty: with no counter reading
   *   nothing can be measured, so no new pauses are made.
   * - Excluded packages and apps not shared are never added.
   *
   * Returns the new state plus the packages that crossed INTO the set this tick and the
   * packages that LEFT it.
   */
  fun evaluate(
    state: DayState,
    usageBytes: Map<String, Long>,
    shares: Map<String, Double>,
    ownPackage: String,
    extraExcluded: Set<String> = emptySet(),
    now: Long,
  ): Evaluation {
    // This works on a copy, so the caller's state is left unchanged. The LinkedHashMap keeps the
    // order in which apps were paused.
    val paused = LinkedHashMap(state.paused)
    val newlyPaused = ArrayList<PausedApp>()
    val unpaused = ArrayList<String>()

    // Release: unpaused-today, revoked share, excluded, or back under the (extended) limit.
    for (pkg in paused.keys.toList()) {
      val share = shares[pkg] ?: 0.0
      val stillInList = !(share <= 0.0) && !isExcluded(pkg, ownPackage, extraExcluded) &&
        pkg !in state.unpausedToday
      // Only a reading for this package can release it. If the counter is missing, the app stays
      // paused.
      val backUnder = usageBytes.isNotEmpty() &&
        (usageBytes[pkg]?.let { mbOf(it) < limitMb(share, state.extraMb[pkg] ?: 0.0) } == true)
      if (!stillInList || backUnder) {
        paused.remove(pkg)
        unpaused += pkg
      }
    }

    // Enter: a fully-loaded share on a measurable device.
    if (usageBytes.isNotEmpty()) {
      for ((pkg, share) in shares) {
        // Apps that are already paused are skipped. They keep their original entry, and
        // newlyPaused lists only this tick's crossings.
        if (share <= 0.0 || pkg in paused) continue
        if (isExcluded(pkg, ownPackage, extraExcluded) || pkg in state.unpausedToday) continue
        val usedMb = mbOf(usageBytes[pkg] ?: 0L)
        // The check is inclusive: with a share of 500, an extension of 100 and 600 MB used, the
        // app is paused.
        if (usedMb >= limitMb(share, state.extraMb[pkg] ?: 0.0)) {
          val entry = PausedApp(pkg, usedMb, share, now)
          paused[pkg] = entry
          newlyPaused += entry
        }
      }
    }

    // Only the paused set changes here. unpausedToday and extraMb carry over as they were.
    return Evaluation(state.copy(paused = paused), newlyPaused, unpaused)
  }

  /** "Unpause today": the package traffics again until tomorrow. */
  fun unpause(state: DayState, pkg: String): DayState = state.copy(
    paused = state.paused - pkg,
    unpausedToday = state.unpausedToday + pkg,
  )

  /**
   * "Allow X more MB": extend today's limit by [mb] (default one step). [shareMb] and
   * [usedMb] set a floor so the new limit is always at least one step past current
   * usage, so an extension can never be a no-op.
   */
  fun extend(
    state: DayState,
    pkg: String,
    shareMb: Double,
    usedMb: Double = 0.0,
    mb: Double = EXTEND_STEP_MB,
  ): DayState {
    // Negative steps count as zero. For example, share 500, no extension, 700 MB used and step 100
    // give a floor of 300. The extension becomes max(100, 300) = 300, so the limit is 800.
    val step = max(0.0, mb)
    val floor = usedMb + step - shareMb // limit that buys one full step past usage
    val newExtra = max((state.extraMb[pkg] ?: 0.0) + step, floor)
    return state.copy(
      paused = state.paused - pkg,
      extraMb = state.extraMb + (pkg to newExtra),
    )
  }

  /** The block list for enforcement: every paused package that should actually be blocked. */
  fun packagesToBlock(state: DayState, ownPackage: String, extraExcluded: Set<String> = emptySet()): Set<String> =
    state.paused.keys.filterTo(LinkedHashSet()) { !isExcluded(it, ownPackage, extraExcluded) }

  /** Persistent ongoing-notification text. */
  fun ongoingText(pausedCount: Int): String = when (pausedCount) {
    0 -> "GAMU Shield is on · no apps paused"
    1 -> "GAMU Shield is on · 1 app paused"
    else -> "GAMU Shield is on · $pausedCount apps paused"
  }

  /** Body text of a per-app paused notification. */
  fun pausedText(name: String, shareMb: Double, extraMb: Double = 0.0): String =
    "$name reached its ${Math.round(limitMb(shareMb, extraMb))}MB share and is paused until midnight."

  /**
   * For example, 52,428,800 bytes is 50.0 MB.
   */
  fun mbOf(bytes: Long): Double = bytes / BYTES_PER_MB
}
