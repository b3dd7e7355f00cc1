/*
 * Stand-in for the LiveKit Android SDK (2.26.0): see io/livekit/android/LiveKit.kt and README.md.
 */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

abstract class Event

interface EventListenable<out T> {
    val events: SharedFlow<T>
}

class BroadcastEventBus<T> : EventListenable<T> {
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = 64)
    override val events: SharedFlow<T> = flow.asSharedFlow()

    fun postEvent(event: T) {
        flow.tryEmit(event)
    }
}

sealed class RoomEvent(val room: Room) : Event() {
    class Connected(room: Room) : RoomEvent(room)

    class Reconnecting(room: Room) : RoomEvent(room)

    class Reconnected(room: Room) : RoomEvent(room)

    class Disconnected(room: Room, val error: Exception?, val reason: DisconnectReason) : RoomEvent(room)

    class FailedToConnect(room: Room, val error: Throwable) : RoomEvent(room)

    class ConnectionQualityChanged(room: Room, val participant: Participant, val quality: ConnectionQuality) : RoomEvent(room)
}

/**
 * Only CLIENT_INITIATED exists in this stub, whereas the SDK's enum also lists reasons caused by
 * the server or the network.
 */
enum class DisconnectReason {
    CLIENT_INITIATED,
}
