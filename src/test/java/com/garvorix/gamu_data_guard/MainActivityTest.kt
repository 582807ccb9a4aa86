/*
 * Launches MainActivity under Robolectric and checks the Flutter engine it builds: the launcher
 * icon, the two plugins in order, a first answer from each of the three method channels and from
 * the shield event stream, and notImplemented for unknown methods. After destroy, a channel that
 * answered before comes back notImplemented.
 */
package com.garvorix.gamu_data_guard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithBothPluginsAndEveryChannelAnswers() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        val engine = activity.flutterEngine!!
        // The list is compared in order, matching the order in which the registrant adds the
        // plugins.
        assertEquals(listOf("GamuShieldPlugin", "GamuUsagePlugin"), engine.plugins.map { it.javaClass.simpleName })

        val dart = engine.dartExecutor
        assertEquals(false, (dart.invokeMethod("gamu/shield", "status").value as Map<*, *>)["enabled"])
        // On listen the event stream sends a state event first, before anything has changed.
        assertEquals("state", (dart.listen("gamu/shield/events")[0] as Map<*, *>)["type"])
        assertTrue(dart.invokeMethod("gamu/usage", "getDeviceName").value is String)
        assertEquals(emptyList<Any>(), dart.invokeMethod("gamu/ussd", "getSims").value)
        for (channel in listOf("gamu/shield", "gamu/usage", "gamu/ussd")) {
            assertTrue(dart.invokeMethod(channel, "noSuchMethod").notImplemented)
        }

        controller.destroy()
        assertTrue(dart.invokeMethod("gamu/usage", "getDeviceName").notImplemented)
    }
}
