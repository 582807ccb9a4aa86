/*
 * Calls the gamu/ussd channel as the Dart side would and checks both methods: getSims hides SIMs
 * until READ_PHONE_STATE is granted and keys each by its MCC/MNC pair or else its carrier name,
 * and sendUssd gives the network's reply, a failure map, or its own negative codes.
 */
package com.garvorix.usage

import android.Manifest
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.garvorix.app
import com.garvorix.call
import com.garvorix.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import stubs.host.ShadowUssdTelephonyManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UssdChannelTest {
    private val dart = startApp()

    private fun sims(vararg sims: SubscriptionInfoBuilder) =
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(*sims.map { it.buildSubscriptionInfo() }.toTypedArray())

    /**
     * Slot is id minus one, so SIM 1 sits in slot 0; leaving mcc and mnc null forces the
     * carrier-name lookup.
     */
    private fun sim(id: Int, carrier: String, mcc: String? = null, mnc: String? = null) =
        SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1).setCarrierName(carrier).setMcc(mcc).setMnc(mnc)

    private fun send(code: String?) = dart.call(USSD, "sendUssd", mapOf("code" to code))

    @Test
    fun simsAreNamedByMccMncOrCarrierAndHiddenWithoutPhoneStatePermission() {
        sims(sim(1, "Starcomms", "621", "30"), sim(2, "Airtel NG"))
        // Two SIMs are active, yet without READ_PHONE_STATE the list is empty.
        assertEquals(emptyList<Any>(), dart.call(USSD, "getSims"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Starcomms still maps to mtn because its 621/30 pair wins over the name; Airtel NG has no
        // pair and matches by name.
        assertEquals(
            listOf(
                mapOf("subscriptionId" to 1, "slot" to 0, "carrierName" to "Starcomms", "network" to "mtn"),
                mapOf("subscriptionId" to 2, "slot" to 1, "carrierName" to "Airtel NG", "network" to "airtel"),
            ),
            dart.call(USSD, "getSims"),
        )
    }

    @Test
    fun networkKeyFallsBackToTheFirstCarrierNameMatch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // An unlisted MNC falls through to the name; "mtn" is tried before "glo".
        sims(sim(1, "Glo MTN roaming", "621", "99"), sim(2, "Etisalat"), sim(3, "Vodafone", "234", "15"))
        // Etisalat gives 9mobile by name; Vodafone's 234/15 pair and its name both match nothing,
        // so its key is the empty string.
        assertEquals(listOf("mtn", "9mobile", ""), (dart.call(USSD, "getSims") as List<*>).map { (it as Map<*, *>)["network"] })
    }

    @Test
    fun ussdGivesTheReplyOrAFailureCode() {
        // The code is -3 before CALL_PHONE is granted.
        assertEquals(-3, (send("*310#") as Map<*, *>)["code"])
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        ShadowUssdTelephonyManager.setReply("*310#", "Balance: N500")
        ShadowUssdTelephonyManager.setFailure("*311#", TelephonyManager.USSD_RETURN_FAILURE)
        assertEquals(mapOf("ok" to true, "response" to "Balance: N500"), send("*310#"))
        assertEquals(
            mapOf("ok" to false, "code" to TelephonyManager.USSD_RETURN_FAILURE,
                "message" to "The network did not return a balance. Try again or dial the code yourself."),
            send("*311#"),
        )
        // A code of only whitespace is refused with -4.
        assertEquals(-4, (send(" ") as Map<*, *>)["code"])

        // No answer is set for *999#, so the shadow never calls back and the reply stays open.
        val silent = dart.invokeMethod(USSD, "sendUssd", mapOf("code" to "*999#"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24))
        assertEquals(null, silent.value)
        // Nothing by 24 s, -2 by 25 s: the channel gives up somewhere in that last second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(-2, (silent.value as Map<*, *>)["code"])
    }

    private companion object {
        const val USSD = "gamu/ussd"
    }
}
