// Part of the host stand-ins: before each test and the example, Robolectric calls this plugin
// (listed in META-INF/services), which installs the mobile-data counters and clears the answers
// and state the stand-ins kept from a run before.
package stubs.host

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class StandIns : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        MobileDataCounters.install()
        ShadowUssdTelephonyManager.reset()
        ShadowVpnServiceBuilder.reset()
    }
}
