package com.garvorix.example

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.garvorix.gamu_data_guard.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        // The host's part: two apps on the phone besides this one.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((pkg, label) in listOf("com.example.video" to "Video", "com.example.chat" to "Chat")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
            })
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        fun call(channel: String, method: String, arguments: Any? = null) {
            val reply = dart.invokeMethod(channel, method, arguments)
            shadowOf(Looper.getMainLooper()).idle()
            println("$channel $method ${arguments ?: ""}\n  -> $reply")
        }

        call("gamu/usage", "getDeviceName")
        call("gamu/usage", "getInstalledApps")
        call("gamu/usage", "hasUsagePermission")
        call("gamu/shield", "setShares", mapOf("budgetMb" to 1000, "shares" to mapOf("com.example.video" to 300, "" to 5)))
        call("gamu/shield", "status")
        call("gamu/ussd", "getSims")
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
