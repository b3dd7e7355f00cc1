/*
 * Emits a client_initiated disconnect and closes the session, but only while the plugin still owns
 * it.
 */
package com.zalvoto.app

internal suspend fun closeIfOwned(plugin: McGroupCallsPlugin, owner: McGroupCallsPlugin.MediaSession) {
    if (plugin.owns(owner)) {
        plugin.emitStatus(owner, "disconnected", "client_initiated")
        plugin.close(owner)
    }
}
