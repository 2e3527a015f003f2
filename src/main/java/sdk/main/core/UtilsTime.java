/*
 * Wraps the time CoreProxy.getCurrentTimeMs reports in an Instant, a holder for one event's
 * millisecond timestamp.
 */
package sdk.main.core;

public class UtilsTime {
    /**
     * The moment an event happened.
     */
    public static class Instant {
        public final long timestampMs;

        Instant(long timestampMs) {
            this.timestampMs = timestampMs;
        }
    }

    static Instant getCurrentInstant() {
        return new Instant(CoreProxy.getCurrentTimeMs());
    }
}
