/*
 * Connects a room with auto-subscribe off, so remote tracks are not subscribed automatically.
 */
package com.zalvoto.app

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room

internal suspend fun connectRoom(room: Room, url: String, token: String) {
    room.connect(url, token, ConnectOptions(autoSubscribe = false))
}
