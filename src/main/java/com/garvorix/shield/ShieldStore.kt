package com.garvorix.shield

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * ShieldStore — the single durable home for everything Shield remembers.
 * One SharedPreferences file, JSON blobs, synchronized on a plain lock object, so the
 * day's paused set, user shares, unpauses and pause log are never only in memory.
 */
class ShieldStore(context: Context) {

  /**
   * The application context is held so a short-lived caller's Context is not retained by the
   * store.
   */
  private val prefs: SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  // ---- flags --------------------------------------------------------------------

  /** True only while the user has Shield turned on. */
  var enabled: Boolean
    get() = prefs.getBoolean(K_ENABLED, false)
    set(v) = prefs.edit().putBoolean(K_ENABLED, v).apply()

  /** True once the shield has been revoked. */
  var revoked: Boolean
    get() = prefs.getBoolean(K_REVOKED, false)
    set(v) = prefs.edit().putBoolean(K_REVOKED, v).apply()

  /** Last error, surfaced in status. */
  var lastError: String?
    get() = prefs.getString(K_ERROR, null)
    set(v) = prefs.edit().putString(K_ERROR, v).apply()

  // ---- budget + shares ---------------------------------------------------------

  /** The data budget, in MB. */
  fun getBudgetMb(): Double = try {
    // SharedPreferences throws ClassCastException if the key holds a non-float value; that case
    // reads as a zero budget.
    prefs.getFloat(K_BUDGET, 0f).toDouble()
  } catch (_: Throwable) {
    0.0
  }

  /** package -> MB share. */
  fun shares(): Map<String, Double> {
    val raw = prefs.getString(K_SHARES, null) ?: return emptyMap()
    return try {
      val o = JSONObject(raw)
      val it = o.keys()
      val out = mutableMapOf<String, Double>()
      while (it.hasNext()) {
        val k = it.next()
        val v = o.optDouble(k, 0.0)
        // NaN, zero and negative entries are dropped, so callers never see a share that is not
        // positive.
        if (!v.isNaN() && v > 0) out[k] = v
      }
      out
    } catch (_: Throwable) {
      emptyMap()
    }
  }

  /** Persist the budget and all non-zero shares. */
  fun setShares(budgetMb: Double, shares: Map<String, Double>) {
    val o = JSONObject()
    // Blank packages and non-positive shares are never written. The budget is stored as a Float
    // and may lose precision.
    shares.forEach { (pkg, mb) -> if (pkg.isNotBlank() && mb > 0) o.put(pkg, mb) }
    prefs.edit()
      .putString(K_SHARES, o.toString())
      .putFloat(K_BUDGET, budgetMb.toFloat())
      .apply()
  }

  // ---- DayState (volatile pause state) ---------------------------------------

  /** Load the day's state, rolling it over when the live day-key has moved on. */
  fun day(today: String): DayState = synchronized(LOCK) {
    ShieldLogic.rollover(readDay(), today)
  }

  /** Persist the day's state verbatim (callers that already rolled it over). */
  fun saveDay(state: DayState) = synchronized(LOCK) {
    prefs.edit().putString(K_DAY, encodeDay(state).toString()).apply()
  }

  /** Roll over then apply a transform, persisting the result. One locked RMW. */
  fun updateDay(today: String, f: (DayState) -> DayState): DayState = synchronized(LOCK) {
    // Rollover, transform and write all happen under one lock, so two concurrent updates cannot
    // overwrite each other.
    val next = f(ShieldLogic.rollover(readDay(), today))
    prefs.edit().putString(K_DAY, encodeDay(next).toString()).apply()
    next
  }

  private fun readDay(): DayState? {
    // A missing or unparsable blob becomes null, which rollover treats as having no stored day.
    val raw = prefs.getString(K_DAY, null) ?: return null
    return try {
      decodeDay(JSONObject(raw))
    } catch (_: Throwable) {
      null
    }
  }

  // ---- pause log ------------------------------------------------------------------

  /** Append events to the log, capped at [MAX_EVENTS] (oldest dropped first). */
  fun addEvents(events: List<ShieldEvent>) {
    if (events.isEmpty()) return
    synchronized(LOCK) {
      val arr = readEvents()
      events.forEach { e ->
        arr.put(
          JSONObject()
            .put("package", e.packageName)
            .put("action", e.action)
            .put("at", e.at)
            .put("used_mb", round1(e.usedMb))
            .put("share_mb", round1(e.shareMb)),
        )
      }
      val capped = JSONArray()
      // For example, 195 stored plus 10 new gives 205 entries, start is 5, and the newest 200 are
      // kept.
      val start = maxOf(0, arr.length() - MAX_EVENTS)
      for (i in start until arr.length()) capped.put(arr.get(i))
      prefs.edit().putString(K_EVENTS, capped.toString())
        .putInt(K_EVENTS_DROPPED, prefs.getInt(K_EVENTS_DROPPED, 0) + start).apply()
    }
  }

  /**
   * Read pending events WITHOUT clearing, so callers can ack only what they handled. A later ack
   * counts from this peek.
   */
  fun peekEvents(): List<Map<String, Any>> = synchronized(LOCK) {
    val arr = readEvents()
    prefs.edit().putInt(K_EVENTS_DROPPED, 0).apply()
    (0 until arr.length()).mapNotNull { i ->
      val o = arr.optJSONObject(i) ?: return@mapNotNull null
      mapOf(
        "package" to o.optString("package"),
        "action" to o.optString("action"),
        "at" to o.optLong("at"),
        "used_mb" to o.optDouble("used_mb", 0.0),
        "share_mb" to o.optDouble("share_mb", 0.0),
      )
    }
  }

  /**
   * Drop the first [count] events of the last peek. Those the cap dropped since then are already
   * gone, so the ack skips fewer.
   */
  fun ackEvents(count: Int) {
    if (count <= 0) return
    synchronized(LOCK) {
      val arr = readEvents()
      val rest = JSONArray()
      // A count at or beyond the log length leaves an empty log.
      for (i in maxOf(0, count - prefs.getInt(K_EVENTS_DROPPED, 0)) until arr.length()) rest.put(arr.get(i))
      prefs.edit().putString(K_EVENTS, rest.toString()).putInt(K_EVENTS_DROPPED, 0).apply()
    }
  }

  private fun readEvents(): JSONArray {
    return try {
      JSONArray(prefs.getString(K_EVENTS, null) ?: "[]")
    } catch (_: Throwable) {
      JSONArray()
    }
  }

  /**
   * For example, 12.34 becomes 123.4, rounds to 123 and is stored as 12.3.
   */
  private fun round1(v: Double): Double = Math.round(v * 10.0) / 10.0

  // ---- DayState JSON ----------------------------------------------------------

  private fun encodeDay(s: DayState): JSONObject {
    val paused = JSONObject()
    s.paused.forEach { (pkg, p) ->
      paused.put(pkg, JSONObject().put("used_mb", p.usedMb).put("share_mb", p.shareMb).put("at", p.pausedAt))
    }
    val extra = JSONObject()
    s.extraMb.forEach { (pkg, mb) -> extra.put(pkg, mb) }
    val unpaused = JSONArray()
    s.unpausedToday.forEach { unpaused.put(it) }
    return JSONObject()
      .put("day", s.day)
      .put("paused", paused)
      .put("extra", extra)
      .put("unpaused", unpaused)
  }

  private fun decodeDay(o: JSONObject): DayState {
    val paused = mutableMapOf<String, PausedApp>()
    o.optJSONObject("paused")?.let { m ->
      val keys = m.keys()
      while (keys.hasNext()) {
        val pkg = keys.next()
        // Entries that are not JSON objects are skipped rather than failing the whole day.
        val p = m.optJSONObject(pkg) ?: continue
        paused[pkg] = PausedApp(
          packageName = pkg,
          usedMb = p.optDouble("used_mb", 0.0),
          shareMb = p.optDouble("share_mb", 0.0),
          pausedAt = p.optLong("at", 0L),
        )
      }
    }
    val extra = mutableMapOf<String, Double>()
    o.optJSONObject("extra")?.let { m ->
      val keys = m.keys()
      while (keys.hasNext()) {
        val pkg = keys.next()
        extra[pkg] = m.optDouble(pkg, 0.0)
      }
    }
    val unpaused = mutableSetOf<String>()
    o.optJSONArray("unpaused")?.let { a ->
      for (i in 0 until a.length()) {
        val pkg = a.optString(i)
        // Non-string or blank entries are skipped, so the set holds only real package names.
        if (pkg.isNotBlank()) unpaused.add(pkg)
      }
    }
    return DayState(
      day = o.optString("day"),
      paused = paused,
      extraMb = extra,
      unpausedToday = unpaused,
    )
  }

  companion object {
    const val PREFS = "gamu_shield"
    const val MAX_EVENTS = 200
    private const val K_ENABLED = "enabled"
    private const val K_REVOKED = "revoked"
    private const val K_ERROR = "last_error"
    private const val K_BUDGET = "budget_mb"
    private const val K_SHARES = "shares"
    private const val K_DAY = "day_state"
    private const val K_EVENTS = "events"
    private const val K_EVENTS_DROPPED = "events_dropped"
    /**
     * The lock lives in the companion, so it is shared by every ShieldStore instance; callers
     * create a fresh store per call.
     */
    private val LOCK = Any()
  }
}
