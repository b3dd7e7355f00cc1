/*
 * Turns off the local camera under the session's command lock and emits the new media state, doing
 * nothing if the session is no longer owned.
 */
package com.zalvoto.app

import kotlinx.coroutines.sync.withLock

internal suspend fun pauseCamera(plugin: McGroupCallsPlugin, session: McGroupCallsPlugin.MediaSession) = session.commands.withLock {
    if (!plugin.owns(session)) return@withLock
    session.room.localParticipant.setCameraEnabled(false)
    plugin.emitMediaState(session)
}
