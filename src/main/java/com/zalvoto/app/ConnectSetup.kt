/*
 * Joins a room for a call session, then turns on the microphone and camera the caller asked for
 * and has permission to use. Ownership and foreground state are checked again after each
 * suspending step. On success it marks the session connected, emits status, media, participant and
 * device events, and resolves the call. Any exception goes to one handler, which fails and closes
 * the session if it is still owned and rejects the call.
 */
package com.zalvoto.app

import com.getcapacitor.PermissionState
import com.getcapacitor.PluginCall
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.withTimeout

internal suspend fun connectSetup(call: PluginCall, plugin: McGroupCallsPlugin, owner: McGroupCallsPlugin.MediaSession, room: Room, url: String, token: String) {
    try {
        // Media is turned on only when the flag is true and the permission is granted. A missing
        // flag counts as false.
        val requestedAudio = call.getBoolean("audio", false) == true && plugin.getPermissionState("audio") == PermissionState.GRANTED
        val requestedVideo = call.getBoolean("video", false) == true && plugin.getPermissionState("camera") == PermissionState.GRANTED
        plugin.ensureIndicator(owner, requestedAudio)
        plugin.requireCurrent(owner)
        if (!plugin.foreground) error("background")
        // After 15 seconds withTimeout throws a CancellationException subtype, and the Exception
        // catch below handles it like any other failure.
        withTimeout(15_000) { room.connect(url, token) }
        plugin.requireCurrent(owner)
        // Connecting suspends, so the app may have left the foreground meanwhile. This check
        // repeats the one before the connect.
        if (!plugin.foreground) error("background")
        if (requestedAudio && plugin.canPublish(owner, Track.Source.MICROPHONE)) room.localParticipant.setMicrophoneEnabled(true)
        plugin.requireCurrent(owner)
        // Unlike the foreground checks that throw, losing the foreground here only skips the
        // camera, and the connect still succeeds.
        if (requestedVideo && plugin.foreground && plugin.canPublish(owner, Track.Source.CAMERA)) room.localParticipant.setCameraEnabled(true)
        plugin.requireCurrent(owner)
        plugin.enforcePublication(owner)

        owner.connected = true
        plugin.emitStatus(owner, "connected")
        plugin.emitMediaState(owner)
        plugin.emitParticipants(owner)
        plugin.emitDevices(owner)
        plugin.refreshRenderers(owner)
        plugin.observeStats(owner)
        call.resolve()
    } catch (e: Exception) {
        if (plugin.owns(owner)) {
            plugin.emitStatus(owner, "failed")
            plugin.close(owner)
        }
        // The caller gets the same fixed message whatever failed. The exception itself is not
        // passed on.
        call.reject("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0437\u0432\u043e\u043d\u043a\u0443. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
    }
}
