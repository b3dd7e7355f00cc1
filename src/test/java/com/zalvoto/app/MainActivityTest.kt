/*
 * Checks MainActivity end to end through the Harness. The bridge must start with its launch theme,
 * both app plugins and the safe-area script. Every resource file and every string or style name
 * under src/main/res must resolve to the same id through R and through Resources. Page camera
 * requests are answered by origin, requested resources and the app's camera permission. An
 * incoming call opened on a locked screen hides the WebView and secures the window until the
 * device is unlocked. Each test builds its own Harness, so no activity state carries over.
 */
package com.zalvoto.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.widget.Button
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun startsTheBridgeWithItsThemePluginsAndInsets() {
        val app = Harness()
        val webView = shadowOf(app.bridge.webView)
        assertEquals("https://localhost", webView.lastLoadedUrl)
        val launcher = context.packageManager.getActivityInfo(ComponentName(context, MainActivity::class.java), 0)
        assertEquals(R.style.AppTheme_NoActionBarLaunch, launcher.theme)
        assertNull(app.activity.supportActionBar)
        assertTrue(app.plugin<Plugin>("McNotifications") is McNotificationsPlugin)
        assertTrue(app.plugin<Plugin>("McGroupCalls") is McGroupCallsPlugin)
        // The last script the bridge evaluated must set the --native-safe-top variable.
        assertTrue(webView.lastEvaluatedJavascript.contains("--native-safe-top"))
        val plugins = listOf("McNotifications", "McGroupCalls").map { app.bridge.getPlugin(it) }
        println("Started ${launcher.name}: loaded ${webView.lastLoadedUrl}, plugins ${plugins.map { it.id + "=" + it.instance.javaClass.simpleName }}")
    }

    @Test
    fun everyShippedResourceHasItsIdInR() {
        val shipped = mutableListOf<Pair<String, String>>()
        // A relative path, resolved against the test run's working directory.
        for (folder in File("src/main/res").listFiles()!!) {
            // The type is the folder name before the first dash, so values-ru counts as values and
            // mipmap-hdpi as mipmap.
            val type = folder.name.substringBefore('-')
            for (file in folder.listFiles()!!) {
                if (type != "values") shipped += type to file.nameWithoutExtension
                else if (file.name != "public.xml") {
                    Regex("<(string|style) name=\"([^\"]+)\"").findAll(file.readText()).forEach { shipped += it.groupValues[1] to it.groupValues[2] }
                }
            }
        }
        // The exact count of six fails when a resource is added or removed without this test
        // changing.
        assertEquals(6, shipped.size)
        for ((type, name) in shipped) {
            // R keeps one nested class per type, and dots in names become underscores, so
            // AppTheme.NoActionBarLaunch is read as R$style.AppTheme_NoActionBarLaunch.
            val field = Class.forName("com.zalvoto.app.R$$type").getField(name.replace('.', '_'))
            assertEquals("$type/$name", field.getInt(null), context.resources.getIdentifier(name, type, context.packageName))
        }
    }

    /**
     * Records instead of answering: grant stores the granted resources and deny sets a flag.
     */
    private class Request(private val origin: String, private vararg val requested: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false

        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources(): Array<String> = arrayOf(*requested)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pageCameraRequestsAreAnsweredByOriginResourceAndPermission() {
        val app = Harness()
        val chrome = shadowOf(app.bridge.webView).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val permitted = Request("https://localhost", video).also { chrome.onPermissionRequest(it) }
        assertArrayEquals(arrayOf(video), permitted.granted)
        // A host that only begins with the allowed one is denied, so the origin must match whole.
        assertTrue(Request("https://localhost.example.com", video).also { chrome.onPermissionRequest(it) }.denied)

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        // Without the runtime permission, the activity asks Android for CAMERA and leaves the
        // page's request unanswered until the result arrives.
        val asked = Request("https://localhost", video).also { chrome.onPermissionRequest(it) }
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(app.activity).lastRequestedPermission.requestedPermissions)
        assertNull(asked.granted)
        app.activity.onRequestPermissionsResult(6401, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(arrayOf(video), asked.granted)

        assertTrue(Request("https://example.com", video).also { chrome.onPermissionRequest(it) }.denied)
        // One unsupported resource, here MIDI sysex, denies the whole request even from the
        // allowed origin.
        assertTrue(Request("https://localhost", video, PermissionRequest.RESOURCE_MIDI_SYSEX).also { chrome.onPermissionRequest(it) }.denied)
    }

    @Test
    fun lockedIncomingCallIsCoveredUntilUnlock() {
        val callId = UUID.randomUUID().toString()
        assertTrue(McIncomingCallNotifications.show(context, callId, System.currentTimeMillis(), "Anna", false))
        val ring = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val keyguard = shadowOf(context.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        val app = Harness()
        val handed = mutableListOf<Intent>()
        app.activity.addOnNewIntentListener { handed += it }
        val notifications = app.plugin<McNotificationsPlugin>("McNotifications")
        app.listen(notifications, "callPrivacyChanged", "lockedCallEnd")

        // Delivers the notification's tap intent, as opening the ring from the lock screen would.
        app.controller.newIntent(shadowOf(ring.contentIntent).savedIntent)
        app.idle()
        assertEquals(View.INVISIBLE, app.bridge.webView.visibility)
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(listOf(true), app.events("callPrivacyChanged").map { it.getBoolean("locked") })
        assertEquals(1, handed.size)

        // While the call cover is up, a second intent, here a deep link, is not handed to the
        // listeners.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zalvoto://chat/1")))
        assertEquals(1, handed.size)

        val content = app.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The cover is the last child added to the content view; its children at 1 and 2 are the
        // answer and decline buttons.
        val cover = content.getChildAt(content.childCount - 1) as ViewGroup
        val answer = cover.getChildAt(1) as Button
        val decline = cover.getChildAt(2) as Button
        assertEquals(View.VISIBLE, answer.visibility)
        // Each update calls the plugin and reads its answer at once; the !! fails the test if no
        // answer arrived.
        fun update(phase: String) = app.call("McNotifications", "updateCallPresentation", JSObject().put("callId", callId).put("phase", phase))()!!
        assertNull(update("accepted").error)
        assertEquals(View.GONE, answer.visibility)
        assertEquals("Завершить", decline.text)
        decline.performClick()
        assertEquals(listOf(callId), app.events("lockedCallEnd").map { it.getString("callId") })
        assertNull(update("ended").error)
        assertTrue(app.activity.isFinishing)

        keyguard.setKeyguardLocked(false)
        // Unlocking plus USER_PRESENT shows the WebView again, clears FLAG_SECURE and reports
        // locked false.
        context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        app.idle()
        assertEquals(View.VISIBLE, app.bridge.webView.visibility)
        assertFalse(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(listOf(true, false), app.events("callPrivacyChanged").map { it.getBoolean("locked") })
    }
}
