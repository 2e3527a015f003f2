/*
 * Runs PushAmpWorker by hand under Robolectric and checks when it posts a notification and when it
 * stores a message in SharedPref's push cache. Inbox messages arrive from a TestBroker on the
 * user's inbox topic. displayMessage is also called directly to test the dynamic-config hour
 * window and the expiry of what is cached. The cache helpers are checked for expiry, for updates
 * made only when asked, and for an unreadable store. Before each test a core starts with a window
 * that allows every hour, so a failed display comes from the case being tested rather than the
 * clock.
 */
package sdk.main.core

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.gojek.mqtt.client.MqttClient
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J5: the push amplifier turns inbox messages into notifications, or caches them.
 */
@RunWith(RobolectricTestRunner::class)
class PushAmpTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var core: CoreInternal

    @Before
    fun start() {
        resetSdk()
        core = CoreInternal.sharedInstance().init(testConfig().apply { appKey = "Af8=" })
        // A window from -1 to 24 contains every hour of the day.
        allowHours(-1, 24)
    }

    @After
    fun stop() = resetSdk()

    /**
     * Writes the hour window as the dynamic config JSON that the display check reads.
     */
    private fun allowHours(from: Int, to: Int) = core.config_.sharedPref.setDynamicConfigValues("""{"pushAmpDDFrom":$from,"pushAmpDDTo":$to}""")

    /**
     * Builds WorkerParameters by hand on one executor. The progress and foreground updaters throw,
     * so any use of them would fail the test.
     */
    private fun worker(): PushAmpWorker {
        val executor = Executors.newSingleThreadExecutor()
        val progress = ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() }
        val foreground = ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() }
        return PushAmpWorker(
            app,
            WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
                Dispatchers.Unconfined, WorkManagerTaskExecutor(executor), DefaultWorkerFactory, progress, foreground
            )
        )
    }

    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun title(notification: Notification) = notification.extras.getString(Notification.EXTRA_TITLE)

    /**
     * Defaults to an unshown entry that expires a minute from now, carrying id and title fields in
     * its data.
     */
    private fun cache(id: String, expDate: Date = Date(System.currentTimeMillis() + 60_000), showed: Boolean = false) =
        PushAmpCacheMessage(id, showed, expDate, mutableMapOf("id" to id, "title" to "cached $id"))

    @Test
    fun inboxMessagesBecomeANotificationThenAreCached() {
        // The user id is set before the worker starts, so the worker subscribes to the "Uu1" inbox
        // topic.
        core.setUserId("u1")
        TestBroker().use { broker ->
            val worker = worker()
            worker.doWork()
            val topic = "IN_BOX/511/Uu1"
            waitUntil { topic in broker.subscribedTopics }
            // The first two publishes cannot become messages, being invalid JSON and missing an
            // id. Of the three valid ones, only p1 is shown; p2 and p3 are cached.
            broker.publish(topic, "not json")
            broker.publish(topic, """{"data":{"title":"no id"}}""")
            broker.publish(topic, """{"data":{"id":"p1","title":"Hello","message":"World"},"time_to_live":3600}""")
            broker.publish(topic, """{"data":{"id":"p2","title":"Later"},"time_to_live":3600}""")
            broker.publish(topic, """{"data":{"id":"p3","title":"Last"},"time_to_live":3600}""")
            // p3 is the last publish, so once it is cached all earlier ones have been handled.
            waitUntil { SharedPref.getCachedPushMessage("p3", app) != null }
            assertEquals(listOf("Hello"), notifications().map { title(it) })
            assertEquals("INT_TMP_MARKETING_AMPLIFIER", notifications().single().channelId)
            val expiresIn = SharedPref.getCachedPushMessage("p2", app).expDate.time - System.currentTimeMillis()
            // A time_to_live of 3600 seconds gives an expiry about 3,600,000 ms ahead; the lower
            // bound leaves 10 s for the test to run.
            assertTrue(expiresIn in 3_590_000..3_600_000)
            assertEquals(setOf("p2", "p3"), SharedPref.getCachedPushMessages(app).keys)
            assertTrue(logLines().any { it.startsWith("[PUSH_AMP] parsing message failed") })
            // The worker's private client is disconnected by reflection before the broker closes.
            PushAmpWorker::class.java.getDeclaredField("mqttClient").apply { isAccessible = true }.let { (it.get(worker) as MqttClient).disconnect() }
        }
    }

    @Test
    fun messagesAreShownOnlyInsideTheAllowedHoursAndOncePerRun() {
        // 28 × 24 × 3600 × 1000 = 2,419,200,000 ms, the expiry expected for cached messages that
        // had no numeric time-to-live.
        val day = 28L * 24 * 3600 * 1000
        // Each call uses a new worker. Only this first call, made inside the allowed hours, posts
        // a notification.
        assertTrue(worker().displayMessage(mutableMapOf("id" to "a", "title" to "A"), null, false, app))
        assertFalse(worker().displayMessage(mutableMapOf("id" to "b"), "soon", true, app))
        allowHours(23, 0)
        // With the window set to 23..0 the message is not shown, and its 60.0 lifetime makes it
        // expire within 60 s.
        assertFalse(worker().displayMessage(mutableMapOf("id" to "c"), 60.0, false, app))
        // With an empty dynamic config the message is not shown either; it is cached like "b" with
        // the 28-day expiry.
        core.config_.sharedPref.setDynamicConfigValues("")
        assertFalse(worker().displayMessage(mutableMapOf("id" to "d"), null, false, app))
        assertEquals(listOf("A"), notifications().map { title(it) })
        val expiries = SharedPref.getCachedPushMessages(app).mapValues { it.value.expDate.time - System.currentTimeMillis() }
        assertEquals(setOf("b", "c", "d"), expiries.keys)
        assertTrue(expiries["b"]!! > day - 60_000 && expiries["d"]!! > day - 60_000 && expiries["c"]!! <= 60_000)
    }

    @Test
    fun aRunShowsOneCachedMessageFirstAndOnlyOnce() {
        // An entry already marked as shown is passed over; the run displays "new" and marks it
        // shown, which leaves no unshown entry to return.
        SharedPref.addCachedPushMessage(cache("old", showed = true), app, false)
        SharedPref.addCachedPushMessage(cache("new"), app, false)
        worker().doWork()
        waitUntil { notifications().isNotEmpty() }
        assertEquals(listOf("cached new"), notifications().map { title(it) })
        assertTrue(SharedPref.getCachedPushMessage("new", app).showed)
        assertNull(SharedPref.getACachedPushMessage(app))
    }

    @Test
    fun theCacheKeepsUnexpiredMessagesUpdatesOnlyWhenAskedAndDropsAnUnreadableStore() {
        // An entry whose expiry is Date(0) is dropped on read, and adding an id already present
        // with false keeps the existing entry.
        SharedPref.addCachedPushMessage(cache("gone", Date(0)), app, false)
        SharedPref.addCachedPushMessage(cache("kept"), app, false)
        SharedPref.addCachedPushMessage(cache("kept", showed = true), app, false)
        assertFalse(SharedPref.getCachedPushMessage("kept", app).showed)
        assertNull(SharedPref.getCachedPushMessage("gone", app))
        assertEquals(setOf("kept"), SharedPref.getCachedPushMessages(app).keys)
        // Passing true replaces the stored entry, so showed becomes true.
        SharedPref.addCachedPushMessage(cache("kept", showed = true), app, true)
        assertTrue(SharedPref.getCachedPushMessage("kept", app).showed)

        // Once the stored JSON is unreadable, reading the cache gives null. Adding to it
        // afterwards leaves an empty map, and "next" is not in it.
        SharedPref.createPreferencesPush(app).edit().putString("CACHED_PUSH_MESSAGES", "{broken").commit()
        assertNull(SharedPref.getCachedPushMessages(app))
        SharedPref.addCachedPushMessage(cache("next"), app, false)
        assertEquals(emptyMap<String, PushAmpCacheMessage>(), SharedPref.getCachedPushMessages(app))
    }
}
