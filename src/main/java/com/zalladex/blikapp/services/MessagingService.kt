package com.zalladex.blikapp.services

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives the deal pushes and push tokens from Firebase Cloud Messaging. */
class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        WorkManager.getInstance(this).enqueue(
            OneTimeWorkRequestBuilder<ImageDownloadWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(workDataOf(
                    ImageDownloadWorker.KEY_IMAGE_URL to data["image"],
                    ImageDownloadWorker.KEY_URL to data["url"],
                    ImageDownloadWorker.KEY_NOTIFICATION_MESSAGE to data["message"]))
                .build())
    }

    override fun onNewToken(token: String) {
        RegisterMessagingToken.enqueueTokenRegistration(this, token)
    }
}
