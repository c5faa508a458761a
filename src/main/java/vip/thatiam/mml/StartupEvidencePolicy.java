/*
 * Checks whether a recorded startup time, given in elapsed nanoseconds, falls within the current
 * process's elapsed-millisecond window, both ends included.
 */
package vip.thatiam.mml;

/** Checks whether a recorded startup time falls within the current process's time window. */
final class StartupEvidencePolicy {
    private StartupEvidencePolicy() {
    }

    static boolean belongsToCurrentProcess(Long startupElapsedNanos, long processElapsedStartMillis,
            long windowEndElapsedMillis) {
        // A missing or negative startup time, a negative start or an end before the start all count
        // as not belonging.
        if (startupElapsedNanos == null || startupElapsedNanos < 0
                || processElapsedStartMillis < 0
                || windowEndElapsedMillis < processElapsedStartMillis) {
            return false;
        }
        // Integer division truncates: 5_999_999 ns becomes 5 ms, so it still matches a window
        // starting at 5 ms.
        long startupElapsedMillis = startupElapsedNanos / 1_000_000L;
        return startupElapsedMillis >= processElapsedStartMillis
                && startupElapsedMillis <= windowEndElapsedMillis;
    }
}
