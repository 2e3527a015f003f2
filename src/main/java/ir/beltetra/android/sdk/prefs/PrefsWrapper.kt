/*
 * Maps Kotlin delegated properties onto one private SharedPreferences file, so reading a property
 * reads storage and assigning it writes storage with an asynchronous apply. Each factory returns a
 * NonNullPrefDelegate or NullablePrefDelegate whose operators fix the storage key on first access
 * and hand off to typed key-based getValue/setValue overrides. Assignments through a property also
 * notify the registered SharedPrefsListeners. Maps are held as one live in-memory instance whose
 * changes are written back as a JSON list of key-value wrappers. The LiveData delegates wrap any
 * of these, seeding a MutableLiveData from storage on first access and writing later differing
 * values back to the same key.
 */
package ir.beltetra.android.sdk.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import sdk.main.core.ext.fromJson
import sdk.main.core.ext.setOrPostValue
import kotlin.reflect.KProperty

/**
 * Subclasses declare their properties with the factories below; context is used only to open the
 * preferences file, whose name defaults to the package name plus ".Prefs", e.g.
 * com.example.app.Prefs.
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class PrefsWrapper(
    private var context: Context,
    private val sharedPreferencesName: String = context.packageName + ".Prefs"
) {

    /**
     * Receives the KProperty of a property assigned through a delegate's setter operator; writes
     * made through the LiveData delegates, or by mutating a map delegate's live map, do not reach
     * it.
     */
    interface SharedPrefsListener {
        fun onSharedPrefChanged(property: KProperty<*>)
    }

    /**
     * Kept in registration order and not deduplicated, so a listener added twice is called twice
     * per change and removeListener drops only one copy.
     */
    private val listeners: MutableList<SharedPrefsListener> = ArrayList()

    /**
     * Opened on first access rather than at construction; every delegate reads and writes through
     * this single instance.
     */
    val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
    }

    fun addListener(sharedPrefsListener: SharedPrefsListener) =
        listeners.add(sharedPrefsListener)

    fun removeListener(sharedPrefsListener: SharedPrefsListener) =
        listeners.remove(sharedPrefsListener)

    fun clearListeners() = listeners.clear()

    /**
     * Runs synchronously on the assigning thread, after the write has been queued with apply.
     */
    private fun onPrefChanged(property: KProperty<*>) {
        listeners.forEach {
            it.onSharedPrefChanged(property)
        }
    }

    /**
     * Keeps one map instance that every read returns, so callers can mutate it in place; it is
     * filled from storage on the first getValue and rewritten in full after each change. typeToken
     * must describe ArrayList<JsonMapWrapper<Key, Value>>, as hashMapPrefs builds it.
     */
    inner class HashMapPrefsDelegate<Key, Value>(
        prKey: String?,
        val typeToken: Type
    ) :
        NonNullPrefDelegate<HashMap<Key, Value>>(prKey) {

        /**
         * Set by NonNullLiveDataPrefDelegate to republish the map; setValue runs it for changes
         * the live map reports while isLoopbackChange is false.
         */
        var changedCallback: () -> Unit = {}

        /**
         * Guards reentry: while true, the same-instance call that the map's lambda makes into
         * setValue neither runs changedCallback nor does anything else.
         */
        var isLoopbackChange = false

        // Persists the map on every change and reports it through setValue
        var internalMap: PrefsHashMap<Key, Value> =
            PrefsHashMap {
                // Without a key, either passed in or taken from the property on first read, a
                // change is neither stored nor reported.
                val key = prefKey ?: return@PrefsHashMap
                // Stored as a list of wrapper objects, one per entry, in the map's iteration
                // order.
                prefs.edit().putString(
                    key,
                    Gson().toJson(internalMap.map { (mapKey, mapValue) -> JsonMapWrapper(mapKey, mapValue) })
                ).apply()
                // Passing internalMap itself sends setValue into its same-instance branch, whose
                // only effect is the changedCallback.
                setValue(key, internalMap)
            }
        /**
         * Loading happens once per delegate; later reads return the live map without consulting
         * storage.
         */
        var isInit = false

        override fun getValue(preferencesKey: String): HashMap<Key, Value> {
            if (!isInit) {
                isInit = true
                // The key is assigned before filling the map, so a change reported during putAll
                // finds a key and is persisted.
                prefKey = preferencesKey

                // A missing key or a null parse result gives an empty list; typeToken is needed
                // because Key and Value are erased here.
                val parsed = prefs.getString(preferencesKey, "")?.fromJson<ArrayList<JsonMapWrapper<Key, Value>>>(
                    typeToken
                ) ?: arrayListOf()
                val loaded = LinkedHashMap<Key, Value>(parsed.size)
                // Entries whose key came back null are dropped; for a duplicate key the later
                // entry wins.
                for ((key, value) in parsed) {
                    if (key != null) loaded[key] = value as Value
                }
                // Loaded entries are merged into whatever the live map already holds rather than
                // replacing it.
                internalMap.putAll(loaded)
            }
            return internalMap
        }

        /**
         * Assigning a different map replaces the contents while keeping the same instance.
         * Example: live {b=2}, assign {a=1}: clear runs with the flag true, so the lambda persists
         * an empty list but no callback fires; the flag is reset, then putAll persists [a=1] and,
         * through the same-instance branch, fires changedCallback once. If the flag was already
         * true on entry, it stays true through putAll and nothing is reported.
         */
        override fun setValue(preferencesKey: String, value: HashMap<Key, Value>) {
            if (internalMap !== value) {
                val shouldDisableLoopAfter = isLoopbackChange
                isLoopbackChange = true
                internalMap.clear()
                if (!shouldDisableLoopAfter) isLoopbackChange = false
                internalMap.putAll(value)
                isLoopbackChange = false
            } else if (!isLoopbackChange) {
                isLoopbackChange = true
                changedCallback.invoke()
                isLoopbackChange = false
            }
        }
    }

    /**
     * Same load, persist and loopback rules as HashMapPrefsDelegate, with a PrefsLinkedHashMap as
     * the live instance and LinkedHashMap as the property type.
     */
    inner class LinkedHashMapPrefsDelegate<Key, Value>(
        prKey: String?,
        val typeToken: Type
    ) :
        NonNullPrefDelegate<LinkedHashMap<Key, Value>>(prKey) {

        var changedCallback: () -> Unit = {}

        var isLoopbackChange = false

        // Persists the map on every change and reports it through setValue
        var internalMap: PrefsLinkedHashMap<Key, Value> =
            PrefsLinkedHashMap {
                val key = prefKey ?: return@PrefsLinkedHashMap
                prefs.edit().putString(
                    key,
                    Gson().toJson(internalMap.map { (mapKey, mapValue) -> JsonMapWrapper(mapKey, mapValue) })
                ).apply()
                setValue(key, internalMap)
            }
        var isInit = false

        override fun getValue(preferencesKey: String): LinkedHashMap<Key, Value> {
            if (!isInit) {
                isInit = true
                prefKey = preferencesKey

                val parsed = prefs.getString(preferencesKey, "")?.fromJson<ArrayList<JsonMapWrapper<Key, Value>>>(
                    typeToken
                ) ?: arrayListOf()
                val loaded = LinkedHashMap<Key, Value>(parsed.size)
                for ((key, value) in parsed) {
                    if (key != null) loaded[key] = value as Value
                }
                internalMap.putAll(loaded)
            }
            return internalMap
        }

        override fun setValue(preferencesKey: String, value: LinkedHashMap<Key, Value>) {
            if (internalMap !== value) {
                val shouldDisableLoopAfter = isLoopbackChange
                isLoopbackChange = true
                internalMap.clear()
                if (!shouldDisableLoopAfter) isLoopbackChange = false
                internalMap.putAll(value)
                isLoopbackChange = false
            } else if (!isLoopbackChange) {
                isLoopbackChange = true
                changedCallback.invoke()
                isLoopbackChange = false
            }
        }
    }

    /**
     * Scalar factories return the given default when the key is absent and write with apply, which
     * updates the in-memory preferences at once and the file later; a value of another type stored
     * under the same key makes the typed getter throw.
     */
    fun intPref(defaultValue: Int = 0, prefKey: String? = null): NonNullPrefDelegate<Int> =
        object : NonNullPrefDelegate<Int>(prefKey) {
            override fun getValue(preferencesKey: String): Int =
                prefs.getInt(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Int) =
                prefs.edit().putInt(preferencesKey, value).apply()
        }

    fun floatPref(defaultValue: Float = 0f, prefKey: String? = null): NonNullPrefDelegate<Float> =
        object : NonNullPrefDelegate<Float>(prefKey) {
            override fun getValue(preferencesKey: String): Float =
                prefs.getFloat(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Float) =
                prefs.edit().putFloat(preferencesKey, value).apply()
        }

    fun booleanPref(
        defaultValue: Boolean = false,
        prefKey: String? = null
    ): NonNullPrefDelegate<Boolean> =
        object : NonNullPrefDelegate<Boolean>(prefKey) {
            override fun getValue(preferencesKey: String): Boolean =
                prefs.getBoolean(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Boolean) =
                prefs.edit().putBoolean(preferencesKey, value).apply()
        }

    fun longPref(defaultValue: Long = 0L, prefKey: String? = null): NonNullPrefDelegate<Long> =
        object : NonNullPrefDelegate<Long>(prefKey) {
            override fun getValue(preferencesKey: String): Long =
                prefs.getLong(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Long) =
                prefs.edit().putLong(preferencesKey, value).apply()
        }

    /**
     * Assigning null calls putString with null, which SharedPreferences treats as removing the
     * key, so the next read yields defaultValue.
     */
    fun stringPref(
        defaultValue: String? = null,
        prefKey: String? = null
    ): NullablePrefDelegate<String> =
        object : NullablePrefDelegate<String>(prefKey) {
            override fun getValue(preferencesKey: String): String? =
                prefs.getString(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: String?) =
                prefs.edit().putString(preferencesKey, value).apply()
        }

    /**
     * The default set is created once per factory call, so every read of a missing key from this
     * delegate returns that same instance.
     */
    fun stringSetPref(
        defaultValue: Set<String>? = hashSetOf(),
        prefKey: String? = null
    ): NullablePrefDelegate<Set<String>> =
        object : NullablePrefDelegate<Set<String>>(prefKey) {
            override fun getValue(preferencesKey: String): Set<String>? =
                prefs.getStringSet(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Set<String>?) =
                prefs.edit().putStringSet(preferencesKey, value).apply()
        }

    /**
     * Stores any type as a Gson JSON string; the anonymous TypeToken captures the full reified
     * type, generic arguments included, e.g. List<String>. A missing key or a null parse gives
     * defaultValue, and assigning null removes the key.
     */
    inline fun <reified T> pref(defaultValue: T? = null, prefKey: String? = null): NullablePrefDelegate<T> =
        object : NullablePrefDelegate<T>(prefKey) {
            override fun getValue(preferencesKey: String): T? =
                prefs.getString(preferencesKey, null)
                    ?.fromJson<T>(object : TypeToken<T>() {}.type) ?: defaultValue

            override fun setValue(preferencesKey: String, value: T?) =
                prefs.edit().putString(preferencesKey, value?.let { Gson().toJson(it) }).apply()
        }

    /**
     * Builds the Gson type ArrayList<JsonMapWrapper<Key, Value>> from the reified classes, e.g.
     * hashMapPrefs<String, String>() parses each stored entry back into a String key and value.
     * Only the raw classes are captured, so generic arguments of Key or Value themselves are lost.
     */
    inline fun <reified Key, reified Value> hashMapPrefs(prefKey: String? = null) =
        HashMapPrefsDelegate<Key, Value>(
            prefKey, TypeToken.getParameterized(
                ArrayList::class.java,
                TypeToken.getParameterized(JsonMapWrapper::class.java, Key::class.java, Value::class.java).type
            ).type
        )

    inline fun <reified Key, reified Value> linkedHashMapPrefs(prefKey: String? = null) =
        LinkedHashMapPrefsDelegate<Key, Value>(
            prefKey, TypeToken.getParameterized(
                ArrayList::class.java,
                TypeToken.getParameterized(JsonMapWrapper::class.java, Key::class.java, Value::class.java).type
            ).type
        )

    /**
     * Exposes a preference as a MutableLiveData: values set or posted on it are written to storage
     * when they differ from the stored one. These writes use the key-based setValue, so
     * SharedPrefsListeners are not notified, and each comparison reads storage again.
     */
    inner class NullableLiveDataPrefDelegate<T>(
        var innerValue: NullablePrefDelegate<T>
    ) {
        internal var isInitialized = false
        private val liveData = object : MutableLiveData<T>() {
            override fun postValue(value: T?) {
                // Equal values are ignored, so observers are not notified and storage is not
                // rewritten. Before prefKey is assigned, the call is dropped entirely. The seed
                // from storage skips both the check and the write; the flag is the delegate's,
                // not LiveData's own isInitialized.
                if (this@NullableLiveDataPrefDelegate.isInitialized && innerValue.getValue(
                        innerValue.prefKey ?: return
                    ) == value
                ) return
                // Storage is written on the calling thread even for postValue, before LiveData
                // delivers the value on the main thread.
                if (this@NullableLiveDataPrefDelegate.isInitialized) innerValue.setValue(innerValue.prefKey ?: return, value)
                super.postValue(value)
            }

            override fun setValue(value: T?) {
                if (this@NullableLiveDataPrefDelegate.isInitialized && innerValue.getValue(
                        innerValue.prefKey ?: return
                    ) == value
                ) return
                if (this@NullableLiveDataPrefDelegate.isInitialized) innerValue.setValue(innerValue.prefKey ?: return, value)
                super.setValue(value)
            }
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): MutableLiveData<T> {
            // The property name becomes the key only if the inner delegate has none yet.
            if (innerValue.prefKey == null) innerValue.prefKey = property.name
            if (!isInitialized) {
                // Seeds the LiveData from storage once, so observers start from the stored
                // value.
                liveData.setOrPostValue(innerValue.getValue(innerValue.prefKey ?: property.name))
                isInitialized = true
            }
            return liveData
        }
    }

    inner class NonNullLiveDataPrefDelegate<T>(
        var innerValue: NonNullPrefDelegate<T>
    ) {
        /**
         * Only map delegates get a callback; in-place map mutations then push the same map
         * instance back into the LiveData, with the equality check off since the instance is
         * unchanged. The lambda reads liveData lazily, so it is assigned by the time it runs.
         */
        init {
            val onMapChanged: () -> Unit = {
                innerValue.prefKey?.let { key ->
                    isInitialized = false
                    liveData.setOrPostValue(innerValue.getValue(key))
                    isInitialized = true
                }
            }
            (innerValue as? HashMapPrefsDelegate<*, *>)?.changedCallback = onMapChanged
            (innerValue as? LinkedHashMapPrefsDelegate<*, *>)?.changedCallback = onMapChanged
        }

        /**
         * Also set true by the map callback, so if the map changes before the first getValue, that
         * call returns the LiveData without seeding again.
         */
        internal var isInitialized = false
        private val liveData = object : MutableLiveData<T>() {
            override fun postValue(value: T) {
                // Equal values are ignored; for maps read back as the same instance this
                // comparison is always true, which is why changes arrive through changedCallback
                // instead, with the delegate's flag off.
                if (this@NonNullLiveDataPrefDelegate.isInitialized && innerValue.getValue(
                        innerValue.prefKey ?: return
                    ) == value
                ) return
                if (this@NonNullLiveDataPrefDelegate.isInitialized) innerValue.setValue(innerValue.prefKey ?: return, value)
                super.postValue(value)
            }

            override fun setValue(value: T) {
                if (this@NonNullLiveDataPrefDelegate.isInitialized && innerValue.getValue(
                        innerValue.prefKey ?: return
                    ) == value
                ) return
                if (this@NonNullLiveDataPrefDelegate.isInitialized) innerValue.setValue(innerValue.prefKey ?: return, value)
                super.setValue(value)
            }
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): MutableLiveData<T> {
            if (innerValue.prefKey == null) innerValue.prefKey = property.name
            // Same one-time seeding as the nullable wrapper; for maps the seeded value is the
            // delegate's live map instance.
            if (!isInitialized) {
                liveData.setOrPostValue(innerValue.getValue(innerValue.prefKey ?: property.name))
                isInitialized = true
            }
            return liveData
        }
    }

    /**
     * Overloads pick the wrapper by the inner delegate's nullability, e.g. liveData(intPref())
     * gives a NonNullLiveDataPrefDelegate.
     */
    inline fun <T> liveData(nonNullInnerPrefs: NonNullPrefDelegate<T>) =
        NonNullLiveDataPrefDelegate(nonNullInnerPrefs)

    inline fun <T> liveData(nullablePrefs: NullablePrefDelegate<T>) =
        NullableLiveDataPrefDelegate(nullablePrefs)

    /**
     * The key is fixed at first use: an explicit prefKey wins, otherwise the first property's name
     * is stored and reused, so one instance shared by two properties keeps the first name. Reads
     * never notify listeners; assignments notify after the subclass's setValue returns.
     */
    @Suppress("UNCHECKED_CAST")
    abstract inner class NonNullPrefDelegate<T>(var prefKey: String?) {

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            if (prefKey == null) prefKey = property.name
            return getValue(prefKey ?: property.name)

        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            if (prefKey == null) prefKey = property.name
            setValue(prefKey ?: property.name, value)
            onPrefChanged(property)
        }

        abstract fun getValue(preferencesKey: String): T
        abstract fun setValue(preferencesKey: String, value: T)
    }

    /**
     * Same key and notification rules as NonNullPrefDelegate, with null allowed on read and write;
     * how null is stored is decided by each subclass.
     */
    @Suppress("UNCHECKED_CAST")
    abstract inner class NullablePrefDelegate<T>(var prefKey: String?) {

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
            if (prefKey == null) prefKey = property.name
            return getValue(prefKey ?: property.name)

        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            if (prefKey == null) prefKey = property.name
            setValue(prefKey ?: property.name, value)
            onPrefChanged(property)
        }

        abstract fun getValue(preferencesKey: String): T?
        abstract fun setValue(preferencesKey: String, value: T?)
    }
}
