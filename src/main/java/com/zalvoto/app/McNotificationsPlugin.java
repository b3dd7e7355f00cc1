/*
 * Capacitor plugin "McNotifications" that connects JavaScript calls to native notification and
 * call handling. Call methods forward to McIncomingCallNotifications and, when the host activity
 * is MainActivity, to its locked-call surface. State updates and chat clearing go through
 * McNotificationStore. While the call surface is locked, reported state is forced to hidden and
 * unfocused. emitCallEnd and emitCallPrivacy push events back to JavaScript listeners.
 */
package com.zalvoto.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "McNotifications")
public class McNotificationsPlugin extends Plugin {
    @PluginMethod
    public void clearIncomingCalls(PluginCall call) {
        McIncomingCallNotifications.clearAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void openCallNotificationSettings(PluginCall call) {
        McIncomingCallNotifications.ensureChannel(getContext());
        Intent intent;
        // From API 26 the settings screen for the call channel opens; earlier versions have no
        // channels, so the app details screen opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, McIncomingCallNotifications.CHANNEL);
        } else {
            intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
        }
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void getCallCapabilities(PluginCall call) {
        JSObject result = new JSObject();
        result.put("version", 1);
        // locked is false whenever the host activity is not a MainActivity.
        result.put(
            "locked",
            getActivity() instanceof MainActivity
                && ((MainActivity) getActivity()).callSurfaceLocked()
        );
        result.put(
            "fullScreenAllowed",
            NotificationManagerCompat.from(getContext()).canUseFullScreenIntent()
        );
        call.resolve(result);
    }

    @PluginMethod
    public void presentIncomingCall(PluginCall call) {
        boolean shown = McIncomingCallNotifications.show(
            getContext(),
            call.getString("callId", ""),
            longValue(call.getDouble("createdAt", 0D)),
            call.getString("title", "Молвь Слово"),
            Boolean.TRUE.equals(call.getBoolean("video", false))
        );
        JSObject result = new JSObject();
        result.put("shown", shown);
        call.resolve(result);
    }

    @PluginMethod
    public void updateCallPresentation(PluginCall call) {
        String callId = call.getString("callId", "");
        String phase = call.getString("phase", "");
        // Only the "accepted" and "ended" phases with a UUID-shaped call id get through. Anything
        // else is rejected before any notification or activity state is touched.
        if (!McIncomingCallPolicy.validId(callId)
            || (!"accepted".equals(phase) && !"ended".equals(phase))
        ) {
            call.reject("Invalid call presentation.");
            return;
        }
        McIncomingCallNotifications.withdraw(getContext(), callId);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateLockedCall(callId, phase);
        }
        call.resolve();
    }

    void emitCallEnd(String callId) {
        JSObject event = new JSObject();
        event.put("callId", callId);
        // The final true asks Capacitor to retain the event when no listener is registered yet and
        // deliver it once one attaches.
        notifyListeners("lockedCallEnd", event, true);
    }

    void emitCallPrivacy(boolean locked) {
        JSObject event = new JSObject();
        event.put("locked", locked);
        notifyListeners("callPrivacyChanged", event, true);
    }

    @PluginMethod
    public void updateState(PluginCall call) {
        // While locked, visibility is stored as hidden and focus as false, whatever the caller
        // sent.
        boolean locked = getActivity() instanceof MainActivity
            && ((MainActivity) getActivity()).callSurfaceLocked();
        McNotificationStore.updateState(
            getContext(),
            call.getString("activeChatId", ""),
            call.getString("activeScopeKind", "all"),
            call.getString("activeTopicId", ""),
            locked ? "hidden" : call.getString("visibility", "unknown"),
            !locked && Boolean.TRUE.equals(call.getBoolean("focus", false)),
            call.getString("activeMessageIdsCsv", ""),
            call.getString("lastReadMessageId", ""),
            call.getString("lastReadCreatedAt", ""),
            longValue(call.getDouble("updatedAt", 0D)),
            call.getString("sessionFingerprint", "")
        );
        call.resolve();
    }

    @PluginMethod
    public void clearChatNotifications(PluginCall call) {
        String chatId = call.getString("chatId", "");
        String topicId = call.getString("topicId", "");
        // A negative unread count is treated as 0.
        int unreadCount = Math.max(0, call.getInt("unreadCount", 0));
        int cleared = 0;
        NotificationManager manager = (NotificationManager)
            getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // With no topic and no unread messages, every tracked scope of the chat is cancelled and
        // forgotten, and each one is counted. Otherwise a single scope is cleared only when
        // isNotificationCovered reports it covered. Example: chat "42" tracked under "" and "7"
        // with unreadCount 0 clears both and returns 2.
        if (!chatId.isEmpty() && topicId.isEmpty() && unreadCount <= 0) {
            for (String trackedTopicId : McNotificationStore.topicsForChat(getContext(), chatId)) {
                String tag = McNotificationStore.tagForTopic(chatId, trackedTopicId);
                manager.cancel(tag, McNotificationStore.notificationId(tag));
                McNotificationStore.forgetNotification(getContext(), chatId, trackedTopicId);
                cleared += 1;
            }
        } else if (!chatId.isEmpty() && McNotificationStore.isNotificationCovered(
            getContext(),
            chatId,
            topicId,
            unreadCount,
            call.getString("lastReadMessageId", ""),
            call.getString("lastReadCreatedAt", "")
        )) {
            String tag = McNotificationStore.tagForTopic(chatId, topicId);
            manager.cancel(tag, McNotificationStore.notificationId(tag));
            McNotificationStore.forgetNotification(getContext(), chatId, topicId);
            cleared = 1;
        }
        JSObject result = new JSObject();
        result.put("cleared", cleared);
        call.resolve(result);
    }

    @PluginMethod
    public void setCanonicalUnreadCount(PluginCall call) {
        McNotificationStore.setCanonicalUnreadCount(
            getContext(),
            call.getInt("count", 0)
        );
        call.resolve();
    }

    private long longValue(Double value) {
        // Null, NaN and infinities become 0, negatives clamp to 0, and fractions are truncated.
        // Example: 1712.9 gives 1712.
        return value == null || !Double.isFinite(value) ? 0L : Math.max(0L, value.longValue());
    }
}
