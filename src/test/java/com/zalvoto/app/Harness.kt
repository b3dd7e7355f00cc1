/*
 * Builds and starts MainActivity under Robolectric, then drives its bridge as the page would.
 * Plugin calls go through bridge.callPluginMethod with the Recorder as message handler, so every
 * answer and every listener event lands in one list, told apart by callback id or event name.
 * Because plugin methods run on the bridge's own thread, idle runs that looper and then the main
 * one after each call.
 */
package com.zalvoto.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import java.util.concurrent.CompletableFuture
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android does and plays the web layer: calls plugin methods, hears events. */
class Harness(intent: Intent? = null) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val bridge: Bridge
    private val recorder: Recorder
    private val pluginLooper: Looper

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "131.0.6778.200"
        })
        controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        activity = controller.get()
        bridge = activity.bridge
        recorder = Recorder(bridge)
        // The plugin thread's looper is captured by running a task on it through bridge.execute
        // and blocking on the future until that task hands back Looper.myLooper().
        pluginLooper = CompletableFuture<Looper>().also { looper -> bridge.execute { looper.complete(Looper.myLooper()) } }.get()
        idle()
    }

    class Response(val callbackId: String, val event: String?, val data: JSObject?, val error: JSObject?)

    private class Recorder(bridge: Bridge) : MessageHandler(bridge, bridge.webView, null) {
        val responses = mutableListOf<Response>()

        override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
            responses += Response(
                call.callbackId,
                call.getString("eventName"),
                successResult?.let { JSObject(it.toString()) },
                errorResult?.let { JSObject(it.toString()) },
            )
        }
    }

    fun <T : Plugin> plugin(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return bridge.getPlugin(name).instance as T
    }

    /** Subscribes to the plugin's events, as the web layer's addListener does. */
    fun listen(plugin: Plugin, vararg events: String) {
        // Every subscription uses the callback id "listener", so events are told apart by
        // eventName and not by id.
        for (event in events) plugin.addListener(PluginCall(recorder, "", "listener", "addListener", JSObject().put("eventName", event)))
    }

    private var calls = 0

    /**
     * Calls a plugin method as the page does, through the bridge onto its plugin thread, and runs that thread's looper and
     * the main one; the result gives its answer, once there is one.
     */
    fun call(pluginId: String, methodName: String, data: JSObject = JSObject()): () -> Response? {
        val id = "call-" + ++calls
        bridge.callPluginMethod(pluginId, methodName, PluginCall(recorder, pluginId, id, methodName, data))
        idle()
        // Read lazily: the lambda returns null until a response with this call's id, such as
        // call-3, is recorded. It can be asked again after more idling.
        return { recorder.responses.firstOrNull { it.callbackId == id } }
    }

    fun events(name: String): List<JSObject> = recorder.responses.filter { it.event == name }.map { it.data!! }

    fun idle() {
        // Plugin looper first, then main, so coroutines a method launches on the main dispatcher
        // run in the second step. It makes one pass each, and work posted back to the plugin
        // thread afterwards waits for the next idle.
        shadowOf(pluginLooper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
