// Stand-in for the Flutter embedding (not served here): plugins that follow the host activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Unlike Flutter's, this binding has no permission-result or lifecycle hooks.
 */
interface ActivityPluginBinding {
    val activity: Activity
    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener)
    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener)
    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
    fun removeOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
}
