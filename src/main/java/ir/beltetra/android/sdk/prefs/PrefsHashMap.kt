package ir.beltetra.android.sdk.prefs

/**
 * A HashMap that runs onChange after each change made to it.
 */
class PrefsHashMap<K, V>(private val onChange: () -> Unit) : HashMap<K, V>() {
    /**
     * onChange runs after the map has changed, so it sees the new contents, and it runs even when
     * nothing changed.
     */
    override fun put(key: K, value: V): V? = super.put(key, value).also { onChange() }

    override fun putAll(from: Map<out K, V>) = super.putAll(from).also { onChange() }

    override fun remove(key: K): V? = super.remove(key).also { onChange() }

    override fun clear() = super.clear().also { onChange() }
}
