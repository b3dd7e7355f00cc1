/*
 * Turns incoming Firebase data messages into system notifications. A payload whose type is "call"
 * gets an incoming-call notification with open, accept and decline targets. Any other payload is
 * checked by McNotificationDecision against the state stored in McNotificationStore and, if shown,
 * is recorded back in that store. Each notification is keyed by a tag and an id derived from it,
 * and each tap target is a deep link opened in MainActivity.
 */
package com.zalvoto.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class McFirebaseMessagingService extends FirebaseMessagingService {
  private static final String CHANNEL_MESSAGES = "messages";
  private static final String CHANNEL_CALLS = "calls";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // A missing or empty type defaults to "message", so only an exact "call" takes the call path.
    String type = value(data, "type", "message");
    if ("call".equals(type)) {
      showCallNotification(data);
      return;
    }
    showMessageNotification(data);
  }

  private void showMessageNotification(Map<String, String> data) {
    String chatId = value(data, "chatId", "");
    String topicId = value(data, "topicId", "");
    String messageId = value(data, "messageId", "");
    String createdAt = value(data, "createdAt", "");
    // The store snapshot is read once, and every state field of the decision input comes from it.
    McNotificationStore.Snapshot state = McNotificationStore.read(this);
    // The session counts as matching only when the stored fingerprint is non-empty and equal to
    // this one.
    String fingerprint = value(data, "sessionFingerprint", "");
    // Nothing is posted for a message of the chat that the app shows.
    if (!McNotificationDecision.shouldDisplay(new McNotificationDecision.Input(
      chatId, topicId, messageId, createdAt,
      state.visibility, state.focused, state.activeChatId, state.activeScopeKind, state.activeTopicId,
      state.knowsMessage(messageId),
      !state.sessionFingerprint.isEmpty() && state.sessionFingerprint.equals(fingerprint),
      state.lastReadMessageId, state.lastReadCreatedAt, state.updatedAt,
      McNotificationDecision.DEFAULT_STATE_TTL_MS, System.currentTimeMillis()
    )).display) return;
    ensureChannels();
    String title = value(data, "title", "Новое сообщение");
    String body = value(data, "body", "");
    // The tag decides which notification is replaced. Repeats of a chat scope, of a messageId, or
    // of an explicit tag, update one entry instead of stacking.
    String tag = value(data, "tag", chatId.isEmpty()
      ? "message-" + value(data, "messageId", "new")
      : McNotificationStore.tagForTopic(chatId, topicId));
    // Example: no chatId and messageId "m7" give tag "message-m7"; its id is reused as the
    // PendingIntent request code below.
    int id = notificationId(tag);

    // Action 0 is the plain open link; call notifications use 1 and 2 for accept and decline.
    PendingIntent open = pendingActivity(buildDeepLink(data, false, false), id, 0);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
      .setSmallIcon(R.drawable.ic_stat_mc)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(open)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setColor(Color.rgb(214, 177, 95));

    notify(tag, builder);
    // Recorded only after posting, so a message the decision rejected leaves the store untouched.
    McNotificationStore.rememberNotification(this, chatId, topicId, messageId, createdAt);
  }

  private void showCallNotification(Map<String, String> data) {
    // Calls skip the display decision and the store, so they are posted whatever screen the app
    // shows.
    ensureChannels();
    String callId = value(data, "callId", "");
    String title = value(data, "title", "Входящий звонок");
    String body = value(data, "body", "Молвь Слово");
    // With no callId and no tag, every such call gets tag "call-" and replaces the previous one.
    String tag = value(data, "tag", "call-" + callId);
    int id = notificationId(tag);

    PendingIntent open = pendingActivity(buildDeepLink(data, false, false), id, 0);
    PendingIntent accept = pendingActivity(buildDeepLink(data, true, false), id, 1);
    PendingIntent decline = pendingActivity(buildDeepLink(data, false, true), id, 2);

    // value falls back to a non-empty default for body, so the caller always has a name, which
    // CallStyle requires.
    Person caller = new Person.Builder()
      .setName(body)
      .build();

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
      .setSmallIcon(R.drawable.ic_stat_mc)
      .setContentTitle(title)
      .setContentText(body)
      .setOngoing(false)
      .setAutoCancel(true)
      .setContentIntent(open)
      // Android 12 and later reject a CallStyle notification outside a foreground service unless it
      // asks for a full-screen intent.
      .setFullScreenIntent(open, true)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setColor(Color.rgb(214, 177, 95))
      .addAction(R.drawable.ic_stat_mc, "Отклонить", decline)
      .addAction(R.drawable.ic_stat_mc, "Принять", accept)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, accept));

    notify(tag, builder);
  }

  private PendingIntent pendingActivity(String url, int id, int action) {
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the link through its
    // onNewIntent instead of stacking a new instance.
    Intent intent = new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse(url))
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // id plus action gives the open, accept and decline intents of one notification their own
    // request codes; FLAG_IMMUTABLE is required on Android 12 and later.
    return PendingIntent.getActivity(
      this,
      id + action,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private String buildDeepLink(Map<String, String> data, boolean autoAccept, boolean decline) {
    String callId = value(data, "callId", "");
    String chatId = value(data, "chatId", "");
    String profile = value(data, "profile", "");

    if (!callId.isEmpty()) {
      String params = autoAccept ? "?autoAccept=1" : (decline ? "?decline=1" : "");
      return "zalvoto://call/" + Uri.encode(callId) + params;
    }
    if (!chatId.isEmpty()) return "zalvoto://chat/" + Uri.encode(chatId);
    if (!profile.isEmpty()) return "zalvoto://profile/" + Uri.encode(profile);
    return "zalvoto://chat/";
  }

  private void notify(String tag, NotificationCompat.Builder builder) {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    int id = notificationId(tag);
    // The tag and id pair identifies the notification, so a later post with the same tag replaces
    // it.
    manager.notify(tag, id, builder.build());
  }

  private int notificationId(String tag) {
    // The same tag always maps to the same id, which notify pairs with the tag, as everywhere else
    // in the app.
    return McNotificationStore.notificationId(tag);
  }

  private String value(Map<String, String> data, String key, String fallback) {
    String value = data == null ? null : data.get(key);
    // A null map, a missing key and an empty value all yield the fallback.
    return value == null || value.isEmpty() ? fallback : value;
  }

  private void ensureChannels() {
    // Channels exist only from Android 8.0; earlier versions post without them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationChannel messages = new NotificationChannel(
      CHANNEL_MESSAGES,
      "Сообщения",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    messages.enableVibration(true);

    NotificationChannel calls = new NotificationChannel(
      CHANNEL_CALLS,
      "Входящие звонки",
      NotificationManager.IMPORTANCE_HIGH
    );
    calls.enableVibration(true);

    // Creating a channel whose id already exists does not reset the user's settings, so calling
    // this before every post is harmless.
    manager.createNotificationChannel(messages);
    manager.createNotificationChannel(calls);
  }
}
