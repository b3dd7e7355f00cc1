/*
 * Runs a device action for a session under its command lock, then emits state, refreshes renderers
 * and resolves the call.
 */
package com.zalvoto.app

import com.getcapacitor.PluginCall
import kotlinx.coroutines.sync.withLock

internal suspend fun command(owner: McGroupCallsPlugin.MediaSession, plugin: McGroupCallsPlugin, call: PluginCall, action: suspend () -> Unit) {
    try {
        // Holding the lock serializes commands; the session check and publication enforcement stay
        // inside it.
        owner.commands.withLock {
            plugin.requireCurrent(owner)
            action()
            plugin.enforcePublication(owner)
        }
        plugin.emitMediaState(owner)
        plugin.emitParticipants(owner)
        plugin.refreshRenderers(owner)
        call.resolve()
    } catch (_: Exception) {
        call.reject("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f.")
    }
}
