/*
 * Drives McGroupCallsPlugin through the Harness as the page does and plays the system's part by
 * hand. runIndicator builds the indicator service from the last start intent, and the plugin waits
 * on it before it answers a connect. Tests cover a full connect and disconnect with its events, an
 * indicator for a session already closed, a refused id or token, and publishing refused without
 * permission or in the background. They also cover renderer placement from setVideoRect, a session
 * replaced by a second connect, and the reconnect backoff schedule. Each test gets a fresh Harness
 * and plugin, with listeners for status, mediaState, participants and stats added in init.
 */
package com.zalvoto.app

import android.Manifest
import android.util.Base64
import android.view.ViewGroup
import com.getcapacitor.JSObject
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.network.ReconnectContext
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class McGroupCallsPluginTest {
    private val application = RuntimeEnvironment.getApplication()
    private val app = Harness()
    private val plugin = app.plugin<McGroupCallsPlugin>("McGroupCalls")

    // The one rejection message of Command.kt, copied as it is written there.
    private val refused = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f."

    init {
        app.listen(plugin, "status", "mediaState", "participants", "stats")
    }

    /** A LiveKit access token; the stand-in server reads its claims. */
    private fun token(identity: String): String {
        // URL-safe Base64 without padding or line breaks, the encoding of each JWT part.
        fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The identity goes in sub, and the room join grant goes under video.
        val claims = JSONObject().put("sub", identity).put("video", JSONObject().put("roomJoin", true))
        // Header and claims are joined with a fixed third segment in the header.claims.signature
        // form.
        return part(JSONObject().put("alg", "HS256")) + "." + part(claims) + ".c2lnbmF0dXJl"
    }

    /** Plays the system's part: runs the indicator service that the plugin started last. */
    private fun runIndicator(): ServiceController<McGroupMediaService> {
        // Started services are drained in order until one with no action, so stop intents are
        // skipped.
        val intent = generateSequence { shadowOf(application).nextStartedService }.first { it.action == null }
        // Creating and starting the service, then idling, lets the plugin's wait for readiness
        // finish.
        return Robolectric.buildService(McGroupMediaService::class.java, intent).create().startCommand(0, 1).also { app.idle() }
    }

    private fun connect(sessionId: String, token: String, audio: Boolean = true): () -> Harness.Response? {
        val data = JSObject().put("sessionId", sessionId).put("token", token).put("audio", audio).put("video", true)
        return app.call("McGroupCalls", "connect", data)
    }

    private fun statuses(sessionId: String) = app.events("status").filter { it.getString("sessionId") == sessionId }.map { it.getString("status") }

    private fun last(event: String) = app.events(event).last()

    @Test
    fun connectsAndDisconnectsWithEventsAndTheIndicator() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val id = UUID.randomUUID().toString()
        val reply = connect(id, token("alice"))
        // No answer arrives before the indicator runs, because connect waits for the service to
        // report ready.
        assertNull(reply())
        val indicator = runIndicator()
        // With the microphone granted and asked for, the service runs with the microphone
        // foreground type.
        assertTrue(indicator.get().foregroundServiceType and android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0)
        assertNull(reply()!!.error)
        assertEquals(listOf("connected", "connected"), statuses(id))
        assertEquals(id, last("mediaState").getString("sessionId"))
        assertTrue(last("mediaState").getBoolean("microphone") && last("mediaState").getBoolean("camera"))
        assertEquals("alice", last("participants").getJSONArray("participants").getJSONObject(0).getString("identity"))
        val publisher = last("stats").getJSONArray("publisher")
        assertEquals(listOf("outbound-rtp", "outbound-rtp"), (0 until publisher.length()).map { publisher.getJSONObject(it).getString("type") })

        assertNull(app.call("McGroupCalls", "disconnect")()!!.error)
        assertEquals(listOf("connected", "connected", "disconnected"), statuses(id))
        assertEquals("client_initiated", last("status").getString("reason"))
        // Disconnect reports client_initiated and sends the indicator service a stop intent.
        assertEquals("stop", shadowOf(application).nextStartedService.action)
    }

    @Test
    fun anIndicatorStartedForAnAlreadyClosedSessionEntersTheForegroundBeforeStopping() {
        connect(UUID.randomUUID().toString(), token("alice"), audio = false)
        // The session closes before the service has run, yet the service still posts its
        // foreground notification before stopping itself.
        app.call("McGroupCalls", "disconnect")
        val indicator = shadowOf(runIndicator().get())
        assertTrue(indicator.lastForegroundNotification != null && indicator.isStoppedBySelf)
    }

    @Test
    fun badSessionOrTokenIsRejectedAndAFailedConnectReportsFailed() {
        val badId = connect("not-a-uuid", token("alice"))
        assertEquals("Invalid session id.", badId()!!.error!!.getString("message"))
        assertNull(shadowOf(application).nextStartedService)

        val id = UUID.randomUUID().toString()
        val badToken = connect(id, "not-a-token")
        // The malformed token fails only once the indicator runs, with a single failed status and
        // a stop intent.
        runIndicator()
        assertTrue(badToken()!!.error != null)
        assertEquals(listOf("failed"), statuses(id))
        assertEquals("stop", shadowOf(application).nextStartedService.action)
    }

    @Test
    fun microphoneAndCameraAreRefusedWithoutPermissionOrInTheBackground() {
        // Only the camera is granted, so enabling the microphone is refused while the camera stays
        // on.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        connect(UUID.randomUUID().toString(), token("alice"), audio = false)
        runIndicator()
        val microphone = app.call("McGroupCalls", "setMicrophoneEnabled", JSObject().put("enabled", true))
        assertEquals(refused, microphone()!!.error!!.getString("message"))
        assertTrue(last("mediaState").getBoolean("camera"))
        assertNull(app.call("McGroupCalls", "switchCamera")()!!.error)

        // Stopping the activity clears foreground: the camera goes off, and both camera commands
        // are refused from then on.
        app.controller.pause().stop()
        app.idle()
        assertFalse(last("mediaState").getBoolean("camera"))
        val camera = app.call("McGroupCalls", "setCameraEnabled", JSObject().put("enabled", true))
        assertEquals(refused, camera()!!.error!!.getString("message"))
        assertEquals(refused, app.call("McGroupCalls", "switchCamera")()!!.error!!.getString("message"))
    }

    @Test
    fun videoRectPlacesAndRemovesARenderer() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        connect(UUID.randomUUID().toString(), token("alice"), audio = false)
        runIndicator()
        val parent = app.bridge.webView.parent as ViewGroup
        fun renderers() = (0 until parent.childCount).map(parent::getChildAt).filterIsInstance<TextureViewRenderer>()
        fun rect(width: Int) = JSObject().put("identity", "alice").put("x", 10).put("y", 20).put("width", width).put("height", 80)
            .put("viewportWidth", 360).put("viewportHeight", 640)

        app.call("McGroupCalls", "setVideoRect", rect(100))
        val density = application.resources.displayMetrics.density
        // Width 100 CSS pixels times density, rounded; y is 20 times density.
        assertEquals(Math.round(100 * density), renderers().single().layoutParams.width)
        assertEquals(20 * density, renderers().single().y)
        // Width 0 clips to no rect, which removes the renderer.
        app.call("McGroupCalls", "setVideoRect", rect(0))
        assertTrue(renderers().isEmpty())
    }

    @Test
    fun aReplacedSessionsEventsAreDroppedAndTheIndicatorEndsTheCurrentOne() {
        val first = UUID.randomUUID().toString()
        connect(first, token("alice"), audio = false)
        runIndicator()
        val second = UUID.randomUUID().toString()
        connect(second, token("bob"), audio = false)
        val indicator = runIndicator()
        // The first session sends no status once replaced, not even disconnected.
        assertEquals(listOf("connected", "connected"), statuses(first))
        assertEquals("bob", last("participants").getJSONArray("participants").getJSONObject(0).getString("identity"))

        // Destroying the current indicator ends the current session with disconnected.
        indicator.destroy()
        app.idle()
        assertEquals(listOf("connected", "connected", "disconnected"), statuses(second))
    }

    @Test
    fun reconnectBackoffWaitsLongerThenGivesUp() {
        // Attempts 0 to 3 wait 0, 1, 3 and 5 seconds. Attempt 4, and attempt 1 given a duration of
        // 20 seconds, both get null.
        val policy = ReconnectBackoffPolicy()
        val delays = (0..3).map { policy.getNextRetryDelay(ReconnectContext(it, 0.milliseconds)) }
        assertEquals(listOf(0.milliseconds, 1.seconds, 3.seconds, 5.seconds), delays)
        assertNull(policy.getNextRetryDelay(ReconnectContext(4, 0.milliseconds)))
        assertNull(policy.getNextRetryDelay(ReconnectContext(1, 20.seconds)))
    }
}
