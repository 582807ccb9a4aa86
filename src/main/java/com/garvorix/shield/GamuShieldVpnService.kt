/*
 * Keeps a local VPN tun up only for apps that a day's evaluation marks as paused, and reads and
 * throws away everything those apps send into it. Timer ticks, broadcasts, default-network changes
 * and start commands all end in requestCheck, which posts the tick to one worker HandlerThread.
 * There, check reads usage and shares, evaluates the day through the store, records events and
 * notifications, and calls applyVpn, which rebuilds the tun only when the wanted set changes. A
 * DropLoop thread per tun drains its descriptor. The tun, blocked and dropLoop fields are meant to
 * change only on the worker thread. shutdown sets stopping first, so no tick can reschedule
 * itself, and posts closeTun behind any check already queued.
 */
package com.garvorix.shield

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.Telephony
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.telecom.TelecomManager

import com.garvorix.usage.MobileUsage

import java.io.FileDescriptor

/**
 * Shield enforcement service.
 *
 *   • A tun is established ONLY while at least one app is paused.
 *   • The tun's allowed-app list contains ONLY paused packages. Every
 *     other app's traffic stays on its normal default network and is
 *     untouched.
 *   • Nothing is ever forwarded — packets read from the tun are
 *     discarded. This is a guard, not a relay.
 *   • The service rechecks every minute, at the midnight day-rollover,
 *     on screen-on, on date/time/time-zone changes and on default
 *     network changes.
 *
 * When the default network is known to be Wi-Fi or Ethernet the tun is
 * torn down, so Wi-Fi traffic of a paused app is unaffected. The default
 * dialer and the default SMS app are never blocked.
 */
class GamuShieldVpnService : VpnService() {

    /**
     * Assigned in onCreate; any use before onCreate throws.
     */
    private lateinit var store: ShieldStore
    /**
     * Stays null if the worker thread cannot be started; requestCheck and schedule then do
     * nothing, so no check ever runs.
     */
    private var handler: Handler? = null
    private var worker: HandlerThread? = null
    private var tun: ParcelFileDescriptor? = null
    /**
     * The packages actually added to the current tun; applyVpn compares the wanted set against it
     * to skip a rebuild.
     */
    private var blocked: Set<String> = emptySet()
    /**
     * When present, this loop owns the tun and closes it in its shutdown.
     */
    private var dropLoop: DropLoop? = null
    /**
     * Set by shutdown and onDestroy so that check and schedule stop early; onStartCommand clears
     * it again when the service is restarted while still enabled.
     */
    private var stopping = false
    /**
     * The joined labels last shown in the ongoing notification; check re-posts that notification
     * only when the key differs.
     */
    private var lastOngoing: String? = null
    /**
     * Packages whose paused notification was posted; check uses it to cancel notifications for
     * packages that are no longer paused.
     */
    private var shownPaused: Set<String> = emptySet()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** True ≡ the active default network is cellular, false ≡ Wi-Fi/Ethernet, null ≡ unknown. Updated by NetworkCallback. */
    @Volatile var onCellular: Boolean? = null
        private set

    /** True ≡ the blocking tun is currently up. */
    @Volatile var vpnActive: Boolean = false
        private set

    /**
     * Kept only so onDestroy can unregister it.
     */
    private var screenReceiver: BroadcastReceiver? = null

    private val tick = object : Runnable {
        override fun run() {
            // The next tick is set before this check, so a requestCheck made during the check
            // replaces it instead of being dropped by it.
            schedule()
            check()
        }
    }

    /**
     * The instance is published before the worker exists. If creating the worker fails, the
     * receivers still register, but their requestCheck calls find no handler.
     */
    override fun onCreate() {
        super.onCreate()
        store = ShieldStore(this)
        instance = this
        try {
            val t = HandlerThread("gamu-shield").apply { start() }
            worker = t
            handler = Handler(t.looper)
        } catch (_: Throwable) {}
        registerScreenOn()
        registerNetwork()
    }

    /**
     * goForeground must run first, because the service is launched with startForegroundService and
     * must call startForeground promptly. If it fails, the service stops at once. Unpause and
     * extend requests are applied before the enabled test. START and CHECK have no branch of their
     * own and simply lead to requestCheck.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!goForeground()) {
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_UNPAUSE ->
                intent.getStringExtra(EXTRA_PACKAGE)?.let { ShieldRuntime.unpause(this, it) }
            ACTION_EXTEND ->
                intent.getStringExtra(EXTRA_PACKAGE)?.let { ShieldRuntime.extend(this, it, ShieldLogic.EXTEND_STEP_MB) }
        }
        if (!store.enabled) { shutdown(); return START_NOT_STICKY }
        stopping = false
        requestCheck()
        ShieldBus.publish()
        return START_STICKY
    }

    /**
     * Builds the ongoing notification from today's paused set and caches its key, so the first
     * check does not re-post an identical notification. From Android 14, startForeground needs a
     * service type, so the special-use type is passed there.
     */
    private fun goForeground(): Boolean {
        return try {
            val day = store.day(ShieldLogic.dayKey(System.currentTimeMillis()))
            val names = names(day.paused.keys)
            lastOngoing = names.joinToString("|")
            val n = ShieldNotifications.ongoing(this, day.paused.size, names)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(ShieldNotifications.ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(ShieldNotifications.ONGOING_ID, n)
            }
            true
        } catch (t: Throwable) {
            store.lastError = "foreground: ${t.javaClass.simpleName}"
            false
        }
    }

    /**
     * Removing before posting folds any number of pending requests into one immediate tick.
     */
    fun requestCheck() { handler?.removeCallbacks(tick); handler?.post(tick) }

    private fun schedule() {
        val h = handler ?: return
        if (stopping) return
        // With 20 s left to midnight the delay is 21 s, unless the interval is shorter, so the
        // first check after rollover falls one second into the new day.
        val next = minOf(ShieldLogic.CHECK_INTERVAL_MS, ShieldLogic.millisUntilNextMidnight(System.currentTimeMillis()) + 1_000L)
        h.removeCallbacks(tick); h.postDelayed(tick, next)
    }

    private fun check() {
        if (stopping) return
        try {
            if (!store.enabled) { shutdown(); return }
            val now = System.currentTimeMillis()
            val day = ShieldLogic.dayKey(now)
            val shares = store.shares()
            // Usage is queried only when some share exists and the default network is not known to
            // be Wi-Fi or Ethernet; otherwise evaluate receives an empty map.
            val usage = if (shares.isNotEmpty() && onCellular != false)
                MobileUsage.todayBytesByPackage(this, now) else emptyMap()
            val excluded = deviceExcluded()

            var eval: Evaluation? = null
            // evaluate runs inside updateDay's lambda, and its full result escapes through eval.
            // The state updateDay returns, s, is the one used for everything below.
            val s = store.updateDay(day) { st ->
                val ev = ShieldLogic.evaluate(st, usage, shares, packageName, excluded, now)
                eval = ev
                ev.state
            }
            val events = ArrayList<ShieldEvent>()
            // If the lambda never ran, eval stays null and no events or notifications are
            // produced.
            eval?.let { ev ->
                for (p in ev.newlyPaused) {
                    events.add(ShieldEvent(p.packageName, ShieldEvent.PAUSED, now, p.usedMb, p.shareMb))
                    ShieldNotifications.showPaused(this, p.packageName, label(p.packageName), p.shareMb,
                        s.extraMb[p.packageName] ?: 0.0)
                }
                for (pkg in ev.released) {
                    // A released package is logged with today's usage in MB, or 0 if it has no
                    // usage entry.
                    val u = usage[pkg] ?: 0L
                    events.add(ShieldEvent(pkg, ShieldEvent.UNPAUSED, now, ShieldLogic.mbOf(u), shares[pkg] ?: 0.0))
                    ShieldNotifications.cancelPaused(this, pkg)
                }
            }
            store.addEvents(events)
            // This also catches packages that left the paused set without appearing in
            // ev.released.
            for (pkg in shownPaused - s.paused.keys) ShieldNotifications.cancelPaused(this, pkg)
            shownPaused = s.paused.keys.toSet()

            // packagesToBlock receives this app's own package and the dialer and SMS exclusions,
            // so it can keep them out of the tun.
            applyVpn(ShieldLogic.packagesToBlock(s, packageName, excluded))
            // applyVpn can reach onPermissionLost and then shutdown; in that case the ongoing
            // notification is left alone.
            if (stopping) return
            val names = names(s.paused.keys)
            val key = names.joinToString("|")
            if (key != lastOngoing) {
                lastOngoing = key
                ShieldNotifications.updateOngoing(this, s.paused.size, names)
            }
        } catch (t: Throwable) {
            store.lastError = "check: ${t.javaClass.simpleName}"
        }
        ShieldBus.publish()
    }

    /** Packages that must NEVER be placed in the VPN: the default dialer and the default SMS app. */
    private fun deviceExcluded(): Set<String> {
        // Each lookup is guarded on its own, so if one fails the other package is still excluded.
        val ex = HashSet<String>()
        try {
            val tm = getSystemService(TELECOM_SERVICE) as? TelecomManager
            tm?.defaultDialerPackage?.let { ex.add(it) }
        } catch (_: Throwable) {}
        try { Telephony.Sms.getDefaultSmsPackage(this)?.let { ex.add(it) } } catch (_: Throwable) {}
        return ex
    }

    // ── the enforcement guard ───────────────────────────────────

    /**
     * Establish/tear down the tun so it carries only the paused
     * packages, and not while the default network is known to be
     * non-cellular. Nothing is ever forwarded; the drop loop reads
     * and discards the packets.
     */
    private fun applyVpn(pausedIn: Set<String>) {
        // Unknown network (null) is treated like cellular; only a known Wi-Fi or Ethernet default
        // empties the set and closes the tun.
        val wantSet = if (onCellular == false) emptySet() else pausedIn
        if (wantSet.isEmpty()) { closeTun(); return }
        // An open tun that already carries exactly this set is left as it is.
        if (tun != null && wantSet == blocked) return

        val builder = Builder()
        val applied = LinkedHashSet<String>()
        try {
            builder.setSession("GAMU Shield")
            builder.setMtu(MTU)
            builder.addAddress(TUN_V4, 32)
            builder.addRoute("0.0.0.0", 0)
            // The DNS address lies under the default route, so lookups from paused apps enter the
            // tun and are dropped as well.
            builder.addDnsServer(TUN_DNS)
            try { // IPv6 as well, so that traffic is captured and dropped too
                builder.addAddress(TUN_V6, 128)
                builder.addRoute("::", 0)
            } catch (_: Throwable) {}
            // A non-blocking descriptor makes read report EAGAIN when empty; DropLoop polls and
            // treats EAGAIN as fully drained.
            builder.setBlocking(false)
            ShieldNotifications.launchIntent(this, ShieldNotifications.LAUNCH_OPEN_APPORTION, 4)?.let { builder.setConfigureIntent(it) }
            // Only listed apps are routed into the tun; every other app bypasses it.
            for (pkg in wantSet) {
                try {
                    builder.addAllowedApplication(pkg)
                    applied.add(pkg)
                } catch (_: PackageManager.NameNotFoundException) {
                    // not installed anymore – skip rather than abort
                }
            }
        } catch (t: Throwable) {
            // On any builder failure it returns without touching the current tun, which keeps
            // running with the previous set.
            store.lastError = "builder: ${t.javaClass.simpleName}"
            return
        }
        // Nothing actually establishable/blockable → no tun, no session.
        if (applied.isEmpty()) { closeTun(); return }
        // establish returns null when VPN consent is missing or revoked; that case disables the
        // shield rather than retrying.
        val pfd = try { builder.establish() } catch (t: Throwable) {
            store.lastError = "establish: ${t.javaClass.simpleName}"; null
        }
        if (pfd == null) { onPermissionLost(); return }

        // The new tun and loop are installed before the old ones are released.
        val old = dropLoop
        val oldTun = tun
        tun = pfd
        blocked = applied
        val loop = DropLoop(pfd); loop.start(); dropLoop = loop
        vpnActive = true
        // The old loop's shutdown closes its own descriptor; the old tun is closed directly only
        // when no loop owned it.
        old?.shutdown()
        if (old == null) closeQuietly(oldTun)
    }

    /**
     * Fields are cleared first. shutdown returns Unit, so the elvis branch runs only when there is
     * no loop, and the descriptor is then closed directly.
     */
    private fun closeTun() {
        val old = dropLoop; val pfd = tun
        dropLoop = null; tun = null; blocked = emptySet(); vpnActive = false
        old?.shutdown() ?: closeQuietly(pfd)
    }

    private fun closeQuietly(p: ParcelFileDescriptor?) { try { p?.close() } catch (_: Throwable) {} }

    /**
     * Handled like onRevoke: disabled and marked revoked so the user is told and the service does
     * not restart enforcement.
     */
    private fun onPermissionLost() {
        store.enabled = false
        store.revoked = true
        ShieldNotifications.showRevoked(this)
        shutdown()
    }

    override fun onRevoke() {
        store.enabled = false
        store.revoked = true
        ShieldNotifications.showRevoked(this)
        shutdown()
    }

    fun shutdownFromUser() { shutdown() }

    /**
     * Runs once per stop because of the stopping guard. closeTun is posted so it runs after any
     * check already on the worker instead of racing it for the tun fields. Receivers stay
     * registered until onDestroy.
     */
    private fun shutdown() {
        if (stopping) return
        stopping = true
        val h = handler
        if (h != null) { h.removeCallbacks(tick); h.post { closeTun() } } else closeTun()
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        stopSelf()
        ShieldBus.publish()
    }

    override fun onDestroy() {
        stopping = true
        unregisterScreenOn()
        unregisterNetwork()
        val h = handler
        val w = worker
        handler = null; worker = null
        // Pending ticks are dropped, then closeTun is queued. quitSafely still delivers messages
        // already due, so closeTun runs before the looper ends.
        if (h != null) { h.removeCallbacksAndMessages(null); h.post { closeTun() } } else closeTun()
        w?.let { try { it.quitSafely() } catch (_: Throwable) {} }
        // Cleared only if it still points here, so a newer instance is not erased.
        if (instance === this) instance = null
        ShieldBus.publish()
        super.onDestroy()
    }

    // ── triggers ──────────────────────────────────────────────────

    private fun registerScreenOn() {
        // Screen-on and all three date and time changes each trigger a check. From Android 13 a
        // receiver registered in code must declare its export flag; this one is not exported.
        try {
            val r = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { requestCheck() } }
            val f = IntentFilter(Intent.ACTION_SCREEN_ON).apply {
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(r, f)
            screenReceiver = r
        } catch (_: Throwable) {}
    }

    private fun unregisterScreenOn() {
        try { screenReceiver?.let { unregisterReceiver(it) } } catch (_: Throwable) {}
        screenReceiver = null
    }

    private fun registerNetwork() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                    val cell = when {
                        // Cellular is tested first, so a network reporting both cellular and Wi-Fi
                        // counts as cellular; any other transport becomes null.
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> false
                        else -> null
                    }
                    // Only a change of the classification triggers a check, so repeated capability
                    // updates cost nothing.
                    if (cell != onCellular) { onCellular = cell; requestCheck() }
                }
                override fun onLost(n: Network) {
                    // Losing the default network resets to unknown, which applyVpn treats like
                    // cellular.
                    if (onCellular != null) { onCellular = null; requestCheck() }
                }
            }
            val h = handler
            // With a handler, callbacks arrive on the worker thread, the same thread as check.
            if (h != null) cm.registerDefaultNetworkCallback(cb, h) else cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (_: Throwable) {}
    }

    private fun unregisterNetwork() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback?.let { cm.unregisterNetworkCallback(it) }
        } catch (_: Throwable) {}
        networkCallback = null
    }

    private fun label(pkg: String): String = MobileUsage.labelFor(packageManager, pkg)
    private fun names(pkgs: Collection<String>): List<String> = pkgs.map(::label)

    // ── the drop loop ────────────────────────────────────────────

    private class DropLoop(private val pfd: ParcelFileDescriptor) : Thread("gamu-shield-drop") {
        @Volatile private var stop = false
        private val wakeRead: FileDescriptor?
        private val wakeWrite: FileDescriptor?
        init {
            isDaemon = true
            var r: FileDescriptor? = null
            var w: FileDescriptor? = null
            // If the pipe cannot be made, both ends stay null and the loop falls back to a 2 s
            // poll timeout, so stop is noticed within about 2 s.
            try { val pipe = Os.pipe(); r = pipe[0]; w = pipe[1] } catch (_: Throwable) {}
            wakeRead = r; wakeWrite = w
        }

        override fun run() {
            // 2048 bytes exceeds the 1500-byte MTU, so one read takes a whole packet, which is
            // then discarded.
            val buf = ByteArray(2048)
            val fd = pfd.fileDescriptor
            try {
                val target = StructPollfd().apply { this.fd = fd; events = OsConstants.POLLIN.toShort() }
                val w = wakeRead
                val fds = if (w != null) arrayOf(
                    target,
                    StructPollfd().apply { this.fd = w; events = OsConstants.POLLIN.toShort() }
                ) else arrayOf(target)
                // -1 makes poll wait indefinitely; this is only used when the wake pipe exists.
                val timeout = if (w != null) -1 else 2000
                val errMask = OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL
                outer@ while (!stop) {
                    // revents is cleared before each poll so stale results cannot trigger a break
                    // or a read.
                    for (e in fds) e.revents = 0
                    try {
                        Os.poll(fds, timeout)
                    } catch (e: ErrnoException) {
                        // An interrupted poll is retried; any other error ends the thread.
                        if (e.errno == OsConstants.EINTR) continue
                        break
                    }
                    if (stop) break
                    // Any event on the wake pipe, even an error, ends the loop.
                    if (fds.size > 1 && fds[1].revents.toInt() != 0) break
                    val rev = target.revents.toInt()
                    // Error, hang-up or an invalid descriptor, as when the tun has been closed,
                    // ends the loop.
                    if (rev and errMask != 0) break
                    if (rev and OsConstants.POLLIN != 0) {
                        // Drains until read returns 0 or EAGAIN/EINTR, which map to 0. Any other
                        // error, mapped to -1, ends the thread.
                        while (!stop) {
                            val r = try { Os.read(fd, buf, 0, buf.size) }
                                   catch (e: ErrnoException) { if (e.errno == OsConstants.EAGAIN || e.errno == OsConstants.EINTR) 0 else -1 }
                            if (r < 0) break@outer
                            if (r == 0) break
                        }
                    }
                }
            } catch (_: Throwable) {}
            // The read end is closed here, the write end in shutdown.
            wakeRead?.let { try { Os.close(it) } catch (_: Throwable) {} }
        }

        // Order: set the flag, wake the poll, wait up to 1 s, then close the write end and the
        // tun. The tun is closed even if the thread has not yet exited.
        fun shutdown() {
            stop = true
            try { wakeWrite?.let { Os.write(it, byteArrayOf(1), 0, 1) } } catch (_: Throwable) {}
            try { join(1000) } catch (_: Throwable) {}
            try { wakeWrite?.let { Os.close(it) } } catch (_: Throwable) {}
            try { pfd.close() } catch (_: Throwable) {}
        }
    }

    companion object {
        const val ACTION_START = "com.garvorix.shield.START"
        const val ACTION_CHECK = "com.garvorix.shield.CHECK"
        const val ACTION_UNPAUSE = "com.garvorix.shield.UNPAUSE"
        const val ACTION_EXTEND = "com.garvorix.shield.EXTEND"
        const val EXTRA_PACKAGE = "package"

        /** The currently running service, if any. */
        @Volatile var instance: GamuShieldVpnService? = null
            private set

        /**
         * Private addresses used only inside the tun.
         */
        private const val TUN_V4 = "10.215.173.1"
        private const val TUN_V6 = "fd00:6761:6d75::1"
        private const val TUN_DNS = "10.215.173.2"
        private const val MTU = 1500

        /** Starts the service with the given action; records the failure and returns false if that is not possible. */
        fun startService(ctx: Context, action: String, pkg: String? = null): Boolean = try {
            val i = Intent(ctx, GamuShieldVpnService::class.java).setAction(action)
            if (pkg != null) i.putExtra(EXTRA_PACKAGE, pkg)
            ctx.startForegroundService(i)
            true
        } catch (t: Throwable) {
            try { ShieldStore(ctx).lastError = "start: ${t.javaClass.simpleName}" } catch (_: Throwable) {}
            false
        }
    }
}
