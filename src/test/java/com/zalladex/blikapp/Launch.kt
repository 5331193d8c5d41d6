package com.zalladex.blikapp

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalladex.blikapp.services.MessagingService
import com.zalladex.blikapp.services.RegisterMessagingToken
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start (see README): the host creates the app, opens its launcher activity and prints it. */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as BlikApp
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        val view = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)
        println("${activity.javaClass.simpleName}: \"${activity.title}\", a web view showing ${shadowOf(view as WebView).lastLoadedUrl ?: "no deal"}")

        val token = System.getProperty("push.token") ?: return
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
        Robolectric.setupService(MessagingService::class.java).onNewToken(token)
        val work = WorkManager.getInstance(app).getWorkInfosByTag(RegisterMessagingToken::class.java.name).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        Thread.sleep(3000) // Volley posts in the background.
    }
}
