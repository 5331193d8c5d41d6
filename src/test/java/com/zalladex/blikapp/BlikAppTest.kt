package com.zalladex.blikapp

import android.Manifest
import android.app.*
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.*
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.testing.*
import app.dialogs.DismissDialogListener
import com.bumptech.glide.Glide
import com.google.firebase.messaging.RemoteMessage
import com.phonegap.daka90new.R
import com.sun.net.httpserver.HttpServer
import com.zalladex.blikapp.services.*
import com.zalladex.blikapp.view.activities.MainActivity
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class BlikAppTest {
    private val app get() = RuntimeEnvironment.getApplication() as BlikApp
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val posted get() = manager.activeNotifications
    private val workManager get() = WorkManager.getInstance(app)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = LinkedBlockingQueue<String>()
    private val image get() = "http://127.0.0.1:${server.address.port}/deal.png"

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val png = File("src/main/res/drawable/notification_large.png").readBytes()
        server.createContext("/deal.png") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(png) } }
        server.createContext("/") {
            received.add("${it.requestMethod} ${it.requestURI} ${it.requestBody.reader().readText()}")
            it.sendResponseHeaders(404, -1)
        }
        server.start()
        System.setProperty("push.server.url", "http://127.0.0.1:${server.address.port}//api//subscribe")
    }

    @After
    fun tearDown() {
        server.stop(0)
        Glide.tearDown()
    }

    @Test
    fun startRegistersTheDealChannel() {
        val channel = manager.getNotificationChannel(ImageDownloadWorker.NOTIFICATION_CHANNEL_ID)
        assertEquals(listOf("Deals", "New deals with their picture", NotificationManager.IMPORTANCE_HIGH),
            listOf(channel.name, channel.description, channel.importance))
    }

    private fun push(image: String, url: String = "https://deals.example/1"): State {
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(RemoteMessage.Builder("deals")
            .addData("image", image).addData("url", url).addData("message", " Half price ").build())
        return finished(ImageDownloadWorker::class.java).last().state
    }

    private fun finished(worker: Class<*>): List<WorkInfo> {
        val work = { workManager.getWorkInfosByTag(worker.name).get() }
        repeat(200) { if (!work().all { it.state.isFinished }) Thread.sleep(25) }
        return work()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.image(id: Int) = findViewById<ImageView>(id)!!.drawable
    private val Notification.small get() = contentView.apply(app, FrameLayout(app))
    private val Notification.big get() = bigContentView.apply(app, FrameLayout(app))

    @Test
    fun dealIsPostedThenGlideRepostsItWithTheRoundedImage() {
        assertEquals(State.SUCCEEDED, push(image))
        val first = posted.single()
        val (small, big) = first.notification.small to first.notification.big
        assertEquals(listOf(ImageDownloadWorker.NOTIFICATION_CHANNEL_ID, "\u200FWayfarer", "\u200FHalf price", "\u200FWayfarer", "\u200F Half price "),
            listOf(first.notification.channelId, small.text(R.id.custom_notification_title), small.text(R.id.custom_notification_text),
                big.text(R.id.custom_expanded_title), big.text(R.id.custom_expanded_text)))
        assertNotNull(big.image(R.id.custom_expanded_big_image))

        repeat(200) { if (posted.single().notification === first.notification) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        val again = posted.single()
        assertEquals(first.id, again.id)
        assertNotNull(again.notification.small.image(R.id.custom_notification_image))
    }

    @Test
    fun blankImageFailsAndPostsNothing() {
        assertEquals(State.FAILED, push(" "))
        assertEquals(0, posted.size)
    }

    @Test
    fun failedDownloadPostsWithoutTheBigImage() {
        assertEquals(State.SUCCEEDED, push(image.replace("deal", "none")))
        assertNull(posted.single().notification.big.image(R.id.custom_expanded_big_image))
    }

    @Test
    fun withoutTheGrantNothingIsPosted() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(State.SUCCEEDED, push(image))
        assertEquals(0, posted.size)
    }

    @Test
    fun foregroundInfoIsTheLoadingNotification() {
        val info = TestListenableWorkerBuilder<ImageDownloadWorker>(app).build().foregroundInfoAsync.get()
        assertEquals(1000139, info.notificationId)
        assertEquals(app.getString(R.string.loading), info.notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun eachDealNotificationOpensItsOwnDeal() {
        push(image, "https://deals.example/1")
        push(image, "https://deals.example/2")
        val opened = posted.map {
            it.notification.contentIntent.send()
            val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            shadowOf(activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl
        }
        assertEquals(listOf("https://deals.example/1", "https://deals.example/2"), opened.sorted())
    }

    @Test
    fun dismissDialogListenerClosesTheDialogWhicheverButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (button in DialogInterface.BUTTON_NEUTRAL..DialogInterface.BUTTON_POSITIVE) {
            val dialog = AlertDialog.Builder(activity).setMessage("Deal").show()
            DismissDialogListener().onClick(dialog, button)
            assertFalse(dialog.isShowing)
        }
    }

    private fun register(token: String): JSONObject {
        Robolectric.setupService(MessagingService::class.java).onNewToken(token)
        val id = workManager.getWorkInfosByTag(RegisterMessagingToken::class.java.name).get().single { !it.state.isFinished }.id
        assertNull(received.poll(200, MILLISECONDS))
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val request = received.poll(10_000, MILLISECONDS)!!
        finished(RegisterMessagingToken::class.java)
        return JSONObject(request.removePrefix("POST //api//subscribe "))
    }

    @Test
    fun tokenIsPostedOnceTheNetworkIsThereWithOneDeviceIdPerInstall() {
        val body = register("token-1")
        assertEquals(listOf("token-1", "Wayfarer", "7.0.0", 1, true),
            listOf(body["pushToken"], body["application"], body["appVersion"], body["deviceType"], body.has("deviceID")))
        assertEquals(body["deviceID"], register("token-2")["deviceID"])
    }

    @Test
    fun missingTokenSucceedsWithoutRequest() {
        assertEquals(Result.success(), TestListenableWorkerBuilder<RegisterMessagingToken>(app).build().doWork())
        assertNull(received.poll(300, MILLISECONDS))
    }
}
