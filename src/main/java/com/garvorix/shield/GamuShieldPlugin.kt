/*
 * Bridges Flutter to the shield through a method channel for commands and an event channel that
 * streams state snapshots and quick-action launch events. State pushes come from a ShieldBus
 * listener registered only while Flutter listens, so each publish re-reads ShieldRuntime.status
 * and sends it. Enabling may need VPN consent: the waiting enable result is parked in
 * pendingEnable until onActivityResult answers it, or until the activity goes away for good. A
 * launch action that arrives before any listener exists is held in launchAction until Flutter
 * calls takeLaunchAction.
 */
package com.garvorix.shield

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.VpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Flutter bridge for Gamu Shield.
 *
 * MethodChannel "gamu/shield" (commands) + EventChannel "gamu/shield/events"
 * (live state + quick-action launch events). It asks [ShieldRuntime] and
 * mirrors [ShieldStore].
 */
class GamuShieldPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener,
    PluginRegistry.NewIntentListener {

    private var channel: MethodChannel? = null
    private var events: EventChannel? = null
    private var context: Context? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Set only between onListen and onCancel or engine detach; emitState and emitAction do nothing
     * while it is null.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * At most one enable call waits for consent at a time; while this is set, another enable call
     * gets "busy".
     */
    private var pendingEnable: MethodChannel.Result? = null
    /**
     * Holds the latest undelivered launch action; a newer one overwrites it, and takeLaunchAction
     * clears it after returning it.
     */
    private var launchAction: String? = null

    /**
     * Stored as one lambda instance so that remove() gets the same object that add() registered; a
     * fresh lambda would not match.
     */
    private val busListener: () -> Unit = { emitState() }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "gamu/shield").also {
            it.setMethodCallHandler(this)
        }
        events = EventChannel(binding.binaryMessenger, "gamu/shield/events").also {
            it.setStreamHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        // Removing the listener here as well means state pushes stop even if onCancel never ran.
        ShieldBus.remove(busListener)
        channel = null
        events = null
        sink = null
        context = null
    }

    // ----- Live state EventChannel ------------------------------------------

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
        ShieldBus.add(busListener)
        // Sends the current status at once, so a new listener does not wait for the next publish.
        emitState()
    }

    override fun onCancel(arguments: Any?) {
        ShieldBus.remove(busListener)
        sink = null
    }

    private fun emitState() {
        val ctx = context ?: return
        val s = sink ?: return
        // A failed send is swallowed so it never reaches the caller.
        try {
            s.success(mapOf("type" to "state", "status" to ShieldRuntime.status(ctx)))
        } catch (_: Throwable) {
        }
    }

    private fun emitAction(action: String) {
        try {
            sink?.success(mapOf("type" to "action", "action" to action))
        } catch (_: Throwable) {
        }
    }

    // ----- Quick-action launch intents --------------------------------------

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        attach(binding)
        // Only the first attach reads the launching intent; a reattach after a config change does
        // not read it again.
        handleLaunchIntent(binding.activity.intent)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        attach(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A config change keeps pendingEnable, so the consent result can still answer it once the
        // activity is rebuilt.
        detach(failPending = false)
    }

    override fun onDetachedFromActivity() {
        // A final detach answers any waiting enable with "no_activity" so the Dart call does not
        // hang.
        detach(failPending = true)
    }

    private fun attach(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
        binding.addOnNewIntentListener(this)
    }

    private fun detach(failPending: Boolean) {
        activityBinding?.removeActivityResultListener(this)
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
        if (failPending) {
            try {
                pendingEnable?.success("no_activity")
            } catch (_: Throwable) {
            }
            pendingEnable = null
        }
    }

    override fun onNewIntent(intent: Intent): Boolean {
        handleLaunchIntent(intent)
        // Returning false leaves the intent for other listeners as well.
        return false
    }

    private fun handleLaunchIntent(intent: Intent?) {
        val action = ShieldRuntime.launchActionOf(intent) ?: return
        intent?.let {
            try {
                // The extra is removed so that, if the same intent is read again, the action does
                // not fire a second time.
                it.removeExtra(ShieldNotifications.EXTRA_LAUNCH_ACTION)
            } catch (_: Throwable) {
            }
        }
        // The action is delivered live when Flutter is listening; otherwise it waits in
        // launchAction.
        if (sink != null) {
            emitAction(action)
        } else {
            launchAction = action // handed off via takeLaunchAction
        }
    }

    // ----- VPN consent result -----------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false for other request codes lets other listeners handle their own results.
        if (requestCode != REQUEST_VPN) return false
        val pending = pendingEnable
        // The field is cleared before replying, so the result is answered only once and a new
        // enable is not refused as "busy".
        pendingEnable = null
        val ctx = context
        try {
            // Granted consent with a live context starts the runtime; a cancelled dialog or a
            // missing context both reply "denied".
            if (resultCode == Activity.RESULT_OK && ctx != null) {
                val ok = ShieldRuntime.start(ctx)
                pending?.success(if (ok) "enabled" else "error")
            } else {
                pending?.success("denied")
            }
        } catch (e: Throwable) {
            // A start that throws still answers the waiting enable call, as a direct enable does.
            try {
                pending?.error("GAMU_SHIELD", e.message ?: e.javaClass.simpleName, null)
            } catch (_: Throwable) {
            }
        }
        // Claims the result, since the request code matched the consent request.
        return true
    }

    // ----- Method calls ------------------------------------------------------

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Calls made before onAttachedToEngine or after detach fail here, because no handler can
        // run without a context.
        val ctx = context ?: return result.error("GAMU_SHIELD", "Not attached", null)
        try {
            when (call.method) {
                "enable" -> enable(ctx, result)
                "disable" -> {
                    ShieldRuntime.stop(ctx)
                    result.success(null)
                }
                "setShares" -> {
                    // A missing or non-numeric budget becomes 0.0.
                    val budget = (call.argument<Any>("budgetMb") as? Number)?.toDouble() ?: 0.0
                    @Suppress("UNCHECKED_CAST")
                    val rawShares = call.argument<Map<Any?, Any?>>("shares") ?: emptyMap()
                    // Entries with a non-string key, a non-numeric value, a blank name or a value
                    // of zero or less are dropped, and insertion order is kept; e.g. {"a": 5, "":
                    // 3, "b": 0} keeps only a=5.0.
                    val shares = LinkedHashMap<String, Double>()
                    for ((pkg, mb) in rawShares) {
                        val p = pkg as? String ?: continue
                        val v = (mb as? Number)?.toDouble() ?: continue
                        if (p.isNotBlank() && v > 0) shares[p] = v
                    }
                    ShieldStore(ctx).setShares(budget, shares)
                    // Re-evaluate immediately against the new budget/shares.
                    GamuShieldVpnService.instance?.requestCheck()
                    // Publishing makes every bus listener, including this plugin's stream, push a
                    // fresh status.
                    ShieldBus.publish()
                    result.success(true)
                }
                "extend" -> {
                    // A missing package becomes an empty string before it is passed to
                    // ShieldRuntime.extend.
                    val pkg = call.argument<String>("package").orEmpty()
                    // The extension defaults to one step when "mb" is absent or not a number.
                    val mb = (call.argument<Any>("mb") as? Number)?.toDouble() ?: ShieldLogic.EXTEND_STEP_MB
                    result.success(ShieldRuntime.extend(ctx, pkg, mb))
                }
                "unpause" -> {
                    val pkg = call.argument<String>("package").orEmpty()
                    result.success(ShieldRuntime.unpause(ctx, pkg))
                }
                "status" -> result.success(ShieldRuntime.status(ctx))
                "check" -> {
                    GamuShieldVpnService.instance?.requestCheck()
                    result.success(null)
                }
                "takeLaunchAction" -> {
                    result.success(launchAction)
                    // Read-then-clear, so each stored action reaches Flutter at most once.
                    launchAction = null
                }
                "peekEvents" -> result.success(ShieldStore(ctx).peekEvents())
                "ackEvents" -> {
                    // A missing or non-numeric count is passed as 0.
                    ShieldStore(ctx).ackEvents((call.argument<Any>("count") as? Number)?.toInt() ?: 0)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            // Anything thrown by a handler is reported to Dart as a GAMU_SHIELD error carrying its
            // message, or its class name when there is no message.
            result.error("GAMU_SHIELD", e.message ?: e.javaClass.simpleName, null)
        }
    }

    /** Returns "enabled" | "denied" | "no_activity" | "busy" | "unsupported" | "error". */
    private fun enable(ctx: Context, result: MethodChannel.Result) {
        val activity = activityBinding?.activity
        // Consent needs an activity to show its dialog, so without one the call answers at once.
        if (activity == null) {
            result.success("no_activity")
            return
        }
        if (pendingEnable != null) {
            result.success("busy")
            return
        }
        val prepare: Intent? = try {
            // A null return means consent already exists; an Intent means the consent dialog must
            // be shown first.
            VpnService.prepare(activity)
        } catch (_: Throwable) {
            result.success("unsupported")
            return
        }
        if (prepare == null) {
            // Consent already granted.
            result.success(if (ShieldRuntime.start(ctx)) "enabled" else "error")
        } else {
            try {
                // The result is stored before launching; both catch branches clear it, so a failed
                // launch does not leave later enables stuck on "busy".
                pendingEnable = result
                activity.startActivityForResult(prepare, REQUEST_VPN)
            } catch (_: ActivityNotFoundException) {
                pendingEnable = null
                result.success("unsupported")
            } catch (_: Throwable) {
                pendingEnable = null
                result.success("error")
            }
        }
    }

    companion object {
        /**
         * onActivityResult matches this request code to recognise the consent dialog's result.
         */
        private const val REQUEST_VPN = 18259
    }
}
