package com.garvorix

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.garvorix.gamu_data_guard.MainActivity
import com.garvorix.shield.GamuShieldVpnService
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** MainActivity as Android launches it, with [intent] if given. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val ActivityController<MainActivity>.dart: BinaryMessenger get() = get().flutterEngine!!.dartExecutor

/** The app as Android starts it; answers the Dart side's messenger. */
fun startApp(): BinaryMessenger = launch().dart

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper and the shield's worker until both are idle. */
fun settle() = repeat(3) { ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() } }

/** Calls as Dart does, lets the loopers run, and gives the reply's value. */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): Any? =
    invokeMethod(channel, method, arguments).also { settle() }.value

/** Android's part: starts the service the app asked for, or hands that start to the running one. */
fun runServiceStart(running: ServiceController<GamuShieldVpnService>? = null): ServiceController<GamuShieldVpnService> {
    val intent = shadowOf(app).nextStartedService
    return (running?.withIntent(intent) ?: Robolectric.buildService(GamuShieldVpnService::class.java, intent).create())
        .startCommand(0, 1).also { settle() }
}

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
