/*
 * Drives the app's notification code under Robolectric: pushes go straight into a freshly created
 * McFirebaseMessagingService, plugin methods are called by name through Harness, and
 * McNotificationDecision is called directly. Outcomes are read back from the shadow
 * NotificationManager, where each notification is found by its tag plus the id McNotificationStore
 * derives from that tag. In the chat test, updateState must run before the pushes, because their
 * chatId and sessionFingerprint are judged against the state it reports.
 */
package com.zalvoto.app

import android.app.NotificationManager
import com.getcapacitor.JSObject
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class McNotificationsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(McFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
    }

    /**
     * Gives null when nothing is posted under that tag, as after a clear or a decline.
     */
    private fun posted(tag: String) = manager.getNotification(tag, McNotificationStore.notificationId(tag))

    @Test
    fun messagePushesSkipTheOpenChatAndAreClearedByChat() {
        val app = Harness()
        val state = JSObject().put("activeChatId", "42").put("visibility", "visible").put("focus", true)
            .put("updatedAt", System.currentTimeMillis().toDouble()).put("sessionFingerprint", "s1")
        app.call("McNotifications", "updateState", state)

        // The push for the open chat posts nothing, while chat 7 posts under the tag chat-7.
        push("chatId" to "42", "messageId" to "m1", "sessionFingerprint" to "s1")
        assertTrue(manager.allNotifications.isEmpty())
        push("chatId" to "7", "messageId" to "m2", "sessionFingerprint" to "s1")
        assertNotNull(posted("chat-7"))

        val cleared = app.call("McNotifications", "clearChatNotifications", JSObject().put("chatId", "7"))
        assertEquals(1, cleared()!!.data!!.getInt("cleared"))
        assertNull(posted("chat-7"))

        // Once the controller is paused and stopped, the same chat 42 push is expected to post.
        app.controller.pause().stop()
        push("chatId" to "42", "messageId" to "m3", "sessionFingerprint" to "s1")
        assertNotNull(posted("chat-42"))
    }

    @Test
    fun callPushPostsAcceptAndDeclineAndTheDeclineBroadcastCancelsIt() {
        val callId = UUID.randomUUID().toString()
        push("type" to "call", "callId" to callId, "body" to "Anna")
        val tag = "call-$callId"
        // Each action's PendingIntent is turned back into its saved Intent's data URI, and the set
        // makes the check ignore action order.
        val actions = posted(tag)!!.actions.map { shadowOf(it.actionIntent).savedIntent.dataString }.toSet()
        assertEquals(setOf("zalvoto://call/$callId?decline=1", "zalvoto://call/$callId?autoAccept=1"), actions)
        assertEquals("zalvoto://call/$callId", shadowOf(posted(tag)!!.fullScreenIntent).savedIntent.dataString)

        McNotificationActionReceiver.pendingDecline(context, McNotificationStore.notificationId(tag), tag).send()
        // The decline broadcast runs only when the main looper is idled, so the cancel is checked
        // after it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(posted(tag))
    }

    @Test
    fun incomingCallPresentationShowsWithdrawsAndClears() {
        val app = Harness()
        fun present(callId: String, createdAt: Long) =
            app.call("McNotifications", "presentIncomingCall", JSObject().put("callId", callId).put("createdAt", createdAt.toDouble()))()!!.data!!.getBoolean("shown")
        val now = System.currentTimeMillis()
        val ringing = UUID.randomUUID().toString()
        assertTrue(present(ringing, now))
        // Presenting the same call twice reports it shown both times but leaves a single
        // notification.
        assertTrue(present(ringing, now))
        assertEquals(1, manager.allNotifications.size)
        // A call created 120 000 ms ago is refused, and so is one with an id like not-a-call.
        assertFalse(present(UUID.randomUUID().toString(), now - 120_000))
        assertFalse(present("not-a-call", now))

        fun update(phase: String) = app.call("McNotifications", "updateCallPresentation", JSObject().put("callId", ringing).put("phase", phase))()!!
        // An update to the phase ringing fails with this message and keeps the notification; the
        // phase ended succeeds, removes it, and makes a later present of that call return false.
        assertEquals("Invalid call presentation.", update("ringing").error!!.getString("message"))
        assertEquals(1, manager.allNotifications.size)
        assertNull(update("ended").error)
        assertTrue(manager.allNotifications.isEmpty())
        assertFalse(present(ringing, now))

        assertTrue(present(UUID.randomUUID().toString(), now))
        assertTrue(present(UUID.randomUUID().toString(), now))
        app.call("McNotifications", "clearIncomingCalls")
        assertTrue(manager.allNotifications.isEmpty())

        val capabilities = app.call("McNotifications", "getCallCapabilities")()!!.data!!
        assertEquals(1, capabilities.getInt("version"))
        assertFalse(capabilities.getBoolean("locked"))
        assertTrue(capabilities.has("fullScreenAllowed"))
    }

    /**
     * Overrides one or two defaults per call to show which rule decides, and returns only the
     * reason string; the message id is always m5.
     */
    private fun decide(
        chatId: String = "42",
        topicId: String = "",
        visibility: String = "visible",
        focused: Boolean = true,
        activeChatId: String = "42",
        activeScope: String = "all",
        activeTopicId: String = "",
        known: Boolean = false,
        recovery: Boolean = false,
        lastRead: String = "",
        updatedAt: Long = 10_000L,
        now: Long = 20_000L,
    ) = McNotificationDecision.shouldDisplay(McNotificationDecision.Input(
        chatId, topicId, "m5", "2026-12-19T10:00:00Z", visibility, focused, activeChatId, activeScope, activeTopicId,
        known, recovery, lastRead, "", updatedAt, McNotificationDecision.DEFAULT_STATE_TTL_MS, now,
    )).reason

    @Test
    fun decisionNamesTheFirstRuleThatDecides() {
        assertEquals("missing-chat", decide(chatId = " "))
        assertEquals("app-not-visible", decide(visibility = "hidden"))
        assertEquals("active-chat-message-visible", decide(visibility = "Visible", known = true))
        assertEquals("window-not-focused", decide(focused = false))
        // Stale at updatedAt 0, or at now 25 001 against updatedAt 10 000, an age of 15 001 ms,
        // while the default age of 10 000 ms is not stale.
        assertEquals("active-state-stale", decide(updatedAt = 0L))
        assertEquals("active-state-stale", decide(now = 25_001L))
        assertEquals("different-active-chat", decide(activeChatId = "7"))
        // Topics are compared only under the topic scope; under the scope all, a topic message
        // stays unconfirmed.
        assertEquals("different-active-topic", decide(topicId = "3", activeScope = "topic", activeTopicId = "4"))
        assertEquals("active-message-unconfirmed", decide(topicId = "3", activeScope = "all"))
        // A last read id equal to the message id m5 means the message was already read.
        assertEquals("active-chat-read", decide(lastRead = "m5"))
        assertEquals("active-chat-recovery", decide(recovery = true))
        // A now earlier than updatedAt, which is a negative age, is not counted as stale.
        assertEquals("active-chat-message-visible", decide(now = 5_000L, known = true))
    }

    @Test
    fun readBoundaryCoversByIdThenTimeThenIdOrder() {
        fun covered(id: String, at: String, readId: String, readAt: String) =
            McNotificationDecision.isMessageCoveredByReadBoundary(id, at, readId, readAt)
        // An equal id covers the message even when neither side has a time.
        assertTrue(covered("m1", "", "m1", ""))
        // Times compare past whole seconds and across offsets: 13:00+03:00 is 10:00Z, which is
        // before the read time 10:00:01Z.
        assertTrue(covered("m9", "2026-12-19T10:00:00.123456Z", "m1", "2026-12-19T10:00:00.124Z"))
        assertTrue(covered("m9", "2026-12-19T13:00:00+03:00", "m1", "2026-12-19T10:00:01Z"))
        assertFalse(covered("m9", "2026-12-19T10:00:02Z", "m1", "2026-12-19T10:00:01Z"))
        // At the same instant the ids decide: m1 against the read id m2 is covered, but m3 is not.
        assertTrue(covered("m1", "2026-12-19T10:00:00Z", "m2", "2026-12-19T10:00:00.000Z"))
        assertFalse(covered("m3", "2026-12-19T10:00:00Z", "m2", "2026-12-19T10:00:00Z"))
        // An empty id, an impossible month or trailing text gives not covered, even against a
        // later read time.
        assertFalse(covered("", "2026-12-19T10:00:00Z", "m2", "2026-12-19T10:00:00Z"))
        assertFalse(covered("m1", "2026-13-19T10:00:00Z", "m2", "2026-12-19T10:00:00Z"))
        assertFalse(covered("m1", "2026-12-19T10:00:00Z trailing", "m2", "2026-12-20T10:00:00Z"))
    }
}
