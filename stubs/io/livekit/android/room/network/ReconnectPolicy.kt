/*
 * Stand-in for the LiveKit Android SDK (2.26.0): see io/livekit/android/LiveKit.kt and README.md.
 */
package io.livekit.android.room.network

import kotlin.time.Duration

interface ReconnectPolicy {
    /** The delay before the next reconnect attempt, or null to give up. */
    fun getNextRetryDelay(context: ReconnectContext): Duration?
}

data class ReconnectContext(
    val retryCount: Int,
    val elapsedTime: Duration,
)
