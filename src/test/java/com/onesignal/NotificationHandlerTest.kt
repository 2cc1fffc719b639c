/*
 * Tests, under Robolectric, how NotificationHandler turns OneSignal pushes into shown
 * notifications. Each test builds a payload and runs the handler on a worker thread. It then
 * drains the main looper and reads what the shadow NotificationManager holds. A grouped push with
 * a source id shows a MessagingStyle notification under that id, and later pushes of the same
 * source add messages to it. Config types show nothing, and other pushes keep the payload's title
 * and body.
 */
package com.onesignal

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.connection.crm.NotificationHandler
import events.AppEvents
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

// In OneSignal's package, so that the tests can do the host's part as its NotificationWorker does.
@RunWith(RobolectricTestRunner::class)
class NotificationHandlerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Runs before each test so that OneSignal sets up remoteNotificationReceivedHandler from this
     * context; the first test checks that it ends up a NotificationHandler.
     */
    @Before
    fun readManifest() {
        OSNotificationController.setupNotificationServiceExtension(context)
    }

    /**
     * Rises by one per push from 1000, which keeps these ids apart from the small source ids that
     * style() looks notifications up by.
     */
    private var androidNotificationId = 1000

    /**
     * Puts the additional data under "a" in "custom" and sends "custom" as a JSON string. A fresh
     * random "i" gives each push its own notification id. An empty largeIcon means no large icon.
     */
    private fun push(data: JSONObject?, largeIcon: String = "") {
        val custom = JSONObject().put("i", UUID.randomUUID().toString())
        if (data != null) custom.put("a", data)
        val payload = JSONObject().put("alert", "Body").put("title", "Title")
            .put("licon", largeIcon).put("custom", custom.toString())
        val notification = OSNotification(null, payload, androidNotificationId++)
        val controller = OSNotificationController(context, notification, payload, false, true,
            System.currentTimeMillis() / 1000)
        val event = OSNotificationReceivedEvent(controller, notification)
        // Off the main thread, as OneSignal's worker calls it.
        val worker = Thread { OneSignal.remoteNotificationReceivedHandler.remoteNotificationReceived(context, event) }
        worker.start()
        // Waits for the handler to finish before the main looper is drained.
        worker.join()
        // Runs any work the handler posted to the main looper, such as the pendingUpdate emit, so
        // that assertions after push see it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A null sourceId leaves the key out, as for a push without a source id.
     */
    private fun grouped(type: String, sourceId: String?) =
        JSONObject().put("type", type).apply { if (sourceId != null) put("sourceid", sourceId) }

    private fun shown() = shadowOf(manager).allNotifications

    /**
     * Fails the test, through single or !!, unless exactly one active notification has this id and
     * it carries a MessagingStyle.
     */
    private fun style(id: Int): NotificationCompat.MessagingStyle {
        val notification = manager.activeNotifications.single { it.id == id }.notification
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
    }

    @Test
    fun oneSignalLoadsTheHandlerFromTheManifest() {
        assertTrue(OneSignal.remoteNotificationReceivedHandler is NotificationHandler)
    }

    @Test
    fun crmPushesOfOneSourceAreMergedIntoOneConversation() {
        push(grouped("add_comment", "42").put("creator_name", "Ann").put("text", "Hi")
            .put("group_label", "Deal A"))
        var style = style(42)
        assertEquals("Deal A", style.conversationTitle)
        assertEquals("Ann", style.messages.single().person!!.name)
        assertEquals("Hi", style.messages.single().text)
        assertEquals(0xFFFF004D.toInt(), shadowOf(manager).getNotification(42).color)

        push(grouped("deal_comment", "42").put("creator_name", "Ann").put("text", "Again")
            .put("group_label", "Deal A"))
        style = style(42)
        // A second push of source 42 with another grouped type updates that notification instead
        // of adding one. Its messages stay in arrival order.
        assertEquals(1, shown().size)
        assertEquals(listOf("Hi", "Again"), style.messages.map { it.text.toString() })
    }

    @Test
    fun checkPendingUploadEmitsPendingUpdateOnTheMainLooperForEachPush() {
        var calls = 0
        // The handler runs on a worker thread, yet this listener must be called on the main
        // looper.
        AppEvents.instance.on("pendingUpdate") {
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            calls++
        }
        push(grouped("check_pending_upload", "7").put("retry_flag", "0").put("text", "Retry"))
        assertEquals(1, calls)
        assertEquals("Retry", style(7).messages.single().text)

        // This push has no retry_flag or text but still emits. After both pushes only one
        // notification is shown.
        push(grouped("check_pending_upload", "8"))
        assertEquals(2, calls)
        assertEquals(1, shown().size)
    }

    @Test
    fun configPushesShowNothing() {
        // None of these types posts a notification, even with a source id.
        for (type in listOf("update_config", "sms_marketing", "request_location")) {
            push(grouped(type, "9"))
        }
        assertEquals(0, shown().size)
    }

    @Test
    fun otherPushesAreShownUnchanged() {
        // Both a push of a type the handler does not group and a push with no additional data show
        // as built.
        push(JSONObject().put("type", "news"))
        push(null)
        assertEquals(2, shown().size)
        for (notification in shown()) {
            assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        }
    }

    @Test
    fun groupedPushWithoutSourceIdShowsNothing() {
        push(grouped("add_comment", null).put("text", "Hi"))
        assertEquals(0, shown().size)
    }

    @Test
    fun subLabelIsTheSenderAndFallsBackToThePushsBodyAndTitle() {
        // With group_sub_label set, the sender is that label, not creator_name. The message text
        // is the payload's alert, not "unused", and the title is the payload's title, since
        // group_label is absent.
        push(grouped("team_alert", "5").put("creator_name", "Ann").put("text", "unused")
            .put("group_sub_label", "Bob"))
        val style = style(5)
        assertEquals("Bob", style.messages.single().person!!.name)
        assertEquals("Body", style.messages.single().text)
        assertEquals("Title", style.conversationTitle)
    }

    @Test
    fun onHuaweiTheSendersIconIsTheLargeIcon() {
        val image = File.createTempFile("icon", ".png")
        // A 3 by 5 image, so the sender icon's size shows that it came from this file.
        ImageIO.write(BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", image)
        // The large icon becomes the sender's icon only when the manufacturer is HUAWEI.
        ShadowBuild.setManufacturer("HUAWEI")
        push(grouped("claim", "6").put("text", "Hi"), image.toURI().toString())
        val icon = style(6).messages.single().person!!.icon!!.loadDrawable(context) as BitmapDrawable
        assertEquals(3, icon.bitmap.width)
        assertEquals(5, icon.bitmap.height)
    }
}
