package com.garvorix

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.garvorix.gamu_data_guard.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as Android starts it; answers the Dart side's messenger. */
fun startApp(): BinaryMessenger =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Calls as Dart does, lets the main looper run, and gives the reply's value. */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): Any? =
    invokeMethod(channel, method, arguments).also { idle() }.value

/** Installs [pkg] under [uid], with a launcher entry unless [launcher] is false. */
fun installApp(pkg: String, label: String, uid: Int = 10_100, launcher: Boolean = true) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid; nonLocalizedLabel = label }
    })
    if (launcher) {
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
