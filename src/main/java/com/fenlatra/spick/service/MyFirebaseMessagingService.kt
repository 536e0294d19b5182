/*
 * Turns Firebase data messages into notifications that open MainActivity. onMessageReceived
 * branches on the "type" value: each branch first checks its own preference, which counts as on
 * when it was never set, then builds the text and a MainActivity intent with action
 * PUSH_NOTIFICATION and the type, and posts it through showNotification. Every branch except
 * "notice" also raises the stored push_count by one and sends a bare local PUSH_NOTIFICATION
 * broadcast. A message with empty data or an unknown type does nothing.
 */
package com.fenlatra.spick.service

import app.api.AppUtils2
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.api.AppUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.MainActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Posts one notification per call; the id is the clock cast to Int, so notifications posted in
     * different milliseconds stack rather than replace each other.
     */
    fun showNotification(channelId: String?, title: String?, content: String?, intent: Intent) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The request code is the clock, like the id below, so each notification gets its own
        // PendingIntent (immutable, as targets from API 31 require) and keeps its own extras.
        val pendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // A null channelId throws here; on API 26 and above the channel must already exist, as
        // this method does not create it.
        val builder = NotificationCompat.Builder(this, channelId!!)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setTicker(getString(R.string.app_name))
        builder.setWhen(System.currentTimeMillis())
        builder.setContentTitle(title)
        builder.setContentText(content)
        // These defaults apply below API 26; from then on sound and vibration come from the
        // channel.
        builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        builder.setContentIntent(pendingIntent)
        // Tapping the notification both opens the intent and dismisses it.
        builder.setAutoCancel(true)

        // From API 21 the status bar draws the icon as a silhouette, so those versions get the stat
        // icon and violet colour; older ones keep the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_stat_app)
            builder.setColor(ContextCompat.getColor(this, R.color.violet))
        } else
            builder.setSmallIcon(R.mipmap.ic_launcher)

        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // A message with no data payload stops here.
        if (data.isEmpty()) return
        val type = data["type"]
        // "notice" is gated by pref_like, as written; it uses the "news" channel and neither
        // counts nor broadcasts.
        if (type == "notice") {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("pref_like", true)) return
            val language = AppUtils2.getLanguage(this)
            // A language equal to "ko", ignoring case, picks "content"; any other value picks
            // "content_en", and a missing key leaves the text null.
            val content: String? = if (language.equals("ko", true))
                data["content"]
            else
                data["content_en"]
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "spick.intent.action.PUSH_NOTIFICATION"
            intent.putExtra("type", type)
            showNotification(
                "news",
                getString(R.string.app_name),
                content,
                intent)
        } else if (type == "feed_like") {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("pref_push_like", true)) return
            val content: String? = data["content"]
            val message = getString(R.string.push_like_format, content)
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "spick.intent.action.PUSH_NOTIFICATION"
            intent.putExtra("type", type)
            // feed_id arrives as a string; a missing or non-numeric value becomes null, and "12"
            // becomes 12.
            intent.putExtra("feedId", data["feed_id"]?.toIntOrNull())
            showNotification(
                "spick",
                getString(R.string.app_name),
                message,
                intent)
            // This is a read then a write: with push_count at 3 it stores 4, and apply commits it
            // in the background.
            val count = prefs.getInt("push_count", 0)
            prefs.edit().putInt("push_count", count + 1).apply()
            val broadcastManager = LocalBroadcastManager.getInstance(this)
            val notification = Intent()
            notification.action = "spick.intent.action.PUSH_NOTIFICATION"
            // The broadcast carries no extras; it only lets in-process receivers know that a
            // counted push arrived.
            broadcastManager.sendBroadcast(notification)
        } else if (type == "feed_reply" || type == "feed_mention") {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("pref_comments", true)) return
            val content: String? = data["content"]
            val message = if (type == "feed_reply")
                    getString(R.string.push_comments_format, content)
                else
                    getString(R.string.push_mention_format, content)
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "spick.intent.action.PUSH_NOTIFICATION"
            intent.putExtra("type", type)
            intent.putExtra("feedId",
                data["feed_id"]?.toIntOrNull())
            showNotification(
                "spick",
                getString(R.string.app_name),
                message,
                intent)
            val count = prefs.getInt("push_count", 0)
            prefs.edit().putInt("push_count", count + 1).apply()
            val broadcastManager = LocalBroadcastManager.getInstance(this)
            val notification = Intent()
            notification.action = "spick.intent.action.PUSH_NOTIFICATION"
            broadcastManager.sendBroadcast(notification)
        } else if (type == "inquiry") {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("pref_my_inquiries", true)) return
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "spick.intent.action.PUSH_NOTIFICATION"
            intent.putExtra("type", type)
            showNotification(
                "spick",
                getString(R.string.app_name),
                getString(R.string.push_inquiry),
                intent)
            val count = prefs.getInt("push_count", 0)
            prefs.edit().putInt("push_count", count + 1).apply()
            val broadcastManager = LocalBroadcastManager.getInstance(this)
            val notification = Intent()
            notification.action = "spick.intent.action.PUSH_NOTIFICATION"
            broadcastManager.sendBroadcast(notification)
        } else if (type == "report") {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("pref_report", true)) return
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "spick.intent.action.PUSH_NOTIFICATION"
            intent.putExtra("type", type)
            showNotification(
                "spick",
                getString(R.string.app_name),
                getString(R.string.push_report),
                intent)
            val count = prefs.getInt("push_count", 0)
            prefs.edit().putInt("push_count", count + 1).apply()
            val broadcastManager = LocalBroadcastManager.getInstance(this)
            val notification = Intent()
            notification.action = "spick.intent.action.PUSH_NOTIFICATION"
            broadcastManager.sendBroadcast(notification)
        } else if (type == "following_news") {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (!prefs.getBoolean("pref_following_news", true)) return
            val message = getString(R.string.push_new_post, data["content"])
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "spick.intent.action.PUSH_NOTIFICATION"
            intent.putExtra("type", type)
            intent.putExtra("feedId", data["feed_id"]?.toIntOrNull())
            showNotification(
                "spick",
                getString(R.string.app_name),
                message,
                intent)
            val count = prefs.getInt("push_count", 0)
            prefs.edit().putInt("push_count", count + 1).apply()
            val broadcastManager = LocalBroadcastManager.getInstance(this)
            val notification = Intent()
            notification.action = "spick.intent.action.PUSH_NOTIFICATION"
            broadcastManager.sendBroadcast(notification)
        }
    }
}
