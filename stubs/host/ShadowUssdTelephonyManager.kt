// Stand-in for the operator's USSD service: under Robolectric sendUssdRequest returns and never
// calls back. This shadow answers on the given handler with the reply or failure code set for that
// code, and stays silent for a code with none; the rest of Robolectric's TelephonyManager shadow
// keeps working. Registered in robolectric.properties.
package stubs.host

import android.os.Handler
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

@Implements(TelephonyManager::class)
class ShadowUssdTelephonyManager : ShadowTelephonyManager() {

    @Implementation
    protected fun sendUssdRequest(ussdRequest: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val answer = answers[ussdRequest] ?: return
        handler.post {
            if (answer is Int) {
                callback.onReceiveUssdResponseFailed(realTelephonyManager, ussdRequest, answer)
            } else {
                callback.onReceiveUssdResponse(realTelephonyManager, ussdRequest, answer as String)
            }
        }
    }

    companion object {
        /** USSD code -> the network's reply (a String) or failure code (an Int). */
        private val answers = HashMap<String, Any>()

        fun setReply(code: String, response: String) {
            answers[code] = response
        }

        fun setFailure(code: String, failureCode: Int) {
            answers[code] = failureCode
        }

        fun reset() = answers.clear()
    }
}
