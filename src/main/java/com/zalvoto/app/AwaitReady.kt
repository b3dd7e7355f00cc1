/*
 * Suspends until the deferred completes and returns its Boolean result.
 */
package com.zalvoto.app

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitReady(ready: CompletableDeferred<Boolean>): Boolean = ready.await()
