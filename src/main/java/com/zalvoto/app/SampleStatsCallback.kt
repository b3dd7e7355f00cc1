/*
 * Hands a delivered stats report, converted by plugin.projectStats, back to the coroutine waiting
 * on it.
 */
package com.zalvoto.app

import com.getcapacitor.JSArray
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

internal class SampleStatsCallback(
    private val continuation: CancellableContinuation<JSArray>,
    private val plugin: McGroupCallsPlugin,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Delivery is skipped if that coroutine was cancelled or already resumed.
        if (continuation.isActive) {
            continuation.resume(plugin.projectStats(report))
        }
    }
}
