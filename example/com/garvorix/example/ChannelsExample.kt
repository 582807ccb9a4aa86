package com.garvorix.example

import android.Manifest
import android.app.usage.NetworkStats
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.telephony.SubscriptionManager
import com.garvorix.gamu_data_guard.MainActivity
import com.garvorix.shield.GamuShieldVpnService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowVpnService
import stubs.host.MobileDataCounters
import stubs.host.ShadowUssdTelephonyManager
import kotlin.system.exitProcess

/**
 * The README's start command: Robolectric, as the Android host, launches MainActivity; this
 * example then calls the app's channels as the Dart UI would and prints each reply.
 * It is not a test and the test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelsExample {

    @Test
    fun run() {
        // The host's part: two apps besides this one, their mobile traffic this past hour, a SIM,
        // the phone permissions and the operator's answer to a balance code.
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        for ((uid, pkg, label) in listOf(Triple(10_101, "com.example.video", "Video"), Triple(10_102, "com.example.chat", "Chat"))) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid; nonLocalizedLabel = label }
            })
            MobileDataCounters.add(uid, NetworkStats.Bucket.STATE_FOREGROUND, now - 600_000, 8_000_000, 20_000)
            MobileDataCounters.add(uid, NetworkStats.Bucket.STATE_DEFAULT, now - 300_000, 50_000, 5_000)
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("MTN NG")
                .setMcc("621").setMnc("30").buildSubscriptionInfo(),
        )
        ShadowUssdTelephonyManager.setReply("*310#", "Your balance is N1,250.00")
        ShadowVpnService.setPrepareResult(null) // VPN consent given before

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        fun call(channel: String, method: String, arguments: Any? = null) {
            val reply = dart.invokeMethod(channel, method, arguments)
            repeat(3) { ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() } }
            println("$channel $method ${arguments ?: ""}\n  -> $reply")
        }

        call("gamu/usage", "getDeviceName")
        call("gamu/usage", "getInstalledApps")
        call("gamu/usage", "hasUsagePermission")
        call("gamu/usage", "getUsage", mapOf("startMillis" to now - 3_600_000, "endMillis" to now))
        call("gamu/usage", "getHourlyUsage", mapOf("startMillis" to now - 3_600_000, "endMillis" to now))
        call("gamu/shield", "enable")
        // Android starts the service the app asked for.
        Robolectric.buildService(GamuShieldVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        call("gamu/shield", "setShares", mapOf("budgetMb" to 1000, "shares" to mapOf("com.example.video" to 5, "com.example.chat" to 300)))
        call("gamu/shield", "status")
        call("gamu/shield", "peekEvents")
        call("gamu/ussd", "getSims")
        call("gamu/ussd", "sendUssd", mapOf("code" to "*310#"))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ChannelsExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
