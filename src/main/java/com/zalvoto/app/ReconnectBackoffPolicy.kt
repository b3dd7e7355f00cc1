/*
 * Sets the reconnect delays from a fixed four-step schedule.
 */
package com.zalvoto.app

import io.livekit.android.room.network.ReconnectContext
import io.livekit.android.room.network.ReconnectPolicy
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ReconnectBackoffPolicy : ReconnectPolicy {
    // Gives up after four retries or 20 seconds of reconnecting.
    override fun getNextRetryDelay(context: ReconnectContext): Duration? {
        // The retryCount limit also keeps the index inside the four-entry table below.
        if (context.retryCount >= 4 || context.elapsedTime.inWholeMilliseconds >= 20_000) return null
        val delays = longArrayOf(0, 1_000, 3_000, 5_000)
        // Example: retryCount 0 retries at once, 2 waits 3 seconds, and 4 returns null, which ends
        // reconnecting.
        return delays[context.retryCount].toDuration(DurationUnit.MILLISECONDS)
    }
}
