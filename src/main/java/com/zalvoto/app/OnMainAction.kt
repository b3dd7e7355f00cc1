/*
 * Runs an action on the main thread, without redispatching when already there.
 */
package com.zalvoto.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onMainAction(action: () -> Unit) {
    withContext(Dispatchers.Main.immediate) {
        action()
    }
}
