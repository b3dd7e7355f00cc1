/*
 * Decides whether an incoming chat message should raise a notification, using a snapshot of app
 * state packed into Input. shouldDisplay runs its checks in a fixed order and returns the first
 * match as a Result with a reason string and the state age. Any case where the app is not clearly
 * visible, focused and showing the same chat scope with fresh state leads to displaying. For the
 * active chat, the message is suppressed if the read boundary covers it, if the view reports
 * knowing it, or if recovery is available. isMessageCoveredByReadBoundary is public so stored
 * notifications can be compared with read markers.
 */
package com.zalvoto.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class McNotificationDecision {
    public static final long DEFAULT_STATE_TTL_MS = 15_000L;

    public static final class Input {
        public final String chatId;
        public final String topicId;
        public final String messageId;
        public final String messageCreatedAt;
        public final String appVisibility;
        public final boolean windowFocused;
        public final String activeChatId;
        public final String activeScopeKind;
        public final String activeTopicId;
        public final boolean activeMessageKnown;
        public final boolean recoveryAvailable;
        public final String lastReadMessageId;
        public final String lastReadCreatedAt;
        public final long stateUpdatedAt;
        public final long stateTtlMs;
        public final long now;

        public Input(
            String chatId,
            String topicId,
            String messageId,
            String messageCreatedAt,
            String appVisibility,
            boolean windowFocused,
            String activeChatId,
            String activeScopeKind,
            String activeTopicId,
            boolean activeMessageKnown,
            boolean recoveryAvailable,
            String lastReadMessageId,
            String lastReadCreatedAt,
            long stateUpdatedAt,
            long stateTtlMs,
            long now
        ) {
            this.chatId = value(chatId);
            this.topicId = value(topicId);
            this.messageId = value(messageId);
            this.messageCreatedAt = value(messageCreatedAt);
            this.appVisibility = value(appVisibility).toLowerCase(Locale.US);
            this.windowFocused = windowFocused;
            this.activeChatId = value(activeChatId);
            // Any scope other than exactly "topic" after trimming becomes "all", so the topic
            // check in shouldDisplay only ever applies to topic scope.
            this.activeScopeKind = "topic".equals(value(activeScopeKind)) ? "topic" : "all";
            this.activeTopicId = value(activeTopicId);
            this.activeMessageKnown = activeMessageKnown;
            this.recoveryAvailable = recoveryAvailable;
            this.lastReadMessageId = value(lastReadMessageId);
            this.lastReadCreatedAt = value(lastReadCreatedAt);
            this.stateUpdatedAt = stateUpdatedAt;
            // A TTL of zero or below becomes 1 ms, so state then counts as fresh only at an age of
            // 0 or 1 ms.
            this.stateTtlMs = Math.max(1L, stateTtlMs);
            this.now = now;
        }

        private static String value(String raw) {
            return raw == null ? "" : raw.trim();
        }
    }

    public static final class Result {
        public final boolean display;
        public final String reason;
        public final long stateAgeMs;

        Result(boolean display, String reason, long stateAgeMs) {
            this.display = display;
            this.reason = reason;
            this.stateAgeMs = stateAgeMs;
        }
    }

    private McNotificationDecision() {}

    public static Result shouldDisplay(Input input) {
        // A missing timestamp gives Long.MAX_VALUE, and a timestamp in the future clamps to 0.
        // Example: now 20000 and updated 8000 give age 12000, which is within the 15000 default
        // TTL.
        long stateAgeMs = input.stateUpdatedAt > 0L
            ? Math.max(0L, input.now - input.stateUpdatedAt)
            : Long.MAX_VALUE;
        if (empty(input.chatId)) return new Result(true, "missing-chat", stateAgeMs);
        if (!"visible".equals(input.appVisibility)) {
            return new Result(true, "app-not-visible", stateAgeMs);
        }
        if (!input.windowFocused) {
            return new Result(true, "window-not-focused", stateAgeMs);
        }
        // The explicit stateUpdatedAt check catches a missing timestamp even when stateTtlMs is
        // Long.MAX_VALUE, where the age comparison alone would not.
        if (input.stateUpdatedAt <= 0L || stateAgeMs > input.stateTtlMs) {
            return new Result(true, "active-state-stale", stateAgeMs);
        }
        if (!input.chatId.equals(input.activeChatId)) {
            return new Result(true, "different-active-chat", stateAgeMs);
        }
        // A message without a topic, or an active scope of "all", passes as the same chat. Only a
        // topic message that arrives while a different topic is open is shown.
        if (!empty(input.topicId)
            && "topic".equals(input.activeScopeKind)
            && !input.topicId.equals(input.activeTopicId)
        ) {
            return new Result(true, "different-active-topic", stateAgeMs);
        }
        // This check comes before activeMessageKnown and recoveryAvailable. All three suppress the
        // notification, so the order only changes which reason is reported.
        if (isMessageCoveredByReadBoundary(
            input.messageId,
            input.messageCreatedAt,
            input.lastReadMessageId,
            input.lastReadCreatedAt
        )) {
            return new Result(false, "active-chat-read", stateAgeMs);
        }
        if (input.activeMessageKnown) {
            return new Result(false, "active-chat-message-visible", stateAgeMs);
        }
        if (input.recoveryAvailable) {
            return new Result(false, "active-chat-recovery", stateAgeMs);
        }
        // The chat is active and the state is fresh, but nothing confirms the user can see this
        // message, so it is shown.
        return new Result(true, "active-message-unconfirmed", stateAgeMs);
    }

    public static boolean isMessageCoveredByReadBoundary(
        String messageId,
        String messageCreatedAt,
        String lastReadMessageId,
        String lastReadCreatedAt
    ) {
        // The same id as the read marker counts as read, whatever the timestamps say.
        if (!empty(messageId) && messageId.equals(lastReadMessageId)) return true;
        long messageTime = timestampMillis(messageCreatedAt);
        long readTime = timestampMillis(lastReadCreatedAt);
        // Zero from timestampMillis means unknown, so a missing or unparseable time never counts
        // as covered.
        if (messageTime <= 0L || readTime <= 0L) return false;
        if (messageTime < readTime) return true;
        // On equal timestamps, ids are compared lexicographically as a tie-break. Example: "m-041"
        // against read "m-042" is covered, but "m-043" is not.
        return messageTime == readTime
            && !empty(messageId)
            && !empty(lastReadMessageId)
            && messageId.compareTo(lastReadMessageId) <= 0;
    }

    /**
     * Returns 0 for empty or unparseable input, and callers treat 0 as unknown. Example:
     * "...T12:00:00.123456Z" is cut to ".123Z", and ".1Z" padded to ".100Z", before parsing.
     */
    private static long timestampMillis(String raw) {
        if (empty(raw)) return 0L;
        // Pad one or two fractional digits with zeros, then cut any beyond three, so
        // SimpleDateFormat reads them as milliseconds.
        String normalized = raw.trim()
            .replaceFirst("(\\.\\d{1,2})(?=(?:Z|[+-]\\d{2}:?\\d{2})$)", "$100")
            .replaceFirst("(\\.\\d{3})\\d+(?=(?:Z|[+-]\\d{2}:?\\d{2})$)", "$1");
        // Patterns with and without milliseconds are tried in turn, and the first one that
        // consumes the whole string wins.
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String pattern : patterns) {
            // A new non-lenient formatter in UTC is made for each attempt, so out-of-range fields
            // are rejected and a literal Z is read as UTC.
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setLenient(false);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = formatter.parse(normalized, position);
            // Requiring the parse position to reach the end rejects trailing text, which parse
            // with a ParsePosition would otherwise leave unread.
            if (parsed != null && position.getIndex() == normalized.length()) {
                return parsed.getTime();
            }
        }
        return 0L;
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
