/*
 * Drives the GUI notification service against Robolectric's NotificationManager and Toast shadows
 * and the in-memory Instance engine, then reads back what was posted. Message notifications form a
 * "messages" group with one child per conversation plus a summary, and cancelling or replying
 * removes them by tag. Server requests become a notification or a toast depending on their
 * persistence. Push alerts are either handed to the engine or shown. The status and voicemail
 * notifications follow the registration and voicemail changes that Instance reports through its
 * listeners, so those tests idle the main looper before reading.
 */
package cz.dorvezo.softphone.notification.impl

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cz.dorvezo.ali.Xml
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.account.AccountXml
import cz.dorvezo.libsoftphone.data.RegistrationState
import cz.dorvezo.libsoftphone.data.Voicemail
import cz.dorvezo.libsoftphone.data.push.NotificationPersistence
import cz.dorvezo.libsoftphone.data.push.NotificationRequest
import cz.dorvezo.libsoftphone.data.push.NotificationRequestPriority
import cz.dorvezo.libsoftphone.event.EventStream
import cz.dorvezo.libsoftphone.event.MessageEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.notification.GuiNotificationService
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity
import cz.dorvezo.softphone.app.PushAlert
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo
import cz.dorvezo.softphone.notification.NotificationType
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommonNotificationServiceImplTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val service = Embryo.getService(GuiNotificationService::class.java)

    /**
     * Builds an event on account "acc"; the RemoteUser gets the full address and, as its second
     * value, the part before '@', so "bob@x" gives "bob".
     */
    private fun message(id: Long, stream: EventStream, from: String, text: String) =
        MessageEvent(id, "acc", stream, RemoteUser(from, from.substringBefore('@')), text)

    @Test
    fun unreadConversationsGetOneNotificationEachAndASummary() {
        val bob = EventStream("bob").apply { setAttribute("name", "Bob") }
        val eve = EventStream("eve").apply { setAttribute("name", "Eve") }
        // Bob's stream holds messages 1 and 3 and Eve's holds message 2. The last message, which
        // is Bob's, triggers the call, while UnreadMessagesInfo carries all three.
        val messages = listOf(message(1, bob, "bob@x", "hi"), message(2, eve, "eve@x", "hello"), message(3, bob, "bob@x", "there?"))
        service.showMessageEventNotification(messages.last(), UnreadMessagesInfo(messages), NotificationType.MessageGeneral)

        val posted = manager.activeNotifications.filter { it.notification.group == "messages" }
        // Exactly one posted notification in the group may carry FLAG_GROUP_SUMMARY; all the
        // others are per-conversation children.
        assertEquals(1, posted.count { it.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
        val titles = posted.filter { it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
            .map { it.notification.extras.getString(Notification.EXTRA_TITLE) }.sorted()
        // Titles come from the stream's "name" attribute. A count in parentheses appears when a
        // conversation holds more than one unread message: Bob has 2, Eve has 1 and gets none.
        assertEquals(listOf("Bob (2)", "Eve"), titles)

        // Cancelling by stream id must remove every notification whose tag mentions bob and keep
        // Eve's, whose tag ends in "_eve".
        service.cancelMessageNotification("bob")
        assertTrue(manager.activeNotifications.none { it.tag?.contains("bob") == true })
        assertTrue(manager.activeNotifications.any { it.tag?.endsWith("_eve") == true })
    }

    @Test
    fun replyingToTheLastConversationLeavesNoMessageNotification() {
        val messages = listOf(message(1, EventStream("bob"), "bob@x", "hi"), message(2, EventStream("eve"), "eve@x", "hello"))
        service.showMessageEventNotification(messages.last(), UnreadMessagesInfo(messages), NotificationType.MessageGeneral)
        for (key in listOf("_bob", "_eve")) {
            // Each conversation's Reply action is found by its title. The intent saved in its
            // PendingIntent is launched into NotificationActionsDispatcherActivity, just as
            // tapping the action would.
            val reply = manager.activeNotifications.single { it.tag?.endsWith(key) == true }.notification.actions.single { it.title.toString() == "Reply" }
            Robolectric.buildActivity(NotificationActionsDispatcherActivity::class.java, shadowOf(reply.actionIntent).savedIntent).setup()
        }
        // After both replies the group must be empty, with no child left and no orphaned summary.
        assertEquals(emptyList<String>(), manager.activeNotifications.filter { it.notification.group == "messages" }.map { it.tag })
    }

    @Test
    fun senderPreviewHidesTheText() {
        // The account id "acc" matches the one message() puts on every event, so the sender-only
        // preview setting applies to these messages.
        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>acc</id><messagePreview>sender</messagePreview></account>")))
        val bob = EventStream("bob")
        val messages = listOf(message(1, bob, "bob@x", "secret"))
        service.showMessageEventNotification(messages[0], UnreadMessagesInfo(messages), NotificationType.MessageGeneral)

        val n = manager.activeNotifications.single().notification
        // The body "secret" must not show; generic text replaces it.
        assertEquals("New messages received", n.extras.getString(Notification.EXTRA_TEXT))
        // the reply action carries no action type and is dropped; read and view stay
        assertEquals(listOf("Mark read", "View"), n.actions.map { it.title.toString() })
    }

    @Test
    fun persistentServerRequestIsANotificationOtherwiseAToast() {
        service.showNotificationRequest(NotificationRequest("r1", "Title", "Sub", "Body", null,
            NotificationPersistence.Persistent, NotificationRequestPriority.High))
        val n = manager.activeNotifications.single().notification
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE))
        // High priority selects the high-priority message channel. Because the request is
        // persistent, no toast may appear.
        assertEquals("linkup_message_high", n.channelId)
        assertNull(ShadowToast.getTextOfLatestToast())

        // A transient request with no id becomes a toast. Its text is the title, the subtitle in
        // parentheses, CR LF, then the body, which gives "Title (Sub)\r\nBody".
        service.showNotificationRequest(NotificationRequest(null, "Title", "Sub", "Body", null,
            NotificationPersistence.Transient, NotificationRequestPriority.Normal))
        assertEquals("Title (Sub)\r\nBody", ShadowToast.getTextOfLatestToast())
        // The toast neither posts nor cancels a notification, so the persistent one is still the
        // only one.
        assertEquals(1, manager.activeNotifications.size)
    }

    @Test
    fun missedCallPushGoesToTheEngineAndOtherAlertsAreShown() {
        // A missed-call alert is handed to Instance.Notifications.Push, which records one message
        // named pushMessage, and nothing is posted.
        service.tryShowNotificationForPushAlert(PushAlert(PushAlert.Type.CALL_MISSED, null, "missed", 1, mapOf("callId" to "c1")))
        assertEquals("pushMessage", Instance.Notifications.Push.getHandled().single().name)
        assertTrue(manager.activeNotifications.isEmpty())

        // a selector no account has drops the alert
        service.tryShowNotificationForPushAlert(PushAlert(PushAlert.Type.MESSAGE, "nobody", "hi", 0, emptyMap()))
        assertTrue(manager.activeNotifications.isEmpty())

        // With no selector, the alert is shown under NotificationType.Push's id.
        service.tryShowNotificationForPushAlert(PushAlert(PushAlert.Type.MESSAGE, null, "hi", 0, emptyMap()))
        assertEquals(NotificationType.Push.id, manager.activeNotifications.single().id)
    }

    @Test
    fun statusTextFollowsTheDefaultAccountsRegistration() {
        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>acc</id><title>Work</title></account>")))
        Instance.Registration.setRegistrationState("acc", RegistrationState.Registering)
        // Idling the main looper lets any update queued by the registration listener run before
        // the status text is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The text is the account's title, a colon, and the label of its registration state.
        assertEquals("Work: Registering…", statusText())

        Instance.Registration.setRegistrationState("acc", RegistrationState.Registered)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Work: Registered", statusText())

        // Instance.Registration.deleteAccount tells no listener, so the test asks
        // SoftphoneNotificationService to refresh the status itself.
        Instance.Registration.deleteAccount("acc")
        Embryo.getService(SoftphoneNotificationService::class.java).updateStatusNotification()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No account", statusText())
    }

    @Test
    fun voicemailBoxesWithNewMessagesGetASummaryAndOneEach() {
        Instance.Registration.saveAccount(AccountXml(Xml.parse("<account><id>acc</id></account>")))
        // The expected text "2 new, 1 old" shows that the record's third and fourth values are the
        // new and old message counts.
        Instance.Registration.setVoicemail("acc", Voicemail.Record("alice", true, 2, 1))
        shadowOf(Looper.getMainLooper()).idle()

        val boxes = manager.activeNotifications.filter { it.notification.group == "voicemails" }
        // Two notifications are expected: the summary under NotificationType.Voicemail's id, and
        // one for alice's box under another id.
        assertEquals(2, boxes.size)
        assertTrue(boxes.any { it.id == NotificationType.Voicemail.id })
        assertEquals("alice: 2 new, 1 old", boxes.single { it.id != NotificationType.Voicemail.id }
            .notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * This reads what the engine's status notification shows. getCurrent stays null until the
     * service has called Instance.Notifications.update, and the !! turns that case into a test
     * failure.
     */
    private fun statusText() = Instance.Notifications.getCurrent()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
}
