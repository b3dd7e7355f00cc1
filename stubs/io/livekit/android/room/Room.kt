/*
 * Stand-in for the LiveKit Android SDK (2.26.0): see io/livekit/android/LiveKit.kt and README.md.
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.events.BroadcastEventBus
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import java.util.Base64
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONObject

class Room internal constructor(private val context: Context, private val options: RoomOptions) {
    private val eventBus = BroadcastEventBus<RoomEvent>()
    val events: EventListenable<RoomEvent> = eventBus
    val localParticipant = LocalParticipant(this)

    /** There is no media server, so no remote participant ever joins. */
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
    internal var connected = false
        private set

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        try {
            require(url.startsWith("ws://") || url.startsWith("wss://")) { "Not a LiveKit URL: $url" }
            val claims = claims(token)
            val identity = claims.optString("sub")
            require(identity.isNotEmpty()) { "The token names no identity" }
            val grant = requireNotNull(claims.optJSONObject("video")) { "The token has no video grant" }
            val sources = grant.optJSONArray("canPublishSources")
            localParticipant.join(
                Participant.Identity(identity),
                claims.optString("name").ifEmpty { null },
                ParticipantPermission(
                    canPublish = grant.optBoolean("canPublish", true),
                    canSubscribe = grant.optBoolean("canSubscribe", true),
                    canPublishSources = (0 until (sources?.length() ?: 0)).map { source(sources!!.getString(it)) },
                ),
            )
        } catch (e: Exception) {
            eventBus.postEvent(RoomEvent.FailedToConnect(this, e))
            throw e
        }
        connected = true
        eventBus.postEvent(RoomEvent.Connected(this))
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        localParticipant.unpublishAll()
        eventBus.postEvent(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    fun release() {
        disconnect()
    }

    /** One outbound-rtp entry per published local track. */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) {
        // Each entry carries only kind and trackIdentifier, whereas the SDK's WebRTC outbound-rtp
        // stats also hold counters such as bytesSent and packetsSent.
        callback.onStatsDelivered(report("outbound-rtp", localParticipant.tracks()))
    }

    /** One inbound-rtp entry per subscribed remote track. */
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(report("inbound-rtp", remoteParticipants.values.flatMap { it.tracks() }))
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        // This stub only sets a flag, whereas the SDK's initVideoRenderer also sets the renderer
        // up to draw frames with its EGL context.
        viewRenderer.initialized = true
    }

    private fun report(type: String, tracks: List<Track>): RTCStatsReport {
        val now = System.currentTimeMillis() * 1000.0
        val stats = tracks.map {
            RTCStats(now, type, type + "_" + it.sid, mapOf("kind" to it.kind.name.lowercase(), "trackIdentifier" to it.sid))
        }
        return RTCStatsReport(now, stats.associateBy { it.id })
    }

    /** The claims of a LiveKit access token, a JWT; the server would check its signature. */
    private fun claims(token: String): JSONObject {
        val parts = token.split('.')
        require(parts.size == 3 && parts.none { it.isEmpty() }) { "Not a LiveKit access token" }
        return JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
    }

    private fun source(name: String): Track.Source = when (name) {
        "camera" -> Track.Source.CAMERA
        "microphone" -> Track.Source.MICROPHONE
        "screen_share" -> Track.Source.SCREEN_SHARE
        "screen_share_audio" -> Track.Source.SCREEN_SHARE_AUDIO
        else -> Track.Source.UNKNOWN
    }
}
