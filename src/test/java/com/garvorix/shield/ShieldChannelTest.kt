/*
 * Drives the gamu/shield channel end to end under Robolectric. Each test installs Video and Chat,
 * charges today's mobile traffic through MobileDataCounters, turns the shield on through the
 * channel, and then runs the service start Android would perform. The assertions read back the
 * channel's status and event log, the paused and ongoing notifications, and liveApps(), the
 * packages the VPN builder's shadow holds. In these tests liveApps() is null whenever nothing is
 * paused or the shield is off. Usage must be charged before shieldOn, because the check that runs
 * while the shield turns on is the one that pauses.
 */
package com.garvorix.shield

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.NetworkStats.Bucket
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telecom.TelecomManager
import com.garvorix.app
import com.garvorix.call
import com.garvorix.dart
import com.garvorix.installApp
import com.garvorix.launch
import com.garvorix.runServiceStart
import com.garvorix.settle
import com.garvorix.startApp
import com.garvorix.usage.MobileUsage
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.host.MobileDataCounters
import stubs.host.ShadowVpnServiceBuilder.Companion.liveApps

@RunWith(RobolectricTestRunner::class)
class ShieldChannelTest {
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun phone() {
        // The uids 10_101 and 10_102 are the ones used() charges, so they tie the counters to
        // these packages.
        installApp(VIDEO, "Video", uid = 10_101)
        installApp(CHAT, "Chat", uid = 10_102)
    }

    /**
     * Charges mb megabytes as foreground traffic at local midnight, so it counts in today's total.
     * mb shl 20 turns 150 into 157,286,400 bytes.
     */
    private fun used(uid: Int, mb: Long) =
        MobileDataCounters.add(uid, Bucket.STATE_FOREGROUND, MobileUsage.startOfToday(), mb shl 20, 0)

    /** Consent given, shield on, 100 MB shares for both apps, service running. */
    private fun shieldOn(shares: Map<String, Int> = mapOf(VIDEO to 100, CHAT to 100)): Pair<BinaryMessenger, ServiceController<GamuShieldVpnService>> {
        // A null prepare result means consent was given earlier, so enable answers without a
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
        val dart = startApp()
        assertEquals("enabled", dart.call(SHIELD, "enable"))
        dart.call(SHIELD, "setShares", mapOf("budgetMb" to 1000, "shares" to shares))
        // Returns the messenger and the running service, so a test can hand later starts, such as
        // notice actions, to the same service.
        return dart to runServiceStart()
    }

    private fun BinaryMessenger.status() = call(SHIELD, "status") as Map<*, *>
    /**
     * Reduces the event log to (package, action) pairs, oldest first.
     */
    private fun BinaryMessenger.events() = (call(SHIELD, "peekEvents") as List<*>).map { (it as Map<*, *>)["package"] to it["action"] }
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun pausedNotice(pkg: String) = notices.getNotification(ShieldNotifications.pausedId(pkg))

    /**
     * Reports to every registered callback a default network with only the given transport, as on
     * a switch between Wi-Fi and cellular, then runs the loopers.
     */
    private fun defaultNetwork(transport: Int) {
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps) }
        settle()
    }

    @Test
    fun enableAsksForConsentAndAnswersWithTheOutcome() {
        val activity = launch()
        val host = shadowOf(activity.get())
        // The first enable waits on the consent screen and its reply stays pending. A second
        // enable made meanwhile answers busy at once.
        val cancelled = activity.dart.invokeMethod(SHIELD, "enable")
        assertEquals("busy", activity.dart.call(SHIELD, "enable"))
        // Cancelling the consent screen completes the pending reply with denied.
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("denied", cancelled.value)

        val accepted = activity.dart.invokeMethod(SHIELD, "enable")
        // Consent now counts as given, matching the OK result that is delivered next.
        ShadowVpnService.setPrepareResult(null)
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("enabled", accepted.value)
        val service = runServiceStart().get()
        // The ongoing foreground notice counts the paused apps, none here.
        assertEquals("GAMU Shield is on · no apps paused", shadowOf(service).lastForegroundNotification.title())
        assertEquals("enabled", activity.dart.call(SHIELD, "enable"))

        // A non-null prepare intent means consent is needed again. That enable waits, and when the
        // activity is destroyed it answers no_activity.
        ShadowVpnService.setPrepareResult(Intent())
        val left = activity.dart.invokeMethod(SHIELD, "enable")
        activity.destroy()
        assertEquals("no_activity", left.value)
    }

    @Test
    fun disableStopsTheServiceClosesTheTunAndClearsPausedNotices() {
        // Video has 150 MB today against a 100 MB share, so it is paused once the service runs.
        used(10_101, 150)
        val (dart, service) = shieldOn()
        assertEquals(setOf(VIDEO), liveApps())
        dart.call(SHIELD, "disable")
        assertEquals(false, dart.status()["enabled"])
        assertNull(liveApps())
        // Disable both stops the service from within and removes its foreground notice.
        assertTrue(shadowOf(service.get()).isStoppedBySelf && shadowOf(service.get()).isForegroundStopped)
        assertNull(pausedNotice(VIDEO))
    }

    @Test
    fun sharesPersistWithoutBadEntriesAndTriggerACheck() {
        used(10_101, 150)
        val (dart, _) = shieldOn(emptyMap())
        assertNull(liveApps())
        // A blank package, a non-numeric share, a zero share and a negative share are all dropped.
        // Only Video's 100 is stored, read back as a Double.
        dart.call(SHIELD, "setShares", mapOf("budgetMb" to 1000, "shares" to mapOf(VIDEO to 100, " " to 5, CHAT to "a lot", "x" to 0, "y" to -3)))
        assertEquals(mapOf(VIDEO to 100.0), ShieldStore(app).shares())
        assertEquals(1000.0, ShieldStore(app).getBudgetMb(), 0.0)
        // Saving shares runs a check by itself: Video, at 150 MB over 100, is paused without a
        // check call.
        assertEquals(setOf(VIDEO), liveApps())
    }

    @Test
    fun anAppOverItsShareOnMobileDataIsPausedUntilBackUnder() {
        installApp(DIALER, "Dialer", uid = 10_103)
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(DIALER)
        // Video sits exactly at its 100 MB share and is paused, because the limit is inclusive.
        // Chat at 99 stays free. The default dialer, at 50 MB over a 1 MB share, is not paused.
        used(10_101, 100)
        used(10_102, 99)
        used(10_103, 50)
        val (dart, _) = shieldOn(mapOf(VIDEO to 100, CHAT to 100, DIALER to 1))
        assertEquals(listOf(VIDEO to "paused"), dart.events())
        val notice = pausedNotice(VIDEO)!!
        assertEquals("Video is paused", notice.title())
        // The order of the actions matters: the extend test sends action 0 and the unpause test
        // sends action 1.
        assertEquals(listOf("Allow 100MB more", "Unpause today"), notice.actions.map { it.title.toString() })
        val ongoing = notices.getNotification(ShieldNotifications.ONGOING_ID)
        assertEquals("GAMU Shield is on · 1 app paused", ongoing.title())
        assertEquals("Paused until midnight: Video", ongoing.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(setOf(VIDEO), liveApps())

        // On Wi-Fi, Video leaves the tunnel but stays paused, so back on cellular it is blocked
        // again.
        defaultNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        assertNull(liveApps())
        defaultNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals(setOf(VIDEO), liveApps())

        // Raising Video's share to 200 releases it and logs an unpaused event.
        dart.call(SHIELD, "setShares", mapOf("budgetMb" to 1000, "shares" to mapOf(VIDEO to 200)))
        assertEquals(VIDEO to "unpaused", dart.events().last())
        assertNull(liveApps())
    }

    @Test
    fun extendRaisesTheLimitByChannelAndByTheNoticeAction() {
        used(10_101, 150)
        val (dart, service) = shieldOn()
        // 150 MB is used against a 100 MB share. An extension of 100 sets the limit one step past
        // usage, at 250, so extraMb is 150 rather than 100.
        assertEquals(true, dart.call(SHIELD, "extend", mapOf("package" to VIDEO, "mb" to 100)))
        assertEquals(mapOf(VIDEO to 150.0), dart.status()["extraMb"])
        assertNull(liveApps())

        // This adds another 200 MB, bringing usage to 350, past the 250 limit, so the next check
        // pauses Video again.
        used(10_101, 200)
        dart.call(SHIELD, "check")
        assertEquals(setOf(VIDEO), liveApps())
        // The notice's first action, Allow 100MB more, sends a service start, and runServiceStart
        // hands it to the running service.
        pausedNotice(VIDEO)!!.actions[0].actionIntent.send()
        runServiceStart(service)
        // 350 used + 100 step − 100 share gives 350 extra.
        assertEquals(mapOf(VIDEO to 350.0), dart.status()["extraMb"])
        assertNull(liveApps())
        assertEquals(listOf("paused", "extended", "paused", "extended"), dart.events().map { it.second })
    }

    @Test
    fun unpauseFreesTheAppForTodayByChannelAndByTheNoticeAction() {
        used(10_101, 150)
        used(10_102, 150)
        val (dart, service) = shieldOn()
        // A blank package is refused with false.
        assertEquals(false, dart.call(SHIELD, "unpause", mapOf("package" to " ")))
        assertEquals(true, dart.call(SHIELD, "unpause", mapOf("package" to VIDEO)))
        // Chat is unpaused through the notice's second action, which also reaches the service as a
        // start.
        pausedNotice(CHAT)!!.actions[1].actionIntent.send()
        runServiceStart(service)
        dart.call(SHIELD, "check")
        val status = dart.status()
        assertEquals(listOf(VIDEO, CHAT), status["unpausedToday"])
        assertEquals(emptyList<Any>(), status["paused"])
        assertNull(liveApps())
        // The first two events are the pauses from the first check, so the unpauses follow in the
        // order they were made.
        assertEquals(listOf(VIDEO to "unpaused", CHAT to "unpaused"), dart.events().drop(2))
    }

    @Test
    fun statusIsSentOnListenAndAfterEachChange() {
        val (dart, _) = shieldOn()
        val events = dart.listen(EVENTS)
        val first = events.single() as Map<*, *>
        assertEquals("state", first["type"])
        val status = first["status"] as Map<*, *>
        // Right after turning on, nothing is paused, so the VPN is not active. onMobile is null
        // before any network callback.
        assertEquals(listOf(true, true, false, null, false), listOf("enabled", "running", "vpnActive", "onMobile", "revoked").map { status[it] })

        used(10_101, 150)
        // Video going over makes the check push a new state event, whose paused list carries the
        // label from the package manager.
        dart.call(SHIELD, "check")
        val now = (events.last() as Map<*, *>)["status"] as Map<*, *>
        assertEquals(true, now["vpnActive"])
        assertEquals(listOf(VIDEO to "Video"), (now["paused"] as List<*>).map { (it as Map<*, *>)["package"] to it["name"] })
    }

    @Test
    fun launchActionsReachDartOnce() {
        val activity = launch(Intent().putExtra(ShieldNotifications.EXTRA_LAUNCH_ACTION, "open_apportion"))
        val dart = activity.dart
        // The launch intent's action is handed out once, then takeLaunchAction gives null.
        assertEquals("open_apportion", dart.call(SHIELD, "takeLaunchAction"))
        assertNull(dart.call(SHIELD, "takeLaunchAction"))
        val events = dart.listen(EVENTS)
        // An action that arrives with a new intent while Dart listens goes out as an action event
        // and is not kept for takeLaunchAction.
        activity.newIntent(Intent().putExtra(ShieldNotifications.EXTRA_LAUNCH_ACTION, "turn_on"))
        assertEquals(mapOf("type" to "action", "action" to "turn_on"), events.last())
        assertNull(dart.call(SHIELD, "takeLaunchAction"))
    }

    @Test
    fun eventLogIsPeekedAckedAndKeepsTheNewest200() {
        val dart = startApp()
        // 205 events are added and only the newest 200 stay, so p0 to p4 are dropped and p5 comes
        // first.
        ShieldStore(app).addEvents((0 until 205).map { ShieldEvent("p$it", ShieldEvent.PAUSED, it.toLong(), 1.0, 1.0) })
        assertEquals(200 to ("p5" to "paused"), dart.events().let { it.size to it.first() })
        // Acking 3 removes the three oldest, leaving 197 starting at p8.
        dart.call(SHIELD, "ackEvents", mapOf("count" to 3))
        assertEquals(197 to ("p8" to "paused"), dart.events().let { it.size to it.first() })
    }

    @Test
    fun anotherVpnOrAMissingTunTurnsTheShieldOffAndOffersToTurnItOnAgain() {
        used(10_101, 150)
        val (dart, service) = shieldOn()
        // onRevoke is what the system calls when another VPN takes over. The shield turns off,
        // marks itself revoked and posts a notice whose single action opens the app with turn_on.
        service.get().onRevoke()
        settle()
        assertEquals(false to true, dart.status().let { it["enabled"] to it["revoked"] })
        assertNull(liveApps())
        val notice = notices.getNotification(ShieldNotifications.REVOKED_ID)
        assertEquals("GAMU Shield is off", notice.title())
        val turnOn = notice.actions.single()
        assertEquals("Turn on again", turnOn.title)
        assertEquals("turn_on", shadowOf(turnOn.actionIntent).savedIntent.getStringExtra(ShieldNotifications.EXTRA_LAUNCH_ACTION))

        // Consent withdrawn: the next tun cannot be made.
        assertEquals("enabled", dart.call(SHIELD, "enable"))
        // With consent withdrawn, the service start cannot build the tunnel, so the shield goes
        // back to off and revoked even though enable answered enabled.
        ShadowVpnService.setPrepareResult(Intent())
        runServiceStart(service)
        assertEquals(false to true, dart.status().let { it["enabled"] to it["revoked"] })
    }

    @Test
    fun bootStartsTheServiceOnlyWhenTheShieldWasOn() {
        // Boot, two vendor quick-boot actions and the app's own update should each start the
        // service only while the stored flag is on.
        val actions = listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED)
        for (on in listOf(false, true)) {
            ShieldStore(app).enabled = on
            for (action in actions) {
                app.sendBroadcast(Intent(action).setPackage(app.packageName))
                settle()
                // Reading nextStartedService takes the start off the queue, so each broadcast is
                // checked by itself.
                assertEquals(if (on) GamuShieldVpnService.ACTION_START else null, shadowOf(app).nextStartedService?.action)
            }
        }
    }

    private companion object {
        const val SHIELD = "gamu/shield"
        const val EVENTS = "gamu/shield/events"
        const val VIDEO = "com.example.video"
        const val CHAT = "com.example.chat"
        const val DIALER = "com.example.dialer"
    }
}
