/*
 * Suspends while feeding each room event of the session into a RoomEventCollector.
 */
package com.zalvoto.app

internal suspend fun observeRoomEvents(
    owner: McGroupCallsPlugin.MediaSession,
    plugin: McGroupCallsPlugin,
) {
    owner.room.events.events.collect(RoomEventCollector(plugin, owner))
}
