/*
 * Turns the local camera on or off; enabling requires the foreground and camera publish
 * permission, while disabling is always allowed.
 */
package com.zalvoto.app

import com.getcapacitor.PluginCall
import io.livekit.android.room.track.Track

internal suspend fun changeCamera(call: PluginCall, plugin: McGroupCallsPlugin, owner: McGroupCallsPlugin.MediaSession) {
    val enabled = call.getBoolean("enabled", false) == true
    require(!enabled || (plugin.foreground && plugin.canPublish(owner, Track.Source.CAMERA)))
    owner.room.localParticipant.setCameraEnabled(enabled)
}
