/*
 * Runs a foreground service with an ongoing notification so a group call's media keeps going.
 * start stores a per-session callback in a static map and starts the service. onStartCommand
 * enters the foreground and reports readiness through that callback. stop removes the callback and
 * sends a stop command, which is obeyed only for the owning session or when nothing owns it.
 * onDestroy runs the owner's stopped callback if it is still registered.
 */
package com.zalvoto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ConcurrentHashMap;

public final class McGroupMediaService extends Service {
    private static final String CHANNEL = "group_call_media";
    private static final int NOTIFICATION = 0x1903;
    /**
     * Static so start and stop, which have no service instance, share the map with the running
     * service. An entry means the session is still wanted.
     */
    private static final ConcurrentHashMap<String, Callback> callbacks = new ConcurrentHashMap<>();
    /**
     * Session this instance runs for; empty until the first start command.
     */
    private String owner = "";

    interface Ready { void complete(boolean ready); }

    private static final class Callback {
        final Ready ready;
        final Runnable stopped;

        Callback(Ready ready, Runnable stopped) {
            this.ready = ready;
            this.stopped = stopped;
        }
    }

    /**
     * The callback is registered before the intent is sent so onStartCommand can find it. If
     * starting throws, the entry is removed and ready(false) is reported synchronously.
     */
    static void start(Context context, String sessionId, boolean microphone, Ready ready, Runnable stopped) {
        callbacks.put(sessionId, new Callback(ready, stopped));
        try {
            ContextCompat.startForegroundService(context, new Intent(context, McGroupMediaService.class)
                    .putExtra("sessionId", sessionId)
                    .putExtra("microphone", microphone));
        } catch (RuntimeException e) {
            callbacks.remove(sessionId);
            ready.complete(false);
        }
    }

    /**
     * No-op for an unknown session, so a second stop sends nothing. Removing first also keeps
     * onDestroy from running stopped after an explicit stop. IllegalStateException from
     * startService is ignored.
     */
    static void stop(Context context, String sessionId) {
        if (callbacks.remove(sessionId) == null) return;
        try { context.startService(new Intent(context, McGroupMediaService.class).setAction("stop").putExtra("sessionId", sessionId)); }
        catch (IllegalStateException ignored) { }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an empty session id.
        String sessionId = intent == null ? "" : intent.getStringExtra("sessionId");
        if (sessionId == null) sessionId = "";
        if ("stop".equals(intent == null ? null : intent.getAction())) {
            // A stop for another session is ignored: with owner B, a late stop for A leaves B
            // running.
            if (owner.isEmpty() || owner.equals(sessionId)) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        Callback callback = callbacks.get(sessionId);
        // No callback means the session was already stopped or never started. The service shuts
        // down only if nobody owns it, and only after entering the foreground that its foreground
        // start asked for.
        if (callback == null) {
            if (!owner.isEmpty()) return START_NOT_STICKY;
            // The fallback's ready only stops this start, after startForeground below has been
            // called.
            callback = new Callback(ready -> stopSelf(startId), () -> { });
        }
        owner = sessionId;
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL,
                    "Групповой звонок",
                    NotificationManager.IMPORTANCE_LOW
                ));
            }
            // Reuses the notification id as request code. The flags bring an existing MainActivity
            // to the top.
            PendingIntent open = PendingIntent.getActivity(
                this,
                NOTIFICATION,
                new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_mc)
                    .setContentTitle("Молвь Слово")
                    .setContentText("Идёт групповой звонок")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setSilent(true)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Playback type is always set; microphone is added only on API 30+ and only when
                // requested.
                boolean capture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && intent.getBooleanExtra("microphone", false);
                int mode = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    | (capture ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                startForeground(NOTIFICATION, notification, mode);
            } else startForeground(NOTIFICATION, notification);
            callback.ready.complete(true);
        } catch (RuntimeException invalidState) {
            callback.ready.complete(false);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); }

    @Override public void onDestroy() {
        // The map still holds the owner's callback only if stop was never called for it. In that
        // case stopped reports an end from elsewhere, such as task removal.
        Callback callback = callbacks.remove(owner);
        if (callback != null) callback.stopped.run();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
