/*
 * Turns the local microphone on or off, checking publish rights and showing an indicator before
 * enabling.
 */
package com.zalvoto.app

import com.getcapacitor.PluginCall
import io.livekit.android.room.track.Track

internal suspend fun changeMicrophone(call: PluginCall, plugin: McGroupCallsPlugin, owner: McGroupCallsPlugin.MediaSession) {
    val enabled = call.getBoolean("enabled", false) == true
    if (enabled) {
        require(plugin.canPublish(owner, Track.Source.MICROPHONE))
        plugin.ensureIndicator(owner, true)
        // The session may have changed while waiting for the indicator.
        plugin.requireCurrent(owner)
        // Permission is checked again because it may have changed during the suspended indicator
        // call.
        require(plugin.canPublish(owner, Track.Source.MICROPHONE))
    }
    owner.room.localParticipant.setMicrophoneEnabled(enabled)
}
