/*
 * Background worker that turns a push payload (image URL, deal URL and message) into a custom
 * right-to-left notification. doWork checks the input and calls showImageNotification, which
 * downloads the image, builds collapsed and expanded RemoteViews and posts them under an id taken
 * from the work id. Tapping the notification restarts MainActivity in a fresh task, with the deal
 * URL as an extra. After posting, NotificationHandler puts a bundled image into the collapsed view
 * and reposts the same id.
 */
package com.zalladex.blikapp.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.zalladex.blikapp.model.NotificationHandler
import com.zalladex.blikapp.view.activities.MainActivity
import com.phonegap.daka90new.R
import java.net.HttpURLConnection
import java.net.URL

class ImageDownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {

        val imageUrl = inputData.getString(KEY_IMAGE_URL)
        val dealUrl = inputData.getString(KEY_URL)
        val message = inputData.getString(KEY_NOTIFICATION_MESSAGE)

        // A blank or missing image URL fails the work. A missing deal URL or message is allowed:
        // the message then shows as empty text.
        if (imageUrl.isNullOrBlank()) {
            return Result.failure()
        }

        return try {
            showImageNotification(
                dealUrl = dealUrl,
                message = message,
                imageUrl = imageUrl
            )
            Result.success()
        } catch (e: Exception) {
            // Only errors from building or posting the notification get here. Download errors are
            // caught inside showImageNotification.
            Result.failure()
        }
    }

    /**
     * Supplies the notification shown when this work runs in the foreground: a plain loading
     * notification under a fixed id, with service type 0.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val context = applicationContext
        val notification = NotificationCompat.Builder(
            context,
            NOTIFICATION_CHANNEL_ID
        )
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(context.getString(R.string.loading))
            .build()

        return ForegroundInfo(DOWNLOAD_IMAGE_NOTIFICATION_ID, notification, 0)
    }

    fun showImageNotification(dealUrl: String?, message: String?, imageUrl: String) {
        var bitmap: Bitmap? = null
        try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()

            val inputStream = connection.inputStream
            // use closes the stream and finally disconnects even if decoding throws. decodeStream
            // returns null for data it cannot decode, which leaves bitmap null.
            bitmap = try { inputStream.use { BitmapFactory.decodeStream(it) } } finally { connection.disconnect() }

        } catch (e: Exception) {
            // On failure the notification is shown without the big image.
            e.printStackTrace()
        }

        val context = applicationContext
        // Each deal gets a notification id of its own, taken from this work's id.
        val notificationId = id.hashCode()
        val resultIntent = Intent(context, MainActivity::class.java)
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK drops
        // any existing task, so MainActivity starts fresh with this extra.
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        resultIntent.putExtra(EXTRA_DEAL_URL_KEY, dealUrl)

        // The notification id as request code gives each notification a PendingIntent of its
        // own, so each keeps its own deal URL.
        val resultPendingIntent: PendingIntent? = PendingIntent.getActivity(
            context, notificationId, resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val smallViews =
            RemoteViews(context.packageName, R.layout.custom_notification_rtl).apply {
                // The U+200F right-to-left mark makes each text run right-to-left, even when it
                // begins with Latin characters or is empty.
                setTextViewText(R.id.custom_notification_title, "\u200F" + context.getString(R.string.app_name))
                setTextViewText(R.id.custom_notification_text, "\u200F${message?.trim() ?: ""}")
            }

        val expandedViews =
            RemoteViews(context.packageName, R.layout.custom_notification_expanded_rtl).apply {
                setTextViewText(R.id.custom_expanded_title, "\u200F" + context.getString(R.string.app_name))
                // Unlike the collapsed text, the message here is not trimmed. When bitmap is null,
                // the image view keeps whatever its layout sets.
                setTextViewText(R.id.custom_expanded_text, "\u200F${message ?: ""}")
                bitmap?.let { setImageViewBitmap(R.id.custom_expanded_big_image, it) }
            }

        // DecoratedCustomViewStyle wraps both custom views in the system header. Priority and
        // sound take effect only below Android 8.0, where no channel governs them.
        val notificationBuilder =
            NotificationCompat.Builder(
                context,
                NOTIFICATION_CHANNEL_ID
            )
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.color_notification))
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(smallViews)
                .setCustomBigContentView(expandedViews)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)

        val notificationManagerCompat =
            NotificationManagerCompat.from(context)
        // Without POST_NOTIFICATIONS granted, nothing is posted, and doWork still reports success.
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED) {
            notificationManagerCompat.notify(
                notificationId,
                notificationBuilder.build()
            )

            // A second Notification is built from the same builder so the Glide target can repost
            // it under the same id, replacing the first once the image is ready.
            try {
                val notification = notificationBuilder.build()
                NotificationHandler.loadIntoNotification(context, smallViews, notification, notificationId)
            } catch (e: Exception) {
                // Image loading failures are ignored; the notification is already shown.
            }
        }
    }

    companion object {
        const val KEY_IMAGE_URL = "KEY_IMAGE_URL"
        const val KEY_URL = "KEY_URL"
        const val KEY_NOTIFICATION_MESSAGE = "KEY_NOTIFICATION_MESSAGE"
        const val NOTIFICATION_CHANNEL_ID = "kill_deal_channel_id"
        const val EXTRA_DEAL_URL_KEY = "com.zalladex.blikapp.deal_url"
        /**
         * The fixed id of the loading notification, kept apart from the per-work ids of deal
         * notifications.
         */
        private const val DOWNLOAD_IMAGE_NOTIFICATION_ID = 1000139
    }
}
