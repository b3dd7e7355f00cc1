/*
 * Switches the local camera track's camera, throwing IllegalArgumentException unless foreground,
 * and does nothing without a local camera track.
 */
package com.zalvoto.app

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track

internal suspend fun switchCamera(owner: McGroupCallsPlugin.MediaSession, plugin: McGroupCallsPlugin) {
    require(plugin.foreground)
    (owner.room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack)?.switchCamera()
}
