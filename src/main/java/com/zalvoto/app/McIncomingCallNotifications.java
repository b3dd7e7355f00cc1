/*
 * Posts incoming call notifications and checks the intents they send back. Per-call state sits in
 * private SharedPreferences under id-prefixed keys for nonce, expiry, video and closed time. show
 * writes that state and posts a call-style notification whose open, accept and decline
 * PendingIntents carry a fresh random nonce. trusted compares an incoming intent's action, data
 * URI and nonce with the store. withdraw marks a call closed so show refuses it and trusted passes
 * a closed flag to the policy. prune runs in show and withdraw, and store-changing methods are
 * synchronized on the class.
 */
package com.zalvoto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class McIncomingCallNotifications {
    static final String CHANNEL = "incoming_calls_v1";
    static final String ACTION = "com.zalvoto.app.INCOMING_CALL";
    static final String EXTRA_ID = "mc_call_id";
    static final String EXTRA_ACTION = "mc_call_action";
    static final String EXTRA_NONCE = "mc_call_nonce";
    private static final String STORE = "mc_incoming_calls_v1";

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Returns false for a stale call or one closed within its window. Returns true without
     * reposting when an unexpired entry exists, so duplicate deliveries ring once. Expiry is
     * issuedAt plus RING_TTL_MS, and the notification times out after the remaining part of it, at
     * least 1 ms.
     */
    static synchronized boolean show(Context c, String id, long issuedAt, String name, boolean video) {
        long current = System.currentTimeMillis();
        if (!McIncomingCallPolicy.fresh(id, issuedAt, current)) return false;
        SharedPreferences storage = store(c);
        prune(storage, current);
        if (storage.getLong(id + ":closed", 0) > current) return false;
        if (storage.getLong(id + ":expires", 0) > current) return true;
        long exp = issuedAt + McIncomingCallPolicy.RING_TTL_MS;
        String nonce = UUID.randomUUID().toString();
        // Stored before posting so trusted can find the nonce as soon as an action is tapped.
        storage.edit()
            .putString(id + ":nonce", nonce)
            .putLong(id + ":expires", exp)
            .putBoolean(id + ":video", video)
            .apply();
        ensureChannel(c);
        PendingIntent open = pending(c, id, nonce, "open");
        PendingIntent accept = pending(c, id, nonce, "accept");
        PendingIntent decline = pending(c, id, nonce, "decline");
        String title = video ? "Входящий видеозвонок" : "Входящий аудиозвонок";
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mc)
            .setContentTitle(title)
            .setContentText(name != null && !name.isEmpty() ? name : "Молвь Слово")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mc)
                .setContentTitle(title)
                .build())
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(Math.max(1, exp - current))
            .setContentIntent(open)
            .setColor(0xffd6b15f)
            .setColorized(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioManager.STREAM_RING)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                new androidx.core.app.Person.Builder().setName("Молвь Слово").build(),
                decline,
                accept
            ).setIsVideo(video));
        if (NotificationManagerCompat.from(c).canUseFullScreenIntent()) b.setFullScreenIntent(open, true);
        Notification n = b.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled.
        n.flags |= Notification.FLAG_INSISTENT;
        try { manager(c).notify(tag(id), McNotificationStore.notificationId(tag(id)), n); return true; }
        catch (SecurityException deniedByUser) { storage.edit().remove(id + ":expires").remove(id + ":nonce").apply(); return false; }
    }

    /**
     * A closed time in the future blocks show and is passed to the trust check.
     */
    static synchronized void withdraw(Context c, String id) {
        if (!McIncomingCallPolicy.validId(id)) return;
        long now = System.currentTimeMillis();
        SharedPreferences storage = store(c);
        prune(storage, now);
        // The call stays closed for five minutes.
        storage.edit().putLong(id + ":closed", now + 5 * 60_000).apply();
        silence(c, id);
    }

    /**
     * Cancels using the same tag and id that show used. The stored entry stays, so the call can
     * still be trusted.
     */
    static void silence(Context c, String id) {
        if (!McIncomingCallPolicy.validId(id)) return;
        manager(c).cancel(tag(id), McNotificationStore.notificationId(tag(id)));
    }

    static synchronized void clearAll(Context c) {
        // Only ids with a stored expiry are cancelled; the id is the key text before the first
        // colon.
        for (String key : store(c).getAll().keySet()) if (key.endsWith(":expires")) silence(c, key.substring(0, key.indexOf(':')));
        store(c).edit().clear().apply();
    }

    static synchronized boolean trusted(Context c, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return false;
        String id = intent.getStringExtra(EXTRA_ID);
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (!"open".equals(action) && !"accept".equals(action) && !"decline".equals(action)) return false;
        // The data URI must agree with the id and action extras.
        String expected = "zalvoto://call/" + id + ("accept".equals(action) ? "?autoAccept=1" : "decline".equals(action) ? "?decline=1" : "");
        if (!expected.equals(intent.getDataString())) return false;
        SharedPreferences storage = store(c);
        // The policy gets the supplied nonce, the stored nonce ("" if none), the stored expiry (0
        // if none), now, and whether the closed time is still ahead.
        return McIncomingCallPolicy.trusted(id, intent.getStringExtra(EXTRA_NONCE), storage.getString(id + ":nonce", ""),
            storage.getLong(id + ":expires", 0), System.currentTimeMillis(), storage.getLong(id + ":closed", 0) > System.currentTimeMillis());
    }

    /**
     * 0 for unknown ids, which callers see as already past.
     */
    static long expiresAt(Context c, String id) { return store(c).getLong(id + ":expires", 0); }

    static boolean video(Context c, String id) { return store(c).getBoolean(id + ":video", false); }

    static Intent actionIntent(Context c, String id, String nonce, String action) {
        String suffix = "accept".equals(action) ? "?autoAccept=1" : "decline".equals(action) ? "?decline=1" : "";
        return new Intent(c, MainActivity.class)
            .setAction(ACTION)
            .setData(Uri.parse("zalvoto://call/" + Uri.encode(id) + suffix))
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_NONCE, nonce)
            .putExtra(EXTRA_ACTION, action)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * A distinct request code per id and action keeps the three PendingIntents apart.
     */
    private static PendingIntent pending(Context c, String id, String nonce, String action) {
        return PendingIntent.getActivity(c, McNotificationStore.notificationId(id + ":" + action),
            actionIntent(c, id, nonce, action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Created only once, since a channel's sound and importance are fixed after creation. If a
     * "calls" channel exists, its importance, vibration and changed sound carry over.
     */
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager(c).getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel previous = manager(c).getNotificationChannel("calls");
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Личные входящие звонки",
            previous == null ? NotificationManager.IMPORTANCE_HIGH : previous.getImportance());
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Keeps the old channel's sound unless it was the untouched default notification sound.
        boolean customSound = previous != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            || previous.hasUserSetSound() || !Settings.System.DEFAULT_NOTIFICATION_URI.equals(previous.getSound()));
        ch.setSound(
            customSound ? previous.getSound() : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            customSound ? previous.getAudioAttributes() : attrs
        );
        ch.enableVibration(previous == null || previous.shouldVibrate());
        if (previous != null && previous.getVibrationPattern() != null) ch.setVibrationPattern(previous.getVibrationPattern());
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager(c).createNotificationChannel(ch);
    }

    /**
     * Gathers ids from key prefixes and sorts them by their later of expiry and closed time,
     * oldest first. An id is removed unless it is among the last 31 and that time is still ahead.
     * With 40 live ids, the first 9 go; an id with neither time (0) always goes.
     */
    private static void prune(SharedPreferences storage, long now) {
        Map<String, ?> all = storage.getAll();
        List<String> ids = new ArrayList<>();
        for (String key : all.keySet()) {
            int colon = key.indexOf(':');
            if (colon > 0 && !ids.contains(key.substring(0, colon))) ids.add(key.substring(0, colon));
        }
        ids.sort(java.util.Comparator.comparingLong(id -> Math.max(
            storage.getLong(id + ":expires", 0),
            storage.getLong(id + ":closed", 0))));
        // Drops expired calls and all but the 31 latest.
        SharedPreferences.Editor edit = storage.edit();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (i >= ids.size() - 31
                && Math.max(storage.getLong(id + ":expires", 0), storage.getLong(id + ":closed", 0)) > now) continue;
            edit.remove(id + ":expires").remove(id + ":nonce").remove(id + ":closed").remove(id + ":video");
        }
        // apply updates the in-memory values at once, so the checks in show that follow see the
        // pruned state.
        edit.apply();
    }

    private static String tag(String id) { return "call-" + id; }

    private static NotificationManager manager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
