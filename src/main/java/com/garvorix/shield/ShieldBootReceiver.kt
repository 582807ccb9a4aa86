/*
 * Responds to boot-completed, quick-boot and package-replaced broadcasts by starting the VPN
 * service with ACTION_START, but only when ShieldStore reports the shield as enabled; every other
 * action is ignored.
 */
package com.garvorix.shield

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Restarts the shield after a reboot / app update if it was enabled.
 */
class ShieldBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any exception is swallowed, so the receiver never crashes.
        try {
            when (intent?.action) {
                Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_MY_PACKAGE_REPLACED,
                -> {
                    if (ShieldStore(context).enabled) {
                        GamuShieldVpnService.startService(context, GamuShieldVpnService.ACTION_START)
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }
}
