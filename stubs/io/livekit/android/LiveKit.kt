/*
 * Stand-in for the LiveKit Android SDK (io.livekit.android, 2.26.0) and its media server. The
 * real SDK needs WebRTC and audio-switch packages that the registries do not serve, a native media
 * engine that cannot run on the JVM, and a LiveKit server. This one keeps the SDK's package names
 * and the signatures that the app calls, and does the client-side work from its input: it checks
 * the URL and the access token, takes the participant and its grant from the token, and publishes
 * and unpublishes local tracks. See README.md.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.network.ReconnectPolicy

data class RoomOptions(
    val reconnectPolicy: ReconnectPolicy? = null,
)

data class ConnectOptions(
    val autoSubscribe: Boolean = true,
)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room = Room(appContext, options)
}
