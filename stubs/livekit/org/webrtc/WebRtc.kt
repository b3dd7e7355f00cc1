/*
 * Stand-in for the WebRTC types of the LiveKit Android SDK (livekit.org.webrtc, 2.26.0). The real
 * ones wrap a native media engine that cannot run on the JVM; these carry only what the app calls.
 * See README.md.
 */
package livekit.org.webrtc

/** Receives video frames; the stand-in has no media, so no frames arrive. */
interface VideoSink

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStats(
    val timestampUs: Double,
    val type: String,
    val id: String,
    val members: Map<String, Any>,
)

class RTCStatsReport(
    val timestampUs: Double,
    val statsMap: Map<String, RTCStats>,
)
