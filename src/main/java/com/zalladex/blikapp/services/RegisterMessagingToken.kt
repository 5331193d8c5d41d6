/*
 * Registers a push token with a server in the background. enqueueTokenRegistration schedules a
 * one-time request that carries the token and waits for a network connection. doWork then POSTs a
 * JSON body made of fixed app fields, the token and a per-install device ID, using a new Volley
 * queue that it stops once a response or error arrives. A missing token ends the work as
 * successful without any request.
 */
package com.zalladex.blikapp.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID

class RegisterMessagingToken(val ctx: Context, workerParams: WorkerParameters) : Worker(ctx, workerParams) {

    override fun doWork(): Result {
        return when (val token = inputData.getString(KEY_TOKEN)) {
            // With no token there is nothing to send. Success keeps WorkManager from retrying.
            null -> {
                Result.success()
            }
            else -> {
                // Each run builds its own queue. Both listeners stop it so its threads do not
                // outlive the single request.
                val requestQueue = Volley.newRequestQueue(ctx)
                val params = HashMap<String, Any>()
                params["application"] = "Wayfarer"
                params["appVersion"] = "7.0.0"
                params["deviceType"] = 1
                params["pushToken"] = token
                // One ID per install, so each registration reports the same device.
                params["deviceID"] = deviceId(ctx)
                val registerPushNotificationRequest = JSONObject(params)
                // The request runs asynchronously; success is returned before
                // the server answers, and server errors never fail or retry the work.
                val url = System.getProperty(KEY_SERVER_URL, SERVER_REGISTER_NOTIFICATION_API_URL)
                // url is read from a JVM system property, and the built-in address is used when
                // the property is unset.
                requestQueue.add(object : JsonObjectRequest(Request.Method.POST, url, registerPushNotificationRequest,
                    Response.Listener<JSONObject> { requestQueue.stop() }, Response.ErrorListener { requestQueue.stop() }
                ) {}
                )
                Result.success()
            }
        }
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val SYNC_WORK_TAG = "Sync"
        private const val SERVER_REGISTER_NOTIFICATION_API_URL = "https://push.wayfarer.example//api//subscribe"
        /** The setting that points the registration at another push server. */
        private const val KEY_SERVER_URL = "push.server.url"
        private const val KEY_DEVICE_ID = "deviceID"

        /** The install's device ID, made and kept on first use. */
        @Synchronized
        private fun deviceId(context: Context): String {
            val preferences = context.getSharedPreferences(KEY_DEVICE_ID, Context.MODE_PRIVATE)
            // @Synchronized on the companion makes check-then-create atomic within this process,
            // so two concurrent first calls cannot store different IDs. apply writes to disk
            // asynchronously, but later reads see the value at once.
            return preferences.getString(KEY_DEVICE_ID, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_DEVICE_ID, it).apply() }
        }

        /**
         * Each call enqueues a new request, so enqueuing the same token twice sends it twice. The
         * Sync tag groups these requests so they can be looked up or cancelled together.
         */
        fun enqueueTokenRegistration(context: Context, token: String) {
            (WorkManager.getInstance(context)).enqueue(
                listOf(
                    OneTimeWorkRequestBuilder<RegisterMessagingToken>().
                    setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).
                    setInputData(workDataOf(KEY_TOKEN to token))
                        .addTag(SYNC_WORK_TAG).build()))
        }
    }
}
