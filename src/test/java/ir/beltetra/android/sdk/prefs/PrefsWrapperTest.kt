/*
 * Checks PrefsWrapper's delegated properties against a single Robolectric application context. A
 * value written through one AppPrefs instance is read back through a fresh instance, which shows
 * it was stored and not just held in memory. A recording SharedPrefsListener shows which
 * assignments produce notifications. LiveData wrappers are checked for their starting value, their
 * write-through to storage and their skipping of equal values. Map delegates are checked for
 * whole-map replacement, for stored entries that cannot be read, and for nulls.
 */
package ir.beltetra.android.sdk.prefs

import android.content.Context
import androidx.lifecycle.Observer
import kotlin.reflect.KProperty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * J6: typed SharedPreferences properties, their LiveData and listeners.
 */
@RunWith(RobolectricTestRunner::class)
class PrefsWrapperTest {
    data class Profile(val name: String, val age: Int)

    /**
     * Every property is backed by the same preferences that a new AppPrefs(context) reads, which
     * is what the reload assertions rely on.
     */
    class AppPrefs(context: Context) : PrefsWrapper(context) {
        /**
         * The default of 3 is what an unset count returns, as checked before the first write.
         */
        var count by intPref(3)
        var ratio by floatPref()
        var flag by booleanPref()
        var big by longPref()
        /**
         * It is stored under "user_name", not "name", yet the listener still reports the property
         * name "name".
         */
        var name by stringPref(prefKey = "user_name")
        var tags by stringSetPref()
        var profile by pref<Profile>()
        /**
         * The delegate is held in its own field so a test can attach changedCallback to it; scores
         * then delegates to that same object.
         */
        val scoresDelegate = hashMapPrefs<Int, String>("scores")
        var scores by scoresDelegate
        val ordered by linkedHashMapPrefs<String, Int>()
        /**
         * Because prefKey is "count", this LiveData shares storage with count, so a value it sets
         * shows up as count in a later AppPrefs.
         */
        val countLive by liveData(intPref(prefKey = "count"))
        val nameLive by liveData(stringPref(prefKey = "user_name"))
        val orderedLive by liveData(linkedHashMapPrefs<String, Int>("ordered_live"))
    }

    /**
     * Each AppPrefs in these tests wraps this one application context.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun propertiesPersistUnderTheirKeysAndListenersHearEveryAssignment() {
        val prefs = AppPrefs(context)
        val heard = mutableListOf<String>()
        prefs.addListener(object : PrefsWrapper.SharedPrefsListener {
            override fun onSharedPrefChanged(property: KProperty<*>) {
                heard.add(property.name)
            }
        })
        assertEquals(3, prefs.count)
        prefs.count = 7
        // The second, equal assignment is still reported, which is why "count" appears twice in
        // the list of keys the listener heard.
        prefs.count = 7
        prefs.ratio = 1.5f
        prefs.flag = true
        prefs.big = 1L shl 40
        prefs.name = "Sara"
        prefs.tags = setOf("a", "b")
        prefs.profile = Profile("Ali", 30)
        // Changing these maps in place persists them, yet neither scores nor ordered appears in
        // the list the listener heard.
        prefs.scores[1] = "one"
        prefs.ordered["z"] = 1
        prefs.ordered["a"] = 2

        val reloaded = AppPrefs(context)
        assertEquals(7, reloaded.count)
        assertEquals(1.5f, reloaded.ratio)
        assertEquals(true, reloaded.flag)
        assertEquals(1L shl 40, reloaded.big)
        assertEquals("Sara", reloaded.prefs.getString("user_name", null))
        assertEquals(setOf("a", "b"), reloaded.tags)
        assertEquals(Profile("Ali", 30), reloaded.profile)
        assertEquals(mapOf(1 to "one"), reloaded.scores)
        // A linked map keeps insertion order through storage: "z" was added before "a" and reloads
        // in that order.
        assertEquals(listOf("z", "a"), reloaded.ordered.keys.toList())
        assertEquals(listOf("count", "count", "ratio", "flag", "big", "name", "tags", "profile"), heard)
    }

    @Test
    fun liveDataStartsFromStorageStoresWhatIsSetAndSkipsEqualValues() {
        AppPrefs(context).count = 5
        val prefs = AppPrefs(context)
        val seen = mutableListOf<Int>()
        val live = prefs.countLive
        // observeForever delivers the stored 5 at once. Setting 5 again is skipped and 9 is
        // delivered, which gives [5, 9].
        live.observeForever(Observer { seen.add(it) })
        live.value = 5
        live.value = 9
        assertEquals(listOf(5, 9), seen)
        assertEquals(9, AppPrefs(context).count)

        val name = prefs.nameLive
        // No name has been stored, so the string LiveData starts as null rather than an empty
        // string.
        assertNull(name.value)
        name.value = "Reza"
        assertEquals("Reza", AppPrefs(context).name)

        val maps = mutableListOf<Map<String, Int>>()
        prefs.orderedLive.observeForever(Observer { maps.add(LinkedHashMap(it)) })
        // Putting an entry into the current map value stores it and notifies observers, so a
        // second emission {k=1} follows the first empty one.
        prefs.orderedLive.value!!["k"] = 1
        assertEquals(listOf(emptyMap(), mapOf("k" to 1)), maps)
    }

    @Test
    fun mapPrefsReplaceOnceSkipUnreadableKeysAndHandleNulls() {
        val prefs = AppPrefs(context)
        var changes = 0
        prefs.scoresDelegate.changedCallback = { changes++ }
        // Assigning a whole map fires changedCallback once, not once for each of its two entries.
        prefs.scores = hashMapOf(2 to "two", 3 to "three")
        assertEquals(1, changes)
        assertEquals(mapOf(2 to "two", 3 to "three"), AppPrefs(context).scores)

        // The raw store for these properties is the file packageName + ".Prefs". Here a map is
        // written as a JSON array of k/v objects, and "{broken" is not valid JSON.
        context.getSharedPreferences(context.packageName + ".Prefs", Context.MODE_PRIVATE).edit()
            .putString("scores", """[{"k":null,"v":"lost"},{"k":4,"v":null}]""").putString("profile", "{broken").commit()
        val reloaded = AppPrefs(context)
        // The entry with a null key is skipped. The entry with key 4 keeps its null value.
        assertEquals(mapOf(4 to null), reloaded.scores)
        // A stored value that Gson cannot parse reads back as null rather than throwing.
        assertNull(reloaded.profile)
        // Assigning null is stored, and a later instance reads null back.
        reloaded.name = null
        assertNull(AppPrefs(context).name)
    }
}
