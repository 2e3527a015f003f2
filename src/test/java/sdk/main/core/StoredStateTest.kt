/*
 * Starts a fresh SDK for each test, with an optional storage size limit in kilobytes. Events are
 * recorded through core.events() or through SharedPref.addEvent, then read back with eventsList,
 * which returns them oldest first. It also checks user and device ids after a restart, eviction by
 * event count and by storage size, removal of events and skipping of stored entries that cannot be
 * read.
 */
package sdk.main.core

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J7: SharedPref keeps the recorded events and the SDK's preferences.
 */
@RunWith(RobolectricTestRunner::class)
class StoredStateTest {
    private lateinit var core: CoreInternal
    private val store get() = core.config_.sharedPref

    /**
     * Resets and initialises again, so any SharedPref state seen afterwards was reloaded from
     * storage.
     */
    private fun start(maxFileSizeKb: Int = 0) {
        resetSdk()
        core = CoreInternal.sharedInstance().init(testConfig().apply { sdkLocalStorageMaxFileSize = maxFileSizeKb })
    }

    @Before
    fun setUp() = start()

    @After
    fun tearDown() = resetSdk()

    @Test
    fun recordedEventsAndPreferencesAreKept() {
        val details = ir.beltetra.android.sdk.UserDetails(JSONObject("""{"name":"Sara"}"""))
        // The segmentation values are split by type into separate maps: String, Int, Double, Long,
        // Boolean and JSONObject.
        core.events().recordEvent(
            "buy",
            mapOf("item" to "book", "count" to 2, "price" to 9.5, "big" to (1L shl 40), "gift" to true, "extra" to JSONObject("""{"a":1}""")),
            details
        )
        core.setUserId("u1")
        val event = store.eventsList().single()
        assertEquals("buy", event.key)
        assertEquals(mapOf("item" to "book"), event.segmentation)
        assertEquals(mapOf("count" to 2), event.segmentationInt)
        assertEquals(mapOf("price" to 9.5), event.segmentationDouble)
        assertEquals(mapOf("big" to (1L shl 40)), event.segmentationLong)
        assertEquals(mapOf("gift" to true), event.segmentationBoolean)
        assertEquals(1, event.segmentationObject["extra"]!!.getInt("a"))
        assertEquals("Sara", event.userDetails.toJSON().getString("name"))
        assertEquals("u1", core.userId)
        // After a restart the user id and device id are the same as before.
        start()
        assertEquals("u1", core.userId)
        assertEquals(DEVICE_ID, core.deviceID)
        core.setUserId(null)
        assertNull(core.userId)
    }

    @Test
    fun eventsAreEvictedOldestFirstAtTheCountLimitAndRemovedByEquality() {
        // The last argument is the timestamp. The event added second has the earlier time (1000
        // ms), so it is listed first.
        store.addEvent("month later", null, null, null, null, null, null, null, null, 3_000_000_000L)
        store.addEvent("first", null, null, null, null, null, null, null, null, 1_000L)
        assertEquals(listOf("first", "month later"), store.eventsList().map { it.key })
        // 2 + 101 = 103 events against a limit of 100. The three oldest, "first", "month later"
        // and e0, are evicted, which leaves e1 to e100.
        repeat(101) { core.events().recordEvent("e$it", null, null) }
        val events = store.eventsList()
        assertEquals(100, events.size)
        assertEquals("e1", events.first().key)
        assertEquals("e100", events.last().key)

        // The event passed in was read back from storage, and removal finds the stored copy by
        // equality.
        store.removeEvents(listOf(events.first()))
        assertEquals("e2", store.eventsList().first().key)
    }

    @Test
    fun eventsAreEvictedPastTheStorageSizeLimitAndUnreadableOnesDropped() {
        start(maxFileSizeKb = 1)
        // With a 1 KB limit, forty padded events do not all fit. Older ones are evicted, and the
        // newest survives.
        repeat(40) { core.events().recordEvent("event number $it", mapOf("padding" to "x".repeat(40)), null) }
        val keys = store.eventsList().map { it.key }
        assertTrue(keys.size < 40)
        assertEquals("event number 39", keys.last())

        // Events are stored joined by ":::" under EVENTS in INTRACK_STORE. The unreadable entry
        // added here is skipped when the list is read.
        val raw = store.events().joinToString(":::") + ":::not json"
        core.config_.context.getSharedPreferences("INTRACK_STORE", 0).edit().putString("EVENTS", raw).commit()
        assertEquals(keys, store.eventsList().map { it.key })
    }
}
