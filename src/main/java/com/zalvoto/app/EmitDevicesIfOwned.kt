/*
 * Emits the device list only when the plugin still owns the session.
 */
package com.zalvoto.app

internal fun emitDevicesIfOwned(plugin: McGroupCallsPlugin, owner: McGroupCallsPlugin.MediaSession) {
    if (plugin.owns(owner)) {
        plugin.emitDevices(owner)
    }
}
