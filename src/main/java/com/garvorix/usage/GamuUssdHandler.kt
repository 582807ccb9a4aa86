/*
 * Serves the `gamu/usage`'s companion `gamu/ussd` channel: getSims lists active subscriptions,
 * each tagged with a network key from MCC/MNC or carrier name, and sendUssd sends a code through a
 * TelephonyManager scoped to the chosen subscription. In sendUssd every outcome (reply, network
 * failure, timeout, missing permission or exception) goes through one local finish guard, so the
 * Dart result is answered once, on the main looper. USSD failures come back as a success payload
 * `{ok: false, code, message}`; only exceptions escaping onMethodCall become `GAMU_USSD` errors.
 */
package com.garvorix.usage

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `gamu/ussd` method channel — reads SIMs and dispatches USSD codes through the
 * `TelephonyManager.sendUssdRequest` callback API. Requires
 * `android.permission.CALL_PHONE` and `android.permission.READ_PHONE_STATE`.
 */
class GamuUssdHandler(private val ctx: Context) : MethodChannel.MethodCallHandler {

    /** Hard cap: if no callback arrives by this point we report a timeout to Dart. */
    private val ussdTimeoutMs = 25_000L

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "getSims" -> result.success(getSims())
                "sendUssd" -> {
                    val code = call.argument<String>("code")
                    // Taken as any Number so both Integer and Long arguments work; an absent or
                    // non-numeric value gives null, which later means the default
                    // TelephonyManager.
                    val subId = (call.argument<Any>("subscriptionId") as? Number)?.toInt()
                    // A null or blank code is answered with code -4 and never reaches telephony.
                    if (code.isNullOrBlank()) {
                        result.success(ussdFailure(-4, "No USSD code given."))
                    } else {
                        sendUssd(code, subId, result)
                    }
                }
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            result.error("GAMU_USSD", t.message ?: t.javaClass.simpleName, null)
        }
    }

    private fun hasPermission(permission: String): Boolean =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Best-effort network key matching the app's network ids: `mtn`/`airtel`/`glo`/`9mobile`.
     * Prefers MCC+MNC (Nigerian operators), falls back to the carrier name so any SIM still tags.
     */
    private fun networkKey(mcc: String?, mnc: String?, carrier: String?): String {
        // MCC/MNC wins only for MCC "621" with one of the four listed MNCs; any other pair, such
        // as "621"/"40", falls through to carrier-name matching.
        if (mcc == "621" && mnc != null) {
            when (mnc) {
                "30" -> return "mtn"
                "20" -> return "airtel"
                "50" -> return "glo"
                "60" -> return "9mobile"
            }
        }
        // A null carrier becomes "", which matches nothing and yields the empty key; the first
        // matching substring wins.
        val name = (carrier ?: "").lowercase()
        return when {
            name.contains("mtn") -> "mtn"
            name.contains("airtel") -> "airtel"
            name.contains("glo") -> "glo"
            // Several spellings, including "etisalat", all map to the same key.
            name.contains("9mobile") || name.contains("etisalat") || name.contains("9 mobile") -> "9mobile"
            else -> ""
        }
    }

    /** Active SIM cards as `[{ subscriptionId, slot, carrierName, network }]`. */
    @Suppress("DEPRECATION")
    private fun getSims(): List<Map<String, Any?>> {
        val out = mutableListOf<Map<String, Any?>>()
        // Without READ_PHONE_STATE the caller gets an empty list rather than an error.
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) return out
        try {
            val sm = ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // A null list, as with no active SIM, also returns empty.
            val subs = sm.activeSubscriptionInfoList ?: return out
            for (info in subs) {
                try {
                    val mcc: String?
                    val mnc: String?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mcc = info.mccString
                        mnc = info.mncString
                    } else {
                        mcc = if (info.mcc > 0) info.mcc.toString() else null
                        // The pre-Q int getters drop leading zeros, so padStart restores two
                        // digits: mnc 5 becomes "05", 0 becomes "00". An MCC of 0 or less is
                        // treated as unknown.
                        mnc = if (info.mnc >= 0) info.mnc.toString().padStart(2, '0') else null
                    }
                    // Prefers carrierName, then displayName, then "".
                    val carrier = info.carrierName?.toString() ?: info.displayName?.toString() ?: ""
                    out.add(
                        mapOf(
                            "subscriptionId" to info.subscriptionId,
                            "slot" to info.simSlotIndex,
                            "carrierName" to carrier,
                            "network" to networkKey(mcc, mnc, carrier),
                        )
                    )
                } catch (_: Throwable) {
                    // skip unreadable SIM
                }
            }
        } catch (_: Throwable) {
            // subscription manager unavailable — return what we have (possibly empty)
        }
        return out
    }

    private fun ussdFailure(code: Int, message: String): Map<String, Any?> =
        mapOf("ok" to false, "code" to code, "message" to message)

    /** Human explanation for an Android USSD failure code. */
    private fun describeUssdFailure(code: Int): String = when (code) {
        TelephonyManager.USSD_RETURN_FAILURE -> "The network did not return a balance. Try again or dial the code yourself."
        TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL -> "USSD is unavailable right now (no signal or a call in progress)."
        else -> "USSD request failed."
    }

    /**
     * Sends [code] through the chosen SIM's TelephonyManager. The reply is posted back to the
     * main thread via [result]; a timeout runnable guarantees the Dart future always completes.
     */
    private fun sendUssd(code: String, subscriptionId: Int?, result: MethodChannel.Result) {
        // Shared by the callbacks, the timeout and the catch blocks; compareAndSet lets only the
        // first caller reply, since a MethodChannel.Result must be answered once.
        val completed = AtomicBoolean(false)
        val main = Handler(Looper.getMainLooper())

        fun finish(payload: Map<String, Any?>) {
            if (completed.compareAndSet(false, true)) {
                // Posted to the main looper because the Result is answered on the platform thread.
                main.post { result.success(payload) }
            }
        }

        val timeout = Runnable {
            finish(ussdFailure(-2, "The network took too long to reply."))
        }

        try {
            if (!hasPermission(Manifest.permission.CALL_PHONE)) {
                // Returns before the timeout is posted, so there is nothing to cancel.
                finish(ussdFailure(-3, "Phone permission not granted."))
                return
            }
            val baseTm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A null subscriptionId uses the default TelephonyManager; otherwise the request goes
            // out on that SIM.
            val tm = if (subscriptionId != null) baseTm.createForSubscriptionId(subscriptionId) else baseTm

            // Posted before sending, so a request that never calls back still completes with -2
            // after 25 seconds.
            main.postDelayed(timeout, ussdTimeoutMs)
            tm.sendUssdRequest(
                code,
                object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager,
                        request: String,
                        response: CharSequence,
                    ) {
                        // If the timeout already fired, finish ignores this late reply, since
                        // completed is already set.
                        main.removeCallbacks(timeout)
                        finish(mapOf("ok" to true, "response" to response.toString()))
                    }

                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager,
                        request: String,
                        failureCode: Int,
                    ) {
                        main.removeCallbacks(timeout)
                        finish(ussdFailure(failureCode, describeUssdFailure(failureCode)))
                    }
                },
                main,
            )
        } catch (e: SecurityException) {
            // The exception can come after postDelayed, so the pending timeout is cancelled here
            // too.
            main.removeCallbacks(timeout)
            finish(ussdFailure(-3, e.message ?: "Phone permission not granted."))
        } catch (t: Throwable) {
            main.removeCallbacks(timeout)
            finish(ussdFailure(-5, t.message ?: t.javaClass.simpleName))
        }
    }
}
