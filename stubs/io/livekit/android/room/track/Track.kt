/*
 * Stand-in for the LiveKit Android SDK (2.26.0): see io/livekit/android/LiveKit.kt and README.md.
 */
package io.livekit.android.room.track

import java.util.concurrent.atomic.AtomicInteger
import livekit.org.webrtc.VideoSink

private val sids = AtomicInteger()

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }

    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }

    // Sids count up from TR_1 across the process here, whereas in the SDK a track's sid is
    // assigned by the server.
    val sid: String = "TR_" + sids.incrementAndGet()
}

open class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    private val sinks = LinkedHashSet<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        sinks += renderer
    }

    fun removeRenderer(renderer: VideoSink) {
        sinks -= renderer
    }
}

enum class CameraPosition { FRONT, BACK }

class LocalVideoTrack internal constructor(name: String) : VideoTrack(name) {
    private var position = CameraPosition.FRONT
    private var deviceId: String? = null

    /** Without arguments, turns to the camera on the other side. */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        this.position = position ?: if (deviceId != null) this.position else if (this.position == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
        this.deviceId = deviceId
    }
}

class LocalAudioTrack internal constructor(name: String) : Track(name, Kind.AUDIO)

open class TrackPublication(open val track: Track?, val source: Track.Source)

class LocalTrackPublication internal constructor(track: Track, source: Track.Source) : TrackPublication(track, source)
