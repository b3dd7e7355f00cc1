/*
 * Holds one session id as the media owner under the object lock. begin replaces it, accepting only
 * UUID strings, and clear releases it only for the matching id.
 */
package com.zalvoto.app;

import java.util.UUID;

final class McGroupMediaFence {
    private String owner = "";

    synchronized void begin(String sessionId) {
        // Rejects ids that are not UUIDs.
        UUID.fromString(sessionId);
        owner = sessionId;
    }

    synchronized boolean owns(String sessionId) {
        return !owner.isEmpty() && owner.equals(sessionId);
    }

    synchronized boolean clear(String sessionId) {
        if (!owns(sessionId)) return false;
        owner = "";
        return true;
    }

    synchronized void clearAll() {
        owner = "";
    }
}
