/*
 * Keeps a native cover over the call web view while a call is known and the device is locked, so
 * only answer, decline or end controls show there. acceptIntent takes verified notification
 * intents, records the call id and nonce, and schedules the expire runnable at the stored ring
 * expiry. refreshPrivacy raises or lowers the shield from the keyguard state, and the unlock
 * broadcast calls it again. update follows call state, render redraws the cover from callId,
 * connected and pendingAction, and close either finishes the activity or releases the shield.
 * attach must run before use, and destroy once at the end.
 */
package com.zalvoto.app;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

final class McCallLockScreen {
    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expire;
    private LinearLayout cover;
    private TextView status;
    private Button answer;
    private Button decline;
    private String callId = "";
    private String nonce = "";
    private boolean connected;
    private boolean pendingAction;
    /**
     * Whether FLAG_SECURE was already set before the shield added it, so releaseShield clears only
     * a flag the shield set.
     */
    private boolean originalSecure;
    /**
     * Volatile, so reads through shielded() see the latest write from any thread.
     */
    private volatile boolean shielded;
    /**
     * Starts disabled; while shielded, Back finishes the activity instead of using the default
     * back handling.
     */
    private final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override public void handleOnBackPressed() { activity.finish(); }
    };

    /**
     * USER_PRESENT arrives after an unlock; refreshPrivacy then finds the keyguard unlocked and
     * releases the shield.
     */
    private final BroadcastReceiver unlocked = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refreshPrivacy(); }
    };

    McCallLockScreen(MainActivity activity) {
        this.activity = activity;
        // Runs at the ring expiry; an unanswered call is withdrawn, which marks it closed, and the
        // screen closes.
        this.expire = () -> {
            if (!connected && !callId.isEmpty()) {
                McIncomingCallNotifications.withdraw(activity, callId);
                close();
            }
        };
    }

    void attach() {
        activity.getOnBackPressedDispatcher().addCallback(activity, back);
        ContextCompat.registerReceiver(activity, unlocked, new IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_NOT_EXPORTED);
        acceptIntent(activity.getIntent());
    }

    /**
     * Untrusted intents are not taken as calls and return true only when no shield is up. A
     * trusted intent for another call is refused while the current call is shielded or connected:
     * with call A shielded, an intent for B returns false.
     */
    boolean acceptIntent(Intent intent) {
        if (!McIncomingCallNotifications.trusted(activity, intent)) return !shielded;
        String nextId = intent.getStringExtra(McIncomingCallNotifications.EXTRA_ID);
        if (!callId.isEmpty() && !callId.equals(nextId) && (shielded || connected)) return false;
        callId = nextId;
        nonce = intent.getStringExtra(McIncomingCallNotifications.EXTRA_NONCE);
        String action = intent.getStringExtra(McIncomingCallNotifications.EXTRA_ACTION);
        pendingAction = "accept".equals(action) || "decline".equals(action);
        // Once accept or decline is chosen, the ringing notification is cancelled right away.
        if (pendingAction) McIncomingCallNotifications.silence(activity, callId);
        handler.removeCallbacks(expire);
        // Delay is stored expiry minus now, at least 1 ms: an expiry 30 000 ms ahead waits 30 000
        // ms, while a missing expiry (0) gives 1 ms and expires at once.
        handler.postDelayed(expire, Math.max(1L, McIncomingCallNotifications.expiresAt(activity, callId) - System.currentTimeMillis()));
        refreshPrivacy();
        return true;
    }

    /**
     * States for other call ids are ignored. "accepted" cancels the expiry timer so an answered
     * call is never withdrawn by it, and "ended" closes without rendering.
     */
    void update(String id, String state) {
        if (!callId.equals(id)) return;
        if ("accepted".equals(state)) {
            connected = true;
            pendingAction = false;
            handler.removeCallbacks(expire);
        } else if ("ended".equals(state)) {
            close();
            return;
        }
        render();
    }

    void refreshPrivacy() {
        KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked.
        boolean locked = manager != null && manager.isKeyguardLocked();
        // Unlocked always releases the shield. Locked with no call changes nothing.
        if (callId.isEmpty() || !locked) {
            if (!locked) releaseShield();
            return;
        }
        ensureCover();
        View web = activity.callWebView();
        if (web != null) {
            web.setVisibility(View.INVISIBLE);
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        cover.setVisibility(View.VISIBLE);
        cover.bringToFront();
        // Recorded only on the first shielding; otherwise the flag added just below would be taken
        // as preset.
        if (!shielded) {
            originalSecure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        shielded = true;
        activity.emitCallPrivacy(true);
        back.setEnabled(true);
        setOverKeyguard(true);
        render();
    }

    boolean shielded() { return shielded; }

    /**
     * Built once, lazily, and laid over the whole content view. Being clickable and focusable, it
     * takes the touches meant for the hidden web view.
     */
    private void ensureCover() {
        if (cover != null) return;
        cover = new LinearLayout(activity);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(Color.rgb(5, 7, 11));
        // 32 dp converted to pixels: a density of 2.0 gives 64 px.
        int pad = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        cover.setPadding(pad, pad, pad, pad);
        cover.setClickable(true);
        cover.setFocusableInTouchMode(true);
        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setTextSize(24);
        status.setGravity(Gravity.CENTER);
        cover.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        answer = new Button(activity);
        answer.setText("Принять");
        answer.setOnClickListener(view -> route("accept"));
        cover.addView(answer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        decline = new Button(activity);
        // When connected, this ends the call through the activity and disables both buttons.
        // Before that, it declines like the notification button.
        decline.setOnClickListener(view -> {
            if (connected) {
                pendingAction = true;
                render();
                activity.emitLockedCallEnd(callId);
            } else {
                route("decline");
            }
        });
        cover.addView(decline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView hint = new TextView(activity);
        hint.setText("Разблокируйте телефон для видео и остальных функций звонка.");
        hint.setTextColor(Color.LTGRAY);
        hint.setGravity(Gravity.CENTER);
        cover.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Rebuilds the notification's action intent with the stored nonce and checks it again before
     * passing it to onNewIntent. An expired or closed call closes the screen instead. Calls are
     * ignored while an action is pending or the call is connected, which blocks double submits.
     */
    private void route(String action) {
        if (pendingAction || connected) return;
        Intent intent = McIncomingCallNotifications.actionIntent(activity, callId, nonce, action);
        if (!McIncomingCallNotifications.trusted(activity, intent)) {
            close();
            return;
        }
        activity.onNewIntent(intent);
    }

    /**
     * Does nothing until the cover exists. Status priority runs pending, then connected, then the
     * stored video flag.
     */
    private void render() {
        if (cover == null) return;
        status.setText(pendingAction ? "Обрабатываю действие…"
            : connected ? "Звонок" : McIncomingCallNotifications.video(activity, callId) ? "Входящий видеозвонок" : "Входящий аудиозвонок");
        answer.setVisibility(connected ? View.GONE : View.VISIBLE);
        answer.setEnabled(!pendingAction);
        decline.setText(connected ? "Завершить" : "Отклонить");
        decline.setEnabled(!pendingAction);
    }

    /**
     * API 27+ uses the activity setters, and older versions use window flags.
     */
    private void setOverKeyguard(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(enabled);
            activity.setTurnScreenOn(enabled);
        } else if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Show-when-locked is always dropped; the rest runs only while shielded. FLAG_SECURE is
     * cleared only if it was not preset.
     */
    private void releaseShield() {
        setOverKeyguard(false);
        if (!shielded) return;
        if (!originalSecure) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        View web = activity.callWebView();
        if (web != null) {
            web.setVisibility(View.VISIBLE);
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        if (cover != null) cover.setVisibility(View.GONE);
        shielded = false;
        activity.emitCallPrivacy(false);
        back.setEnabled(false);
    }

    /**
     * While shielded, the activity is finished rather than showing the web view over the lock
     * screen.
     */
    void close() {
        handler.removeCallbacks(expire);
        callId = "";
        connected = false;
        if (shielded) {
            setOverKeyguard(false);
            activity.finish();
        } else {
            releaseShield();
        }
    }

    /**
     * Must pair with one attach: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    void destroy() {
        handler.removeCallbacksAndMessages(null);
        activity.unregisterReceiver(unlocked);
    }
}
