/*
 * Gives the system clock's epoch milliseconds, as function or property.
 */
package sdk.main.core.ext

fun getNowMs(): Long = System.currentTimeMillis()

val nowMs: Long
    @JvmName("nowMs") get() = getNowMs()
