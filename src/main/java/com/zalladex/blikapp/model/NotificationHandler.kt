package com.zalladex.blikapp.model

import android.app.Notification
import android.content.Context
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.NotificationTarget
import com.phonegap.daka90new.R

object NotificationHandler {

    /**
     * Loads the bundled large drawable, not a downloaded image, with rounded corners into the
     * given views once Glide has decoded it, then posts the notification again under its id.
     */
    fun loadIntoNotification(context: Context, views: RemoteViews, notification: Notification, notificationId: Int) {
        val imageTarget = NotificationTarget(
            context,
            R.id.custom_notification_image,
            views,
            notification,
            notificationId
        )

        Glide.with(context)
            .asBitmap()
            .load(R.drawable.notification_large)
            .transform(RoundedCorners(16))
            .into(imageTarget)
    }
}
