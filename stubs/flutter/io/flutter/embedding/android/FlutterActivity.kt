// Stand-in for the Flutter embedding (the Flutter engine is not served here): only what the app
// and its Dart side's part call. It hosts no Dart code and draws nothing.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

/**
 * On create: makes an engine, has the app's registrant attach the plugins and attaches this
 * activity to the ActivityAware ones; hands new intents and activity results to the plugins'
 * listeners; on destroy detaches the plugins from the activity, then from the engine.
 */
open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    private val resultListeners = ArrayList<PluginRegistry.ActivityResultListener>()
    private val intentListeners = ArrayList<PluginRegistry.NewIntentListener>()

    private val binding = object : ActivityPluginBinding {
        override val activity: Activity get() = this@FlutterActivity
        override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
            resultListeners.add(listener)
        }
        override fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
            resultListeners.remove(listener)
        }
        override fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
            intentListeners.add(listener)
        }
        override fun removeOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
            intentListeners.remove(listener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // As Flutter does: the launch theme gives way to the normal theme the manifest names.
        packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
            ?.getInt(NORMAL_THEME)?.takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, engine)
        engine.plugins.forEach { (it as? ActivityAware)?.onAttachedToActivity(binding) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intentListeners.toList().forEach { it.onNewIntent(intent) }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultListeners.toList().forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onDestroy() {
        flutterEngine?.let { engine ->
            engine.plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
            engine.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }

    private companion object {
        const val NORMAL_THEME = "io.flutter.embedding.android.NormalTheme"
    }
}
