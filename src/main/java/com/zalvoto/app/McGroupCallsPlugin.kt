/*
 * Keeps a LiveKit Room for each call and exposes it to the page through plugin methods and
 * listener events. connect validates the id with the fence, builds a MediaSession and stores it as
 * the owned session. Only then does it close the previous session and launch room-event
 * observation, an audio device callback and connectSetup on the main-dispatcher scope. Later
 * methods capture the owned session when called and hand it to helpers, which check owns or
 * requireCurrent so that a replaced session neither acts nor emits. Video placement joins the
 * rects map written by setVideoRect with the renderers map, which only place and removeRenderer
 * change. close cancels the session's jobs and callback, removes renderers, disconnects and
 * releases the room and stops the indicator service.
 */
package com.zalvoto.app

import android.Manifest
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import livekit.org.webrtc.RTCStatsReport

/**
 * Bridge that runs LiveKit group calls for the web layer under the name "McGroupCalls". It holds
 * one session at a time: a new connect replaces the earlier one, and the helpers check that their
 * session is still the owned one before they act or report.
 */
@CapacitorPlugin(
    name = "McGroupCalls",
    permissions = [
        Permission(alias = "audio", strings = [Manifest.permission.RECORD_AUDIO]),
        Permission(alias = "camera", strings = [Manifest.permission.CAMERA]),
    ],
)
class McGroupCallsPlugin : Plugin() {
    /**
     * Everything one call owns: its room, the coroutines close cancels and the audio callback
     * close unregisters. owns compares sessions by reference, so two sessions with the same id are
     * still told apart.
     */
    class MediaSession(val id: String, val room: Room) {
        val commands = Mutex()

        @Volatile var connected = false
        /**
         * Copy-on-write so close can iterate and cancel while observeStats still appends from a
         * running coroutine.
         */
        internal val jobs = CopyOnWriteArrayList<Job>()
        internal var devices: AudioDeviceCallback? = null
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and every other session's
     * work with it. The Main dispatcher starts each launched block on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The second half of ownership. begin throws IllegalArgumentException for an id it refuses,
     * owns must also hold for the id, and close clears it only for the owned session.
     */
    private val fence = McGroupMediaFence()

    @Volatile private var session: MediaSession? = null

    /**
     * Set by the activity's start and stop callbacks. enforcePublication turns the camera off
     * whenever this is false.
     */
    @Volatile var foreground = false
        private set

    // Where the web layer asked for each participant's camera, by identity, in CSS pixels.
    private val rects = ConcurrentHashMap<String, McVideoRect>()

    // The renderers over the WebView, by identity. Touched on the main thread only.
    private val renderers = HashMap<String, Pair<TextureViewRenderer, VideoTrack>>()

    @PluginMethod
    fun connect(call: PluginCall) {
        val sessionId = call.getString("sessionId", "").orEmpty()
        try {
            fence.begin(sessionId)
        } catch (_: IllegalArgumentException) {
            call.reject("Invalid session id.")
            return
        }
        // The new session is owned before the previous one closes. close therefore sees the
        // previous session as replaced and leaves the session field and the fence, which now
        // belong to the new id, alone.
        val previous = session
        val room = LiveKit.create(context.applicationContext, RoomOptions(reconnectPolicy = ReconnectBackoffPolicy()))
        val owner = MediaSession(sessionId, room)
        session = owner
        previous?.let { close(it) }
        owner.jobs += scope.launch { observeRoomEvents(owner, this@McGroupCallsPlugin) }
        // The callback holds this session, so emitDevicesIfOwned drops its reports once the
        // session is replaced or closed.
        val devices = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = emitDevicesIfOwned(this@McGroupCallsPlugin, owner)

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = emitDevicesIfOwned(this@McGroupCallsPlugin, owner)
        }
        // A main-looper Handler delivers the device callbacks on the main thread.
        audio().registerAudioDeviceCallback(devices, Handler(Looper.getMainLooper()))
        owner.devices = devices
        owner.jobs += scope.launch {
            val url = "wss://" + BuildConfig.MC_GROUP_MEDIA_HOST
            // connect itself never answers the call; connectSetup receives it together with the
            // token, which is an empty string when missing.
            connectSetup(call, this@McGroupCallsPlugin, owner, room, url, call.getString("token", "").orEmpty())
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // The session is captured now, so one connected later is not closed by this request. The
        // call resolves even when there was no session.
        val owner = session
        scope.launch {
            owner?.let { closeIfOwned(this@McGroupCallsPlugin, it) }
            call.resolve()
        }
    }

    /**
     * These three go through command, which rejects when there is no session and otherwise runs
     * the action with the session captured at call time.
     */
    @PluginMethod
    fun setMicrophoneEnabled(call: PluginCall) = command(call) { changeMicrophone(call, this, it) }

    @PluginMethod
    fun setCameraEnabled(call: PluginCall) = command(call) { changeCamera(call, this, it) }

    @PluginMethod
    fun switchCamera(call: PluginCall) = command(call) { switchCamera(it, this) }

    @PluginMethod
    fun setVideoRect(call: PluginCall) {
        // A missing number is NaN, which clip turns into no rect, as it does an empty one.
        val rect = McVideoRect.clip(
            call.getDouble("x", Double.NaN)!!,
            call.getDouble("y", Double.NaN)!!,
            call.getDouble("width", Double.NaN)!!,
            call.getDouble("height", Double.NaN)!!,
            call.getDouble("viewportWidth", Double.NaN)!!,
            call.getDouble("viewportHeight", Double.NaN)!!,
        )
        val identity = call.getString("identity", "").orEmpty()
        // Dropping the rect is how a video is hidden: the next refresh no longer wants that
        // identity, so place removes its renderer.
        if (rect == null) rects.remove(identity) else rects[identity] = rect
        val owner = session
        scope.launch {
            owner?.let { refreshRenderers(it) }
            call.resolve()
        }
    }

    override fun handleOnStart() {
        foreground = true
    }

    override fun handleOnStop() {
        // Cleared before the launched work, so anything that reads foreground afterwards sees the
        // app as in the background.
        foreground = false
        val owner = session ?: return
        scope.launch {
            pauseCamera(this@McGroupCallsPlugin, owner)
            refreshRenderers(owner)
        }
    }

    /**
     * Both checks must pass. The reference comparison fails as soon as connect stores a successor,
     * and the fence check fails for an id the fence no longer owns.
     */
    fun owns(owner: MediaSession): Boolean = session === owner && fence.owns(owner.id)

    fun requireCurrent(owner: MediaSession) {
        check(owns(owner)) { "The group call session was replaced." }
    }

    /** The Android permission of the source's alias is granted and the call's grant allows it. */
    fun canPublish(owner: MediaSession, source: Track.Source): Boolean {
        val alias = if (source == Track.Source.CAMERA) "camera" else "audio"
        if (getPermissionState(alias) != PermissionState.GRANTED) return false
        val permissions = owner.room.localParticipant.permissions ?: return false
        // An empty source list allows every source. For example, canPublish true with sources
        // [MICROPHONE] allows the microphone and refuses the camera.
        return permissions.canPublish && (permissions.canPublishSources.isEmpty() || source in permissions.canPublishSources)
    }

    /** Starts the foreground service that shows the call, and waits until it runs. */
    suspend fun ensureIndicator(owner: MediaSession, microphone: Boolean) {
        val ready = CompletableDeferred<Boolean>()
        // The trailing callback is how the service ends the call: it closes the session, if still
        // owned, on the plugin's scope.
        McGroupMediaService.start(context, owner.id, microphone, { ready.complete(it) }) {
            scope.launch { closeIfOwned(this@McGroupCallsPlugin, owner) }
        }
        check(awaitReady(ready)) { "The call indicator did not start." }
    }

    suspend fun enforcePublication(owner: MediaSession) {
        // Only ever turns tracks off: the microphone without permission, and the camera without
        // permission or while in the background.
        val local = owner.room.localParticipant
        if (local.isMicrophoneEnabled() && !canPublish(owner, Track.Source.MICROPHONE)) local.setMicrophoneEnabled(false)
        if (local.isCameraEnabled() && (!foreground || !canPublish(owner, Track.Source.CAMERA))) local.setCameraEnabled(false)
    }

    fun emitStatus(owner: MediaSession, status: String, reason: String? = null) {
        val event = event(owner).put("status", status)
        if (reason != null) event.put("reason", reason)
        notifyListeners("status", event)
    }

    fun emitMediaState(owner: MediaSession) {
        val local = owner.room.localParticipant
        notifyListeners(
            "mediaState",
            event(owner).put("microphone", local.isMicrophoneEnabled()).put("camera", local.isCameraEnabled()),
        )
    }

    fun emitParticipants(owner: MediaSession) {
        val participants = JSArray().put(describe(owner.room.localParticipant, true))
        owner.room.remoteParticipants.values.forEach { participants.put(describe(it, false)) }
        notifyListeners("participants", event(owner).put("participants", participants))
    }

    fun emitDevices(owner: MediaSession) {
        val devices = JSArray()
        for (device in audio().getDevices(AudioManager.GET_DEVICES_ALL)) {
            devices.put(JSObject().put("id", device.id).put("type", device.type).put("name", device.productName?.toString().orEmpty()))
        }
        notifyListeners("devices", event(owner).put("devices", devices))
    }

    /** Places a renderer over the WebView for each asked-for participant whose camera is published. */
    suspend fun refreshRenderers(owner: MediaSession) {
        // A replaced or closed session changes nothing, so its late refresh cannot remove the
        // successor's renderers.
        if (!owns(owner)) return
        val wanted = HashMap<String, Pair<VideoTrack, McVideoRect>>()
        for ((identity, rect) in rects) {
            // An identity with no participant, no camera publication or no video track yet is
            // skipped, and place then removes any renderer it had.
            val track = participant(owner, identity)?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack ?: continue
            wanted[identity] = track to rect
        }
        onMainAction { place(owner.room, wanted) }
    }

    /** Samples publisher and subscriber stats while the session is owned. */
    fun observeStats(owner: MediaSession) {
        owner.jobs += scope.launch {
            while (owns(owner)) {
                val publisher = sampleStats(true, owner, this@McGroupCallsPlugin)
                val subscriber = sampleStats(false, owner, this@McGroupCallsPlugin)
                // Sampling suspends, so ownership is checked again before reporting; a session
                // replaced meanwhile sends nothing.
                if (!owns(owner)) break
                notifyListeners("stats", event(owner).put("publisher", publisher).put("subscriber", subscriber))
                delay(STATS_INTERVAL_MS)
            }
        }
    }

    fun projectStats(report: RTCStatsReport): JSArray {
        val stats = JSArray()
        for (entry in report.statsMap.values) {
            // WebRTC timestamps are in microseconds; dividing by 1000 gives milliseconds, so
            // 1_500_000 becomes 1500.
            val item = JSObject().put("id", entry.id).put("type", entry.type).put("timestamp", entry.timestampUs / 1000)
            for ((name, value) in entry.members) {
                // Numbers, booleans and strings pass through; any other member value, such as an
                // array, is sent as its toString text.
                item.put(name, if (value is Number || value is Boolean || value is String) value else value.toString())
            }
            stats.put(item)
        }
        return stats
    }

    fun close(owner: MediaSession) {
        // Only the owned session clears the field and the fence. A replaced session, closed from
        // connect, leaves its successor's state alone.
        if (session === owner) {
            session = null
            fence.clear(owner.id)
        }
        owner.jobs.forEach { it.cancel() }
        owner.devices?.let { audio().unregisterAudioDeviceCallback(it) }
        // Only the owned session has renderers, and a replaced one closes before its successor
        // places any.
        scope.launch { onMainAction { renderers.keys.toList().forEach { removeRenderer(it) } } }
        owner.room.disconnect()
        owner.room.release()
        McGroupMediaService.stop(context, owner.id)
    }

    private fun command(call: PluginCall, action: suspend (MediaSession) -> Unit) {
        val owner = session ?: return call.reject("No group call.")
        scope.launch { command(owner, this@McGroupCallsPlugin, call) { action(owner) } }
    }

    private fun place(room: Room, wanted: Map<String, Pair<VideoTrack, McVideoRect>>) {
        (renderers.keys - wanted.keys).forEach { removeRenderer(it) }
        val webView = bridge?.webView ?: return
        val parent = webView.parent as? ViewGroup ?: return
        // Rects are in CSS pixels; density turns them into view pixels, so width 100 at density 2
        // becomes 200.
        val density = webView.resources.displayMetrics.density
        for ((identity, target) in wanted) {
            val (track, rect) = target
            // A renderer bound to an older track is torn down, so the lookup below builds a fresh
            // one for the new track.
            if (renderers[identity]?.second !== track) removeRenderer(identity)
            val view = renderers[identity]?.first ?: TextureViewRenderer(activity).also {
                room.initVideoRenderer(it)
                track.addRenderer(it)
                parent.addView(it, ViewGroup.LayoutParams(0, 0))
                renderers[identity] = it to track
            }
            view.layoutParams = view.layoutParams.apply {
                width = (rect.width * density).roundToInt()
                height = (rect.height * density).roundToInt()
            }
            // Positions are offsets from the WebView inside the shared parent, so x 10 at density
            // 2 lands at webView.x plus 20.
            view.x = webView.x + (rect.x * density).toFloat()
            view.y = webView.y + (rect.y * density).toFloat()
        }
    }

    private fun removeRenderer(identity: String) {
        val (view, track) = renderers.remove(identity) ?: return
        track.removeRenderer(view)
        (view.parent as? ViewGroup)?.removeView(view)
        view.release()
    }

    private fun participant(owner: MediaSession, identity: String): Participant? {
        val local = owner.room.localParticipant
        return if (local.identity?.value == identity) local else owner.room.remoteParticipants[Participant.Identity(identity)]
    }

    private fun describe(participant: Participant, local: Boolean): JSObject = JSObject()
        .put("identity", participant.identity?.value.orEmpty())
        .put("name", participant.name.orEmpty())
        .put("local", local)
        .put("microphone", participant.isMicrophoneEnabled())
        .put("camera", participant.isCameraEnabled())

    private fun event(owner: MediaSession): JSObject = JSObject().put("sessionId", owner.id)

    private fun audio(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private companion object {
        const val STATS_INTERVAL_MS = 2_000L
    }
}
