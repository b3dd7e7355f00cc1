/*
 * Keeps notification bookkeeping in one private SharedPreferences file. It holds the latest
 * active-view state reported by the app, plus a record of the last notified message for each
 * chat-and-topic scope. Scopes are keyed as "chatId|topicId", and an older set of bare chat ids is
 * still read and moved to the empty-topic scope. rememberNotification records a shown
 * notification, isNotificationCovered compares that record with a read marker, forgetNotification
 * drops it, and topicsForChat lists a chat's scopes so they can be cancelled together. All writes
 * use apply(), which queues them asynchronously instead of committing before return.
 */
package com.zalvoto.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class McNotificationStore {
    private static final String PREFERENCES = "mc_notification_lifecycle";
    private static final String TRACKED_SCOPES = "tracked_notification_scopes";
    /**
     * Bare chat ids in the older format; an entry moves into TRACKED_SCOPES as the empty-topic
     * scope when rememberNotification touches that chat.
     */
    private static final String LEGACY_TRACKED_CHATS = "tracked_notification_chats";

    /**
     * A copy of the stored state. Strings are trimmed with null read as empty, and the id set is
     * copied, so later changes to the preferences set do not reach it.
     */
    static final class Snapshot {
        final String activeChatId;
        final String activeScopeKind;
        final String activeTopicId;
        final String visibility;
        final boolean focused;
        final Set<String> activeMessageIds;
        final String lastReadMessageId;
        final String lastReadCreatedAt;
        final long updatedAt;
        final String sessionFingerprint;

        Snapshot(
            String activeChatId,
            String activeScopeKind,
            String activeTopicId,
            String visibility,
            boolean focused,
            Set<String> activeMessageIds,
            String lastReadMessageId,
            String lastReadCreatedAt,
            long updatedAt,
            String sessionFingerprint
        ) {
            this.activeChatId = value(activeChatId);
            this.activeScopeKind = "topic".equals(value(activeScopeKind)) ? "topic" : "all";
            this.activeTopicId = value(activeTopicId);
            this.visibility = value(visibility);
            this.focused = focused;
            this.activeMessageIds = new HashSet<String>(
                activeMessageIds == null ? Collections.<String>emptySet() : activeMessageIds
            );
            this.lastReadMessageId = value(lastReadMessageId);
            this.lastReadCreatedAt = value(lastReadCreatedAt);
            this.updatedAt = updatedAt;
            this.sessionFingerprint = value(sessionFingerprint);
        }

        /**
         * The id is trimmed before lookup to match the trimmed ids that csvSet stores.
         */
        boolean knowsMessage(String messageId) {
            return activeMessageIds.contains(value(messageId));
        }
    }

    private McNotificationStore() {}

    /**
     * The defaults describe no active chat, unknown visibility, no focus and an updatedAt of 0,
     * which marks the state as never written.
     */
    static Snapshot read(Context context) {
        SharedPreferences preferences = preferences(context);
        return new Snapshot(
            preferences.getString("active_chat_id", ""),
            preferences.getString("active_scope_kind", "all"),
            preferences.getString("active_topic_id", ""),
            preferences.getString("visibility", "unknown"),
            preferences.getBoolean("focused", false),
            preferences.getStringSet("active_message_ids", Collections.<String>emptySet()),
            preferences.getString("last_read_message_id", ""),
            preferences.getString("last_read_created_at", ""),
            preferences.getLong("state_updated_at", 0L),
            preferences.getString("session_fingerprint", "")
        );
    }

    /**
     * Replaces every state field in one edit. Scope kinds other than "topic" are stored as "all",
     * message ids come from a comma list, and a negative timestamp is stored as 0.
     */
    static void updateState(
        Context context,
        String chatId,
        String scopeKind,
        String topicId,
        String visibility,
        boolean focused,
        String activeMessageIdsCsv,
        String lastReadMessageId,
        String lastReadCreatedAt,
        long updatedAt,
        String sessionFingerprint
    ) {
        preferences(context).edit()
            .putString("active_chat_id", value(chatId))
            .putString("active_scope_kind", "topic".equals(value(scopeKind)) ? "topic" : "all")
            .putString("active_topic_id", value(topicId))
            .putString("visibility", value(visibility))
            .putBoolean("focused", focused)
            .putStringSet("active_message_ids", csvSet(activeMessageIdsCsv))
            .putString("last_read_message_id", value(lastReadMessageId))
            .putString("last_read_created_at", value(lastReadCreatedAt))
            .putLong("state_updated_at", Math.max(0L, updatedAt))
            .putString("session_fingerprint", value(sessionFingerprint))
            .apply();
    }

    /**
     * Clears the active chat and marks the app hidden and unfocused. It stamps the current time so
     * the state reads as fresh rather than missing. Message ids, read markers and the fingerprint
     * are left unchanged.
     */
    static void markBackground(Context context) {
        preferences(context).edit()
            .putString("active_chat_id", "")
            .putString("active_scope_kind", "all")
            .putString("active_topic_id", "")
            .putString("visibility", "hidden")
            .putBoolean("focused", false)
            .putLong("state_updated_at", System.currentTimeMillis())
            .apply();
    }

    static void rememberNotification(
        Context context,
        String chatId,
        String topicId,
        String messageId,
        String messageCreatedAt
    ) {
        if (value(chatId).isEmpty()) return;
        SharedPreferences preferences = preferences(context);
        String key = scopeKey(chatId, topicId);
        // Sets returned by getStringSet are copied before editing, because Android forbids
        // modifying the returned instance.
        Set<String> scopes = new HashSet<String>(
            preferences.getStringSet(TRACKED_SCOPES, Collections.<String>emptySet())
        );
        scopes.add(key);
        Set<String> legacyChats = new HashSet<String>(
            preferences.getStringSet(LEGACY_TRACKED_CHATS, Collections.<String>emptySet())
        );
        // Migration step: if this chat is in the legacy set, it leaves that set and gains an
        // empty-topic scope instead.
        if (legacyChats.remove(chatId)) scopes.add(scopeKey(chatId, ""));
        SharedPreferences.Editor editor = preferences.edit()
            .putStringSet(TRACKED_SCOPES, scopes)
            .putStringSet(LEGACY_TRACKED_CHATS, legacyChats)
            .putString(notificationKey(key, "message_id"), value(messageId))
            .putString(notificationKey(key, "created_at"), value(messageCreatedAt));
        // For a chat-wide notification, the older per-chat keys (notification_<chatId>_...) are
        // removed, so only the scoped "chatId|" keys remain.
        if (value(topicId).isEmpty()) {
            editor.remove(notificationKey(chatId, "message_id"));
            editor.remove(notificationKey(chatId, "created_at"));
        }
        editor.apply();
    }

    /**
     * Returns true when the stored message for the scope is at or before the read marker.
     * Otherwise it returns false if both stored and read timestamps are present, and falls back to
     * unreadCount == 0 if either is missing. Example: stored 10:05 against read 10:00 gives false,
     * while no stored record with unreadCount 0 gives true.
     */
    static boolean isNotificationCovered(
        Context context,
        String chatId,
        String topicId,
        int unreadCount,
        String lastReadMessageId,
        String lastReadCreatedAt
    ) {
        SharedPreferences preferences = preferences(context);
        String key = scopeKey(chatId, topicId);
        String storedMessageId = preferences.getString(notificationKey(key, "message_id"), "");
        String storedCreatedAt = preferences.getString(notificationKey(key, "created_at"), "");
        // For a chat-wide scope with no scoped record, the older per-chat keys are read instead.
        if (value(topicId).isEmpty() && storedMessageId.isEmpty() && storedCreatedAt.isEmpty()) {
            storedMessageId = preferences.getString(notificationKey(chatId, "message_id"), "");
            storedCreatedAt = preferences.getString(notificationKey(chatId, "created_at"), "");
        }
        if (McNotificationDecision.isMessageCoveredByReadBoundary(
            storedMessageId,
            storedCreatedAt,
            value(lastReadMessageId),
            value(lastReadCreatedAt)
        )) return true;
        if (!value(storedCreatedAt).isEmpty() && !value(lastReadCreatedAt).isEmpty()) return false;
        return unreadCount == 0;
    }

    /**
     * Undoes rememberNotification for one scope. When the topic is empty, it also clears the
     * legacy set entry and the older per-chat keys.
     */
    static void forgetNotification(Context context, String chatId, String topicId) {
        SharedPreferences preferences = preferences(context);
        String key = scopeKey(chatId, topicId);
        Set<String> scopes = new HashSet<String>(
            preferences.getStringSet(TRACKED_SCOPES, Collections.<String>emptySet())
        );
        scopes.remove(key);
        Set<String> legacyChats = new HashSet<String>(
            preferences.getStringSet(LEGACY_TRACKED_CHATS, Collections.<String>emptySet())
        );
        if (value(topicId).isEmpty()) legacyChats.remove(chatId);
        SharedPreferences.Editor editor = preferences.edit()
            .putStringSet(TRACKED_SCOPES, scopes)
            .putStringSet(LEGACY_TRACKED_CHATS, legacyChats)
            .remove(notificationKey(key, "message_id"))
            .remove(notificationKey(key, "created_at"));
        if (value(topicId).isEmpty()) {
            editor.remove(notificationKey(chatId, "message_id"));
            editor.remove(notificationKey(chatId, "created_at"));
        }
        editor.apply();
    }

    /**
     * Collects the topic ids of scoped entries that start with this chat's prefix. The empty
     * string stands for the chat-wide scope, whether it comes from a "chat|" entry or from a
     * legacy entry.
     */
    static Set<String> topicsForChat(Context context, String chatId) {
        Set<String> topics = new HashSet<String>();
        String prefix = value(chatId) + "|";
        for (String scoped : preferences(context)
            .getStringSet(TRACKED_SCOPES, Collections.<String>emptySet())) {
            if (scoped.startsWith(prefix)) {
                topics.add(scoped.substring(prefix.length()));
            }
        }
        if (preferences(context).getStringSet(LEGACY_TRACKED_CHATS, Collections.<String>emptySet())
            .contains(chatId)) {
            topics.add("");
        }
        return topics;
    }

    /**
     * Negative counts are stored as 0.
     */
    static void setCanonicalUnreadCount(Context context, int count) {
        preferences(context).edit()
            .putInt("canonical_unread_count", Math.max(0, count))
            .apply();
    }

    /**
     * Masks off the sign bit so the id is never negative. String.valueOf turns a null tag into
     * "null" first.
     */
    static int notificationId(String tag) {
        return String.valueOf(tag).hashCode() & 0x7fffffff;
    }

    static String tagForChat(String chatId) {
        return tagForTopic(chatId, "");
    }

    /**
     * Example: chat "42" gives "chat-42", and with topic "7" it gives "chat-42-topic-7".
     */
    static String tagForTopic(String chatId, String topicId) {
        String normalizedChatId = value(chatId);
        String normalizedTopicId = value(topicId);
        return normalizedTopicId.isEmpty()
            ? "chat-" + normalizedChatId
            : "chat-" + normalizedChatId + "-topic-" + normalizedTopicId;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Example: scope "42|7" with suffix "message_id" gives "notification_42|7_message_id". Passing
     * a bare chat id gives the older key form.
     */
    private static String notificationKey(String scoped, String suffix) {
        return "notification_" + value(scoped) + "_" + suffix;
    }

    private static String scopeKey(String chatId, String topicId) {
        return value(chatId) + "|" + value(topicId);
    }

    /**
     * Splits on commas, trims each part and drops blanks, so null or empty input yields an empty
     * set. Example: " a, ,b " gives {a, b}.
     */
    private static Set<String> csvSet(String csv) {
        Set<String> values = new HashSet<String>();
        for (String part : value(csv).split(",")) {
            String normalized = value(part);
            if (!normalized.isEmpty()) values.add(normalized);
        }
        return values;
    }

    private static String value(String raw) {
        return raw == null ? "" : raw.trim();
    }
}
