/*
 * Downloads every outfit image and coordi set image named by URL in the two parcelable lists of
 * the start intent into DCIM/StylePick, while a foreground notification shows the progress. Each
 * item is handled in turn by the same fetch-and-copy steps, and each one advances a shared
 * progress counter whether or not it was saved. Only files that were written in full go into
 * paths, which is handed to the media scanner at the end. The notification is then marked done,
 * and a local EXPORT_FINISHED broadcast with a "result" message tells in-process receivers that
 * the run is over.
 */
package com.fenlatra.spick.service

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import app.model.ClosetOutfit
import app.model.CoordiSet
import app.model.Outfit
import com.fenlatra.spick.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the blocking
 * network reads below stay off the main thread.
 */
class ExportService : IntentService("export_service") {

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        // Both "categorys" and "coordis" must be present; if either is missing, the method returns
        // before any notification, file or broadcast is made.
        val categories = intent.getParcelableArrayListExtra<Outfit>("categorys")
        categories ?: return
        val coordis = intent.getParcelableArrayListExtra<CoordiSet>("coordis")
        coordis ?: return
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older versions just pass the id to the
        // compat builder.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "stylepick_channel",
                "Export Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            // Low importance, disabled vibration and an all-zero pattern keep the frequent
            // progress updates from buzzing or flashing.
            channel.vibrationPattern = longArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
            channel.enableLights(false)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
            NotificationCompat.Builder(this, channel.id)
        } else
            NotificationCompat.Builder(this, "stylepick_channel")
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(getString(R.string.export_spick))
        builder.setContentIntent(PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // Every progress update re-posts under the same id, and this flag makes only the first
        // post alert.
        builder.setOnlyAlertOnce(true)

        // 1588 is the id reused by every later notify call, so those calls update this foreground
        // notification instead of adding new ones.
        startForeground(1588, builder.build())

        // Outfits from all categories are joined into one list; an empty category adds nothing.
        val outfits = ArrayList<ClosetOutfit>()
        categories.forEach {
            outfits.addAll(it.outfits)
        }

        val paths = ArrayList<String>()

        // This is the progress maximum: 3 outfits across categories plus 2 coordis give 5, and
        // progress reaches 5 after the last item even if some downloads failed.
        val count = outfits.size + coordis.size
        var progress = 0

        // Both loops write into this one folder, created before the first download.
        val directory =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StylePick")
        if (!directory.exists()) directory.mkdirs()

        outfits.forEach {
            // The name is guessed from the URL and its extension, so two URLs that end in the same
            // file name map to one file, and the later download overwrites the earlier.
            val filename = URLUtil.guessFileName(
                it.imageUrl,
                null,
                MimeTypeMap.getFileExtensionFromUrl(it.imageUrl)
            )
            val file = File(directory.absolutePath, filename)

            val conn = URL(it.imageUrl).openConnection() as HttpURLConnection
            try {
                // Reading responseCode makes the request; a reply other than 200 writes no file
                // and adds no path, but still counts toward progress.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    FileOutputStream(file).use { fos ->
                        conn.inputStream.use { inputStream ->
                            val buffer = ByteArray(4096)
                            // Copies in 4096-byte chunks until read returns -1 at end of stream.
                            var len = inputStream.read(buffer)
                            while (len > 0) {
                                fos.write(buffer, 0, len)
                                len = inputStream.read(buffer)
                            }
                            // The path is recorded only after the whole body has been written.
                            paths.add(file.absolutePath)
                        }
                    }
                }
            } catch (e: IOException) {
                // An unreachable item is skipped like a failed reply.
                e.printStackTrace()
            } finally {
                // Runs after success, a non-200 reply and an IOException alike, so each connection
                // is released before the next item.
                conn.disconnect()
            }
            // Progress advances once per item, whatever the outcome, and the notification is
            // re-posted with the new value.
            progress++
            builder.setProgress(count, progress, false)
            builder.setVibrate(LongArray(0))
            notificationManager.notify(1588, builder.build())
        }

        // coordi.name is used as the image URL and goes through the same fetch-and-copy steps as
        // an outfit.
        coordis.forEach {coordi ->
            val filename = URLUtil.guessFileName(
                coordi.name,
                null,
                MimeTypeMap.getFileExtensionFromUrl(coordi.name)
            )
            val file = File(directory.absolutePath, filename)

            val conn = URL(coordi.name).openConnection() as HttpURLConnection
            try {
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    FileOutputStream(file).use { fos ->
                        conn.inputStream.use { inputStream ->
                            val buffer = ByteArray(4096)
                            var len = inputStream.read(buffer)
                            while (len > 0) {
                                fos.write(buffer, 0, len)
                                len = inputStream.read(buffer)
                            }
                            paths.add(file.absolutePath)
                        }
                    }
                }
            } catch (e: IOException) {
                // An unreachable item is skipped like a failed reply.
                e.printStackTrace()
            } finally {
                conn.disconnect()
            }
            progress++
            builder.setProgress(count, progress, false)
            builder.setVibrate(LongArray(0))
            notificationManager.notify(1588, builder.build())
        }

        // With null MIME types and a null callback the scan is started without waiting for a
        // result; an empty paths array scans nothing.
        MediaScannerConnection.scanFile(this, paths.toTypedArray(), null, null)

        // A maximum of 0 removes the progress bar, and the same id makes the done text replace the
        // progress notification.
        builder.setProgress(0, 0, false)
        builder.setContentText(getString(R.string.done))
        notificationManager.notify(1588, builder.build())

        // PreviousExportService sends this same action, so one receiver is told when either export
        // finishes.
        val broadcast = Intent()
        broadcast.action = "spick.intent.action.EXPORT_FINISHED"
        broadcast.putExtra("result", getString(R.string.export_complete))
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
