// Stand-in for the Flutter engine (not served here): a messenger and the attached plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {

    /** The messenger the channels run over; the Dart side's part calls through it too. */
    val dartExecutor = BinaryMessenger()

    private val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor)

    val plugins = Plugins()

    /** The engine's plugins, each attached to the engine as it is added. */
    inner class Plugins : Iterable<FlutterPlugin> {
        private val added = ArrayList<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        override fun iterator(): Iterator<FlutterPlugin> = added.toList().iterator()
    }

    /** Detaches every plugin from the engine. */
    fun destroy() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
    }
}
