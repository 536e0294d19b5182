/*
 * Copies the files whose names are listed in the "outfit" and "coordi" tables of the app's
 * closet.db database from app-private storage into DCIM/StylePick, with a foreground progress
 * notification. The database is read in full and closed before any copying begins. Copied paths
 * are then handed to the media scanner, the notification is marked done, and the same
 * EXPORT_FINISHED local broadcast as ExportService is sent. The intent's contents are never read.
 */
package com.fenlatra.spick.service

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import com.fenlatra.spick.R
import java.io.File
import java.io.FileOutputStream
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class PreviousExportService : IntentService("previous_export_service") {

    override fun onHandleIntent(intent: Intent?) {
        val dbFile = getDatabasePath("closet.db")
        // Without the database the service returns before showing any notification or sending the
        // broadcast.
        if (!dbFile.exists()) return

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "stylepick_channel",
                "Export Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.vibrationPattern = longArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
            channel.enableLights(false)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
            NotificationCompat.Builder(this, channel.id)
        } else
            NotificationCompat.Builder(this, "stylepick_channel")
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(
            getString(R.string.export_spick))
        builder.setContentIntent(PendingIntent.getActivity(
            this, 0, Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        builder.setOnlyAlertOnce(true)

        // Id 1587 differs from ExportService's 1588, so the two progress notifications never
        // replace each other.
        startForeground(1587, builder.build())

        val directory =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StylePick")

        if (!directory.exists()) directory.mkdirs()

        val filenames = ArrayList<String>()

        // Each queried table must have a "filename" column, and every row of both tables is read.
        val db =
            SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        db.query(
            "outfit", null, null, null, null, null, null)?.use {
            while (it.moveToNext()) {
                filenames.add(it.getString(it.getColumnIndex("filename")))
            }
        }
        db.query(
            "coordi", null, null, null, null, null, null)?.use {
            while (it.moveToNext()) {
                filenames.add(it.getString(it.getColumnIndex("filename")))
            }
        }
        // The database is closed before copying starts, so it is not held open during the file
        // work.
        db.close()

        val paths = ArrayList<String>()

        // Names skipped for missing files still count here: with 4 listed and 1 missing, the bar
        // ends at 3 of 4 before it is cleared.
        val count = filenames.size
        var progress = 0

        // openFileInput reads from the app's private files directory. A listed file that is missing
        // is skipped, as openFileInput would throw on it and stop the remaining copies.
        filenames.forEach { filename ->
            if (!getFileStreamPath(filename).exists()) return@forEach
            // openFileInput accepts only a plain file name, so a stored name containing a path
            // separator throws.
            openFileInput(filename).use { fis ->
                val file = File(directory, filename)
                // The path is recorded before the copy begins.
                paths.add(file.toString())
                // An existing file of the same name is truncated and rewritten by the stream
                // below.
                if (!file.exists()) file.createNewFile()
                FileOutputStream(file).use { fos ->
                    val buffer = ByteArray(4096)
                    var len = fis.read(buffer)
                    while (len > 0) {
                        fos.write(buffer, 0, len)
                        len = fis.read(buffer)
                    }
                }
                // Progress advances only for files actually copied, inside the use block.
                progress++
                builder.setProgress(count, progress, false)
                builder.setVibrate(LongArray(0))
                notificationManager.notify(1587, builder.build())
            }
        }

        // Starts the scan without waiting for it to finish.
        MediaScannerConnection.scanFile(this, paths.toTypedArray(), null, null)

        builder.setProgress(0, 0, false)
        builder.setContentText(getString(R.string.done))
        notificationManager.notify(1587, builder.build())

        // The receiver that listens for ExportService's finish gets this same action and extra.
        val broadcast = Intent()
        broadcast.action = "spick.intent.action.EXPORT_FINISHED"
        broadcast.putExtra("result", getString(R.string.export_complete))
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
