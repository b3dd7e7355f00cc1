/*
 * Builds a broadcast PendingIntent that carries a notification's tag and id, and when it fires,
 * onReceive reads those same two extras back to cancel that notification.
 */
package com.zalvoto.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class McNotificationActionReceiver extends BroadcastReceiver {
    static final String ACTION_DECLINE_CALL = "com.zalvoto.app.DECLINE_CALL";

    private static final String EXTRA_NOTIFICATION_ID = "notificationId";
    private static final String EXTRA_TAG = "tag";

    static PendingIntent pendingDecline(Context context, int notificationId, String tag) {
        Intent intent = new Intent(context, McNotificationActionReceiver.class)
            .setAction(ACTION_DECLINE_CALL)
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            .putExtra(EXTRA_TAG, tag);
        // The request code is offset from the id, so id 5 uses 7; different ids give distinct
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes extras when one matches.
        return PendingIntent.getBroadcast(
            context,
            notificationId + 2,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast with another action is ignored.
        if (!ACTION_DECLINE_CALL.equals(intent.getAction())) {
            return;
        }

        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing id extra falls back to 0, and a null tag cancels the untagged notification
        // with that id.
        manager.cancel(
            intent.getStringExtra(EXTRA_TAG),
            intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        );
    }
}
