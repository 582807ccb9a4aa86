// Stand-in for the device's mobile-data counters: Robolectric's Android publishes no "netstats"
// service, so getSystemService(NETWORK_STATS_SERVICE) is null there. Installed as that service,
// it lets the app's own NetworkStatsManager calls run, answered from the traffic records that a
// test or the example adds, summed over the asked range. Every record counts as mobile traffic.
package stubs.host

import android.content.Context
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkTemplate
import android.os.SystemClock
import org.robolectric.shadows.ShadowServiceManager

object MobileDataCounters : INetworkStatsService.Default() {

    private class Record(val uid: Int, val foreground: Boolean, val at: Long, val rxBytes: Long, val txBytes: Long)

    private val records = ArrayList<Record>()

    /** Publishes the counters as the netstats service, with no traffic yet. */
    fun install() {
        records.clear()
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, this)
    }

    /**
     * Records traffic of [uid] at [at]; [state] is NetworkStats.Bucket.STATE_FOREGROUND or
     * STATE_DEFAULT (background).
     */
    fun add(uid: Int, state: Int, at: Long, rxBytes: Long, txBytes: Long) {
        records.add(Record(uid, state == android.app.usage.NetworkStats.Bucket.STATE_FOREGROUND, at, rxBytes, txBytes))
    }

    override fun openSessionForUsageStats(flags: Int, callingPackage: String?): INetworkStatsSession = session

    private val session = object : INetworkStatsSession.Default() {
        /** Per uid and foreground/background state: what NetworkStatsManager.querySummary reads. */
        override fun getSummaryForAllUid(template: NetworkTemplate?, start: Long, end: Long, includeTags: Boolean) =
            summary(start, end, perUid = true)

        /** The whole device: what NetworkStatsManager.querySummaryForDevice reads. */
        override fun getDeviceSummaryForNetwork(template: NetworkTemplate?, start: Long, end: Long) =
            summary(start, end, perUid = false)
    }

    private fun summary(start: Long, end: Long, perUid: Boolean): NetworkStats =
        records.filter { it.at >= start && it.at < end }
            .fold(NetworkStats(SystemClock.elapsedRealtime(), 1)) { stats, r ->
                val uid = if (perUid) r.uid else NetworkStats.UID_ALL
                val set = when {
                    !perUid -> NetworkStats.SET_ALL
                    r.foreground -> NetworkStats.SET_FOREGROUND
                    else -> NetworkStats.SET_DEFAULT
                }
                stats.combineValues(NetworkStats.IFACE_ALL, uid, set, NetworkStats.TAG_NONE, r.rxBytes, 0, r.txBytes, 0, 0)
            }
}
