/*
 * Checks whether a recorded exit time, given in elapsed nanoseconds, falls within the current
 * process's elapsed-millisecond window, both ends included.
 */
package vip.thatiam.mml;

/** Checks whether a recorded exit time falls within the current process's time window. */
final class StartupEvidencePolicy {
    private StartupEvidencePolicy() {
    }

    static boolean belongsToCurrentProcess(Long exitElapsedNanos, long processElapsedStartMillis,
            long windowEndElapsedMillis) {
        // A missing or negative exit time, a negative start or an end before the start all count
        // as not belonging.
        if (exitElapsedNanos == null || exitElapsedNanos < 0
                || processElapsedStartMillis < 0
                || windowEndElapsedMillis < processElapsedStartMillis) {
            return false;
        }
        // Integer division truncates: 5_999_999 ns becomes 5 ms, so it still matches a window
        // starting at 5 ms.
        long exitElapsedMillis = exitElapsedNanos / 1_000_000L;
        return exitElapsedMillis >= processElapsedStartMillis
                && exitElapsedMillis <= windowEndElapsedMillis;
    }
}
