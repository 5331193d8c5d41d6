/*
 * Application class that, on Android 8.0 and later, registers one notification channel at process
 * start, using localized strings for its name and description. It also gives WorkManager a default
 * configuration for when WorkManager starts on demand.
 */
package com.zalladex.blikapp

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.Configuration
import com.phonegap.daka90new.R
import compat.NotificationChannels

class BlikApp : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration the first time it is asked for.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val context: Context = applicationContext

        // Channels exist only from API 26 (O). On older versions notifications need no channel, so
        // this block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName: String = context.getString(R.string.channel_name)
            val channelDescription: String = context.getString(R.string.channel_description)

            NotificationChannels.prepare()
            val channel =
                NotificationChannels.create(channelName)
            channel.description = channelDescription

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Registering a channel that already exists only updates its name and description, so
            // running this on every launch does no harm.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
