package com.garvorix.shield

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tiny in-process pub/sub to tell the Flutter side that state (or the usage
 * shares) changed. Listeners are invoked on the main thread.
 */
object ShieldBus {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets listeners be added or removed while publish is iterating.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun add(l: () -> Unit) {
        listeners.add(l)
    }

    fun remove(l: () -> Unit) {
        listeners.remove(l)
    }

    fun publish() {
        // The posted loop swallows each listener's throw, so one failure never stops the others.
        main.post {
            for (l in listeners) {
                try {
                    l()
                } catch (_: Throwable) {
                }
            }
        }
    }
}
