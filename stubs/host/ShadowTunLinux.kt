// Part of the tun device stand-in: under Robolectric the kernel calls behind android.system.Os do
// nothing (pipe gives null, poll returns at once). This shadow of libcore.io.Linux gives pipes
// that work in memory and a poll that waits: a pipe end is readable once written to and hung up
// once its write end is closed; any other descriptor (the tun) reports POLLNVAL once closed.
// The rest of Robolectric's Linux shadow keeps working. Registered in robolectric.properties.
package stubs.host

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructPollfd
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.FileDescriptor
import java.util.IdentityHashMap

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowTunLinux : ShadowLinux() {

    private class Pipe {
        var buffered = 0
        var writeClosed = false
    }

    @Implementation
    protected fun pipe2(flags: Int): Array<FileDescriptor> = synchronized(lock) {
        val pipe = Pipe()
        val ends = arrayOf(FileDescriptor(), FileDescriptor())
        readEnds[ends[0]] = pipe
        writeEnds[ends[1]] = pipe
        ends
    }

    @Implementation
    protected fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
        val deadline = if (timeoutMs < 0) Long.MAX_VALUE else System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                for (p in fds) p.revents = events(p.fd).toShort()
                val ready = fds.count { it.revents.toInt() != 0 }
                val left = deadline - System.currentTimeMillis()
                if (ready > 0 || left <= 0) return ready
                // A closed tun signals no one, so the wait is sliced to see it soon.
                (lock as Object).wait(minOf(left, 50L))
            }
        }
    }

    private fun events(fd: FileDescriptor?): Int {
        val pipe = readEnds[fd]
        return when {
            pipe != null && pipe.buffered > 0 -> OsConstants.POLLIN
            pipe != null && pipe.writeClosed -> OsConstants.POLLHUP
            pipe != null || writeEnds.containsKey(fd) || fd?.valid() == true -> 0
            else -> OsConstants.POLLNVAL
        }
    }

    @Implementation
    protected fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int = synchronized(lock) {
        // Other descriptors read nothing, as under Robolectric without this shadow.
        val pipe = readEnds[fd] ?: return 0
        if (pipe.buffered == 0) {
            if (pipe.writeClosed) return 0
            throw ErrnoException("read", OsConstants.EAGAIN)
        }
        val n = minOf(byteCount, pipe.buffered)
        pipe.buffered -= n
        n
    }

    @Implementation
    protected fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int = synchronized(lock) {
        val pipe = writeEnds[fd] ?: return 0
        pipe.buffered += byteCount
        (lock as Object).notifyAll()
        byteCount
    }

    @Implementation
    protected fun close(fd: FileDescriptor) = synchronized(lock) {
        readEnds.remove(fd)
        writeEnds.remove(fd)?.writeClosed = true
        (lock as Object).notifyAll()
    }

    private companion object {
        val lock = Any()
        val readEnds = IdentityHashMap<FileDescriptor, Pipe>()
        val writeEnds = IdentityHashMap<FileDescriptor, Pipe>()
    }
}
