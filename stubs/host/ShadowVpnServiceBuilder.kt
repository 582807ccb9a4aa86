// Stand-in for the tun device: under Robolectric VpnService.Builder cannot build one (addAddress
// throws). This shadow takes the addresses, routes, DNS server and allowed apps as the service
// gives them (an app that is not installed is refused with NameNotFoundException, as on a phone),
// and establish hands back a descriptor the drop loop can poll (see ShadowTunLinux), or null when
// VPN consent is missing, as on a phone. Tests read which apps the open tun carries.
// Registered in robolectric.properties.
package stubs.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.io.FileDescriptor

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder

    private val allowed = LinkedHashSet<String>()

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    protected fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowed.add(packageName)
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        val pfd = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
        tuns.add(Tun(pfd.fileDescriptor, allowed.toSet()))
        return pfd
    }

    private class Tun(val fd: FileDescriptor, val apps: Set<String>)

    companion object {
        private val tuns = ArrayList<Tun>()

        /** The apps the newest open tun carries, or null when no tun is open. */
        fun liveApps(): Set<String>? = tuns.lastOrNull { it.fd.valid() }?.apps

        fun reset() = tuns.clear()
    }
}
