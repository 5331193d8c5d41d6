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
     * given views once Glide has decoded it.
     */
    fun loadIntoNotification(context: Context, views: RemoteViews, notification: Notification) {
        val imageTarget = NotificationTarget(
            context,
            views,
            notification
        )

        Glide.with(context)
            .asBitmap()
            .load(R.drawable.notification_large)
            .transform(RoundedCorners())
            .into(imageTarget)
    }
}
