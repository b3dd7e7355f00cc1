/*
 * Stand-in for the LiveKit Android SDK (2.26.0): see io/livekit/android/LiveKit.kt and README.md.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

enum class ConnectionQuality {
    EXCELLENT,
    GOOD,
    POOR,
    LOST,
    UNKNOWN,
}

data class ParticipantPermission(
    val canPublish: Boolean,
    val canSubscribe: Boolean,
    /** Empty allows every source. */
    val canPublishSources: List<Track.Source>,
)

open class Participant {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = null
        internal set
    var name: String? = null
        internal set
    var permissions: ParticipantPermission? = null
        internal set
    internal val publications = mutableListOf<TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications.firstOrNull { it.source == source }

    /**
     * This gives true whenever a publication exists, since the stub has no mute; the SDK also
     * requires the publication to be unmuted.
     */
    fun isMicrophoneEnabled(): Boolean = getTrackPublication(Track.Source.MICROPHONE) != null

    fun isCameraEnabled(): Boolean = getTrackPublication(Track.Source.CAMERA) != null

    internal fun tracks(): List<Track> = publications.mapNotNull { it.track }
}

class RemoteParticipant : Participant()

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.CAMERA, enabled)

    internal fun join(identity: Identity, name: String?, permissions: ParticipantPermission) {
        this.identity = identity
        this.name = name
        this.permissions = permissions
    }

    internal fun unpublishAll() {
        publications.clear()
    }

    /** Enabling publishes a track of the source, disabling unpublishes it. */
    private fun setSourceEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val published = getTrackPublication(source)
        if (!enabled) {
            // The SDK mutes a disabled camera or microphone and keeps its publication; this stub
            // removes it, so getTrackPublication then gives null.
            published?.let { publications.remove(it) }
            return true
        }
        if (published != null) return true
        check(room.connected) { "Not connected" }
        val grant = checkNotNull(permissions)
        check(grant.canPublish && (grant.canPublishSources.isEmpty() || source in grant.canPublishSources)) {
            "Not allowed to publish $source"
        }
        val name = source.name.lowercase()
        val track = if (source == Track.Source.CAMERA) LocalVideoTrack(name) else LocalAudioTrack(name)
        publications += LocalTrackPublication(track, source)
        return true
    }
}
