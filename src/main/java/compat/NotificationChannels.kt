package compat

import android.app.NotificationChannel
import android.app.NotificationManager
import com.zalladex.blikapp.services.ImageDownloadWorker

object NotificationChannels {

    /** Nothing to ready: create() builds the channel whole. */
    fun prepare() {
    }

    /** The deal channel; high importance matches the deals' PRIORITY_HIGH. */
    fun create(name: String): NotificationChannel =
        NotificationChannel(ImageDownloadWorker.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
}
