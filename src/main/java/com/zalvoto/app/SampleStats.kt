/*
 * Wraps the callback-based WebRTC stats request as a suspend call, reading publisher or subscriber
 * stats by flag and returning them as a JSArray.
 */
package com.zalvoto.app

import com.getcapacitor.JSArray
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun sampleStats(
    publisher: Boolean,
    owner: McGroupCallsPlugin.MediaSession,
    plugin: McGroupCallsPlugin,
): JSArray = suspendCancellableCoroutine { continuation ->
    val callback = SampleStatsCallback(continuation, plugin)
    if (publisher) owner.room.getPublisherRTCStats(callback) else owner.room.getSubscriberRTCStats(callback)
}
