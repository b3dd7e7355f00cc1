/*
 * Hosts the Capacitor WebView as an edge-to-edge screen, registers two local plugins and a call
 * lock screen, and passes native state into the page. Window insets flow from a WebView listener
 * through dispatchNativeInsets, which turns device pixels into CSS pixels and injects a script
 * that sets CSS variables and fires an 'mc:native-insets' event. Page requests for camera or
 * microphone go through handleWebRtcPermissionRequest; when Android permissions are missing, the
 * request waits in two fields until onRequestPermissionsResult grants or denies it. The
 * package-level methods forward lock-screen updates to the lock screen and call events to the
 * notifications plugin.
 */
package com.zalvoto.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.PluginHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
  /**
   * Request code that tells this activity's WebRTC permission result apart from other results
   * delivered to onRequestPermissionsResult.
   */
  private static final int WEBRTC_PERMISSION_REQUEST = 6401;
  /**
   * The single page permission request waiting on an Android dialog; null when none is waiting.
   */
  private PermissionRequest pendingWebRtcRequest;
  /**
   * Resources to grant to the waiting request, kept in step with pendingWebRtcRequest and cleared
   * with it.
   */
  private String[] pendingWebRtcResources;
  private McCallLockScreen lockScreen;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before super.onCreate installs the content view, so this
    // and the edge-to-edge setup run first.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    configureEdgeToEdge();
    // Capacitor takes local plugins before super.onCreate builds the bridge.
    registerPlugin(McNotificationsPlugin.class);
    registerPlugin(McGroupCallsPlugin.class);
    // Builds the bridge and its WebView; every later read of bridge depends on this having run.
    super.onCreate(savedInstanceState);
    hideNativeTitleBar();

    if (bridge != null && bridge.getWebView() != null) {
      // Subclassing BridgeWebChromeClient keeps the bridge's other WebView handling and reroutes
      // only permission requests.
      bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
          handleWebRtcPermissionRequest(request);
        }
      });
      bindNativeInsets(bridge.getWebView());
    }
    lockScreen = new McCallLockScreen(this);
    lockScreen.attach();
  }

  /**
   * The intent reaches the bridge only when lockScreen is null or acceptIntent returns true;
   * otherwise the lock screen keeps it.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    // BridgeActivity hands the launch intent over before the lock screen exists.
    if (lockScreen == null || lockScreen.acceptIntent(intent)) super.onNewIntent(intent);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Records in McNotificationStore that the app left the foreground; McFirebaseMessagingService
    // reads that store before deciding whether to show a message.
    McNotificationStore.markBackground(this);
  }

  @Override
  public void onDestroy() {
    // Torn down before super.onDestroy, while the activity and its views are still intact.
    if (lockScreen != null) lockScreen.destroy();
    super.onDestroy();
  }

  boolean callSurfaceLocked() {
    return lockScreen != null && lockScreen.shielded();
  }

  void updateLockedCall(String callId, String phase) {
    // Plugin calls arrive on Capacitor's plugin thread; the panel's views belong to the main one.
    if (lockScreen != null) runOnUiThread(() -> lockScreen.update(callId, phase));
  }

  WebView callWebView() {
    return bridge == null ? null : bridge.getWebView();
  }

  void emitCallPrivacy(boolean locked) {
    McNotificationsPlugin plugin = notificationsPlugin();
    if (plugin != null) plugin.emitCallPrivacy(locked);
  }

  void emitLockedCallEnd(String callId) {
    McNotificationsPlugin plugin = notificationsPlugin();
    if (plugin != null) plugin.emitCallEnd(callId);
  }

  /**
   * Looks the plugin up by its registered name and yields null when the bridge or the plugin is
   * absent, which turns both emit methods into no-ops.
   */
  private McNotificationsPlugin notificationsPlugin() {
    PluginHandle handle = bridge == null ? null : bridge.getPlugin("McNotifications");
    return handle == null ? null : (McNotificationsPlugin) handle.getInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Asks for a fresh insets pass on each return to the foreground, so the page receives current
    // values again.
    requestNativeInsets();
  }

  private void configureEdgeToEdge() {
    // Lets content draw under the status and navigation bars; the bars are transparent and the
    // page pads itself with the CSS variables set in dispatchNativeInsets.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);

    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    );
  }

  private void hideNativeTitleBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
  }

  private void bindNativeInsets(WebView webView) {
    // Runs on every insets change, including the keyboard opening or closing.
    ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
      Insets bars = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
      );
      // With the keyboard open, ime 900 and bars.bottom 63 give a keyboard inset of 837; when it
      // is closed, ime 0 gives max(0, -63) = 0.
      int ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
      // Keyboard height above the system bars
      int keyboardInset = Math.max(0, ime - bars.bottom);
      dispatchNativeInsets(webView, bars, keyboardInset);
      // Returned unchanged; the listener only reports insets to the page.
      return windowInsets;
    });

    // Triggers a first pass right away instead of waiting for the next layout change.
    ViewCompat.requestApplyInsets(webView);
  }

  private void requestNativeInsets() {
    if (bridge == null || bridge.getWebView() == null) return;
    ViewCompat.requestApplyInsets(bridge.getWebView());
  }

  private void dispatchNativeInsets(WebView webView, Insets insets, int keyboardInset) {
    // Density is floored at 1, so on screens below 1 raw pixels pass through unchanged. Example:
    // top 72 px at density 2.75 becomes 26.182 CSS px.
    float density = Math.max(1f, getResources().getDisplayMetrics().density);
    float top = toCssPx(insets.top, density);
    float right = toCssPx(insets.right, density);
    float bottom = toCssPx(insets.bottom, density);
    float left = toCssPx(insets.left, density);
    float keyboard = toCssPx(keyboardInset, density);
    // The debuggable flag controls both the log line and the page-side debug helpers built into
    // the script.
    boolean debug = isDebugBuild();

    if (debug) {
      Log.d("ZalvoTo", "Insets rawPx top=" + insets.top + " bottom=" + insets.bottom + " density=" + formatNumber(density) + " cssPx top=" + formatNumber(top) + " bottom=" + formatNumber(bottom));
    }

    // Publishes the insets as CSS variables and an 'mc:native-insets' event
    String js =
      "(function(){" +
      "var root=document.documentElement;if(!root){return;}" +
      "var vv=window.visualViewport||null;" +
      "var detail={top:" + formatNumber(top) + ",right:" + formatNumber(right) + ",bottom:" + formatNumber(bottom) + ",left:" + formatNumber(left) + ",keyboard:" + formatNumber(keyboard) + ",rawTop:" + Math.max(0, insets.top) + ",rawRight:" + Math.max(0, insets.right) + ",rawBottom:" + Math.max(0, insets.bottom) + ",rawLeft:" + Math.max(0, insets.left) + ",rawKeyboard:" + Math.max(0, keyboardInset) + ",density:" + formatNumber(density) + ",devicePixelRatio:window.devicePixelRatio||1,innerWidth:window.innerWidth||0,innerHeight:window.innerHeight||0,visualViewportHeight:vv?vv.height:null,debug:" + String.valueOf(debug) + "};" +
      "root.style.setProperty('--native-safe-top',detail.top+'px');" +
      "root.style.setProperty('--native-safe-right',detail.right+'px');" +
      "root.style.setProperty('--native-safe-bottom',detail.bottom+'px');" +
      "root.style.setProperty('--native-safe-left',detail.left+'px');" +
      "root.style.setProperty('--native-keyboard-inset',detail.keyboard+'px');" +
      "root.classList.add('native-insets-ready');" +
      "if(detail.debug){window.MC_NATIVE_INSETS_DEBUG=detail;" +
      "window.MC_NATIVE_LAYOUT_DEBUG=function(){var shell=document.querySelector('.app-shell');var header=document.querySelector('.sidebar-header,.chat-header,.profile-modal-header');var content=document.querySelector('.chat-list,.messages,.profile-scroll,.auth-wrap');var nav=document.querySelector('.bottom-nav');function rect(node){if(!node){return null;}var r=node.getBoundingClientRect();return {top:r.top,bottom:r.bottom,left:r.left,right:r.right,width:r.width,height:r.height};}return {insets:window.MC_NATIVE_INSETS_DEBUG,devicePixelRatio:window.devicePixelRatio||1,innerWidth:window.innerWidth||0,innerHeight:window.innerHeight||0,visualViewportHeight:window.visualViewport?window.visualViewport.height:null,appShell:rect(shell),header:rect(header),content:rect(content),bottomNav:rect(nav)};};" +
      "console.info('[Молвь Слово] Native layout debug',window.MC_NATIVE_LAYOUT_DEBUG());}" +
      "window.dispatchEvent(new CustomEvent('mc:native-insets',{detail:detail}));" +
      "})();";

    // Posted to the view's queue, so the script runs after the current insets callback returns
    // rather than inside it.
    webView.post(() -> webView.evaluateJavascript(js, null));
  }

  private float toCssPx(int value, float density) {
    // Negative inputs clamp to 0.
    return Math.max(0f, value / density);
  }

  private String formatNumber(float value) {
    // Locale.US forces a dot as the decimal separator; a comma from another locale would break the
    // script's object literal.
    return String.format(Locale.US, "%.3f", value);
  }

  private boolean isDebugBuild() {
    // Reads FLAG_DEBUGGABLE from the installed app's info, so the result follows how the build was
    // packaged.
    return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  private void handleWebRtcPermissionRequest(PermissionRequest request) {
    // Only origins whose host is localhost, under https, http or capacitor, get past here. A null
    // origin becomes "" and is denied.
    if (!isTrustedWebRtcOrigin(request.getOrigin())) {
      request.deny();
      return;
    }

    List<String> requestedResources = Arrays.asList(request.getResources());
    List<String> webResources = new ArrayList<>();
    List<String> androidPermissions = new ArrayList<>();

    // Each supported web resource is paired with the Android permission it needs.
    if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
      webResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
      androidPermissions.add(Manifest.permission.RECORD_AUDIO);
    }
    if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
      webResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
      androidPermissions.add(Manifest.permission.CAMERA);
    }

    // Only audio/video capture requests are supported
    if (webResources.size() != requestedResources.size() || webResources.isEmpty()) {
      // Example: audio plus video passes with both permissions; audio plus any other resource, or
      // a repeated audio entry, leaves the list sizes unequal and the whole request is denied.
      request.deny();
      return;
    }

    List<String> missingPermissions = new ArrayList<>();
    for (String permission : androidPermissions) {
      // Only permissions not yet held are collected, so the dialog asks for nothing already
      // granted.
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(permission);
      }
    }

    // Set before the branch; the immediate-grant path clears it again, and the dialog path keeps
    // it for onRequestPermissionsResult.
    pendingWebRtcResources = webResources.toArray(new String[0]);
    if (missingPermissions.isEmpty()) {
      request.grant(pendingWebRtcResources);
      pendingWebRtcResources = null;
      return;
    }

    pendingWebRtcRequest = request;
    // The answer arrives later in onRequestPermissionsResult under WEBRTC_PERMISSION_REQUEST.
    requestPermissions(missingPermissions.toArray(new String[0]), WEBRTC_PERMISSION_REQUEST);
  }

  private boolean isTrustedWebRtcOrigin(Uri origin) {
    String value = origin == null ? "" : origin.toString();
    return origin != null && "localhost".equals(origin.getHost()) && (
           value.startsWith("https://localhost") ||
           value.startsWith("http://localhost") ||
           value.startsWith("capacitor://localhost"));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Called first so permission results meant for Capacitor and its plugins still reach the base
    // class.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Results for other codes, or with no waiting request, are left alone.
    if (requestCode != WEBRTC_PERMISSION_REQUEST || pendingWebRtcRequest == null) return;

    // An empty result means the request was cancelled
    boolean granted = grantResults.length > 0;
    // One refused permission denies the whole page request; there is no partial grant.
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }

    if (granted && pendingWebRtcResources != null) {
      pendingWebRtcRequest.grant(pendingWebRtcResources);
    } else {
      pendingWebRtcRequest.deny();
    }

    // Cleared in every outcome so a later result with the same code finds nothing waiting.
    pendingWebRtcRequest = null;
    pendingWebRtcResources = null;
  }
}
