/*
 * Intercepts OneSignal pushes before they are shown and uses the payload's "type" to show them
 * unchanged, drop them, or fold them into a conversation-style notification for each source.
 * remoteNotificationReceived does the routing. handleGroupedNotification builds one MessagingStyle
 * message from the payload. On API 28 and above it also looks for an active notification with the
 * same id and carries its earlier messages forward. displayNotification then completes the event
 * with a copy that carries that id, and applyNotificationStyle applies the color and style. The
 * routing branches end by completing the event with the original notification, a modified copy, or
 * null.
 */
package com.connection.crm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal

import java.math.BigInteger
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

import events.AppEvents

class NotificationHandler : OneSignal.OSRemoteNotificationReceivedHandler  {



    /**
     * Completes the event with a mutable copy of the received notification. The copy's Android
     * builder receives updatedStyle through the extender, so the conversation layout replaces the
     * payload's plain look. The context parameter is not read here.
     */
    private fun displayNotification(
        context: Context,
        receivedEvent: OSNotificationReceivedEvent,
        updatedStyle: NotificationCompat.MessagingStyle,
        sourceId: String
    ) {
        val notification = receivedEvent.notification
        val builder = receivedEvent.notification.mutableCopy()

        // "0" means the notification keeps its default Android id
        if (sourceId != "0")
            // A sourceId that is not a number falls back to id 0 instead of failing. For example,
            // "1234" gives id 1234, so later pushes with the same sourceid target the same
            // notification.
            builder.setAndroidNotificationId(sourceId.toIntOrNull() ?: 0)

        builder.setExtender { notificationBuilder ->
            applyNotificationStyle(updatedStyle, notificationBuilder)
        }

        val data = notification.additionalData

        Log.i("OneSignalExample", "Received Notification Data: $data")


        // This call must come last, because the id and the extender take effect only when the
        // event is completed with this builder.
        receivedEvent.complete(builder)
    }

    /**
     * Runs from the extender set in displayNotification, so it acts on the builder OneSignal
     * prepares. It sets the accent color and the messaging style, then returns that same builder.
     */
    private fun applyNotificationStyle(
        style: NotificationCompat.MessagingStyle,
        builder: NotificationCompat.Builder
    ): NotificationCompat.Builder {
        // Set notification accent color
        val iconColor = BigInteger("FFFF004D", 16).toInt()
        builder.setColor(iconColor)

        // Apply messaging style
        builder.setStyle(style)


        return builder
    }

    /**
     * Builds the sender and body from the payload. When group_sub_label is non-empty it names the
     * sender and the body comes from content (default: notification body). Otherwise creator_name
     * (default "Update") names the sender and the body comes from text (default empty).
     */
    private fun handleGroupedNotification(context: Context?, receivedEvent: OSNotificationReceivedEvent?) {
        val notification = receivedEvent!!.notification
        val data = receivedEvent.notification?.additionalData!!

        // getString throws JSONException when sourceid is missing. remoteNotificationReceived
        // catches it and drops the notification.
        val sourceId = data.getString("sourceid")
        val title = data.optString("creator_name", "Update")
        val text = data.optString("text", "")
        val content = data.optString("content", notification.body)
        val groupLabel = data.optString("group_label", notification.title)
        val groupSubLabel =
            if (data.has("group_sub_label")) data.getString("group_sub_label") else ""
        val isHuawei = Build.MANUFACTURER == "HUAWEI"

        val newMessage = if (isHuawei) {
            // Load image for HUAWEI devices
            val imageUrl = notification.largeIcon
            // Only on devices whose manufacturer is HUAWEI is the large-icon URL downloaded and
            // decoded into a bitmap for the sender's icon. Other devices get a sender with a name
            // only.
            val imageBytes = URL(imageUrl).readBytes()
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            val person =
                Person.Builder().setName(groupSubLabel.takeIf { it.isNotEmpty() } ?: title)
                    .setIcon(IconCompat.createWithBitmap(bitmap)).build()
            NotificationCompat.MessagingStyle.Message((if (groupSubLabel.isNotEmpty()) content else text), System.currentTimeMillis(), person)
        } else {
            val person =
                Person.Builder().setName(groupSubLabel.takeIf { it.isNotEmpty() } ?: title).build()
            NotificationCompat.MessagingStyle.Message((if (groupSubLabel.isNotEmpty()) content else text), System.currentTimeMillis(), person)
        }

        // The conversation's own user is named by creator_name (or "Update"), regardless of who
        // the message sender is.
        val defaultPerson = Person.Builder().setName(title).build()

        val notificationManager =
            context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Merging with an earlier notification happens only on API 28 and above. Below that, a new
        // single-message conversation is posted with sourceId "0", which keeps the default id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val existingNotification =
                notificationManager.activeNotifications.firstOrNull { it.id == sourceId.toIntOrNull() ?: 0 }
            if (existingNotification == null) {
                Log.e("CREATE", "group - $sourceId")
                val updatedStyle = NotificationCompat.MessagingStyle(defaultPerson)
                    .addMessage(newMessage)
                    .setConversationTitle(groupLabel)
                displayNotification(context, receivedEvent, updatedStyle, sourceId)
            } else {
                Log.e("UPDATE", "group - $sourceId")
                val builder = Notification.Builder.recoverBuilder(context, existingNotification.notification)
                val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(existingNotification.notification)
                val updatedStyle = NotificationCompat.MessagingStyle(defaultPerson).setConversationTitle(groupLabel)
                // Carry over the messages already shown in the existing notification
                style?.messages?.forEach {
                    // Each earlier message is rebuilt with its text, timestamp and person, so
                    // older messages come first and the new one last. For example, two shown
                    // messages plus this push give three.
                    updatedStyle.addMessage(NotificationCompat.MessagingStyle.Message(it.text, it.timestamp, it.person))
                }
                updatedStyle.addMessage(newMessage)
                // The old notification is cancelled before the merged one is posted again under
                // the same id.
                notificationManager.cancel(sourceId.toIntOrNull() ?: 0)

                displayNotification(context, receivedEvent, updatedStyle, sourceId)
            }
        } else {
            val updatedStyle =
                NotificationCompat.MessagingStyle(defaultPerson).addMessage(newMessage)
                    .setConversationTitle(groupLabel)
            displayNotification(context, receivedEvent, updatedStyle, "0")
        }
    }

    /**
     * Emits "pendingUpdate" on the shared AppEvents instance. The check_pending_upload branch
     * posts this call to the main looper.
     */
    private fun runPendingUpdate() {
        AppEvents.instance.emit("pendingUpdate")
    }

    /**
     * Entry point that OneSignal calls for each push. A push with no additionalData is shown
     * unchanged. A missing "type" counts as "home", which falls to the else branch and is also
     * shown unchanged.
     */
    override fun remoteNotificationReceived(context: Context?, receivedEvent: OSNotificationReceivedEvent?) {
        val notification = receivedEvent!!.notification
        try {

            val data: JSONObject? = receivedEvent.notification?.additionalData
            if (data == null) {
                receivedEvent.complete(notification)
                return
            }

            val type = data.optString("type", "home")
            when (type) {
                "add_comment", "customer_details", "office_check_in",
                "new_activity", "update_activity", "activity_reminder",
                "alarm_activity", "deal_details", "deal_comment",
                "deal_reminder", "claim", "new_dr01", "update_dr01",
                "email_dr01", "dr01_email", "dr01_comment",
                "new_dr02", "update_dr02", "email_dr02", "dr02_email",
                "dr02_comment", "new_dr03", "update_dr03",
                "email_dr03", "dr03_email", "dr03_comment",
                "new_dr04", "update_dr04", "email_dr04", "dr04_email", "dr04_comment",
                "new_dr05", "update_dr05", "email_dr05", "dr05_email", "dr05_comment",
                "new_dr06", "update_dr06", "email_dr06", "dr06_email", "dr06_comment",
                "new_dr07", "update_dr07", "email_dr07", "dr07_email", "dr07_comment",
                "asset_comment", "team_alert", "metrics_email", "inactive_user",
                "metrics_performance_noti_unengaged",
                "metrics_performance_noti_overdue",
                    -> {
                    handleGroupedNotification(context, receivedEvent)
                    return
                }
                "check_pending_upload" -> {
                    // A missing retry_flag defaults to "1", which emits the update but suppresses
                    // the notification. Only "0" also shows it as a grouped conversation.
                    val retryFlag = data.optString("retry_flag", "1")
                    Log.e("isRETRY", retryFlag)
                    // Posting to the main looper makes the emit run on the main thread rather than
                    // on this callback's thread.
                    Handler(Looper.getMainLooper()).post { runPendingUpdate() }
                    if (retryFlag == "0") {
                        handleGroupedNotification(context, receivedEvent)
                    } else {
                        receivedEvent.complete(null)
                    }
                    return
                }

                "update_config", "sms_marketing", "request_location" -> {
                    // Completing with null tells OneSignal not to display anything for these
                    // types.
                    receivedEvent.complete(null)
                    return

                }
                else -> {
                    receivedEvent.complete(notification)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // A JSON error, such as a grouped payload without sourceid, drops the notification
            // instead of showing the raw push.
            receivedEvent.complete(null)

        }
    }
}
