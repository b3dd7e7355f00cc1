/*
 * Turns room connection events into plugin status messages, then refreshes publication,
 * participant, media and renderer state. Disconnect and connection failure close the session and
 * return before that refresh.
 */
package com.zalvoto.app

import io.livekit.android.events.RoomEvent
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class RoomEventCollector(
    private val plugin: McGroupCallsPlugin,
    private val owner: McGroupCallsPlugin.MediaSession,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Events are dropped entirely once plugin.owns(owner) is false.
        plugin.owns(owner) || return
        when (value) {
            is RoomEvent.Connected -> plugin.emitStatus(owner, "connected")
            is RoomEvent.Reconnecting -> plugin.emitStatus(owner, "reconnecting")
            is RoomEvent.Reconnected -> plugin.emitStatus(owner, "reconnected")
            is RoomEvent.Disconnected -> {
                plugin.emitStatus(
                    owner,
                    "disconnected",
                    value.reason.name.lowercase(Locale.ROOT),
                )
                // Returning right after close keeps the refresh steps from running on a closed
                // session.
                plugin.close(owner)
                return
            }
            is RoomEvent.FailedToConnect -> {
                plugin.emitStatus(owner, "failed")
                plugin.close(owner)
                return
            }
            is RoomEvent.ConnectionQualityChanged ->
                if (value.participant === owner.room.localParticipant) {
                    plugin.emitStatus(
                        owner,
                        when (value.quality.name.lowercase(Locale.ROOT)) {
                            "poor", "lost" -> "degraded"
                            else -> "quality-restored"
                        },
                    )
                }
            else -> Unit
        }
        // This runs for every other event too, including those with no status of their own.
        plugin.enforcePublication(owner)
        plugin.emitParticipants(owner)
        plugin.emitMediaState(owner)
        plugin.refreshRenderers(owner)
    }
}
