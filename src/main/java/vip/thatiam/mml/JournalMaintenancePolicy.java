/*
 * Makes pure decisions from a pass's active flag, completed flag, current sequence and last
 * acknowledged sequence. A completed pass whose sequence exceeds the acknowledged one blocks new
 * passes until it is acknowledged. For example, completed sequence 5 with 4 acknowledged blocks
 * canBegin; once 5 is acknowledged and no pass is active, work may begin.
 */
package vip.thatiam.mml;

/**
 * Rules for starting and acknowledging a maintenance pass.
 */
public final class JournalMaintenancePolicy {
    private JournalMaintenancePolicy() { }

    /** Begins work only when no pass is active and no completed pass awaits acknowledgment. */
    public static boolean canBegin(boolean active, boolean completed,
                                   long sequence, long acknowledgedSequence) {
        return !active && !hasPendingCompletion(completed, sequence, acknowledgedSequence);
    }

    /** Acknowledges only an unchanged, newly completed sequence. */
    public static boolean canAcknowledge(boolean active, boolean completed,
                                         long sequence, long expectedSequence,
                                         long acknowledgedSequence) {
        // Requiring a match with expectedSequence keeps a caller from acknowledging a pass other
        // than the one it observed.
        return !active && completed && sequence == expectedSequence
                && sequence > acknowledgedSequence;
    }

    /** Detects a completed pass that has not been acknowledged yet. */
    public static boolean hasPendingCompletion(boolean completed, long sequence,
                                               long acknowledgedSequence) {
        return completed && sequence > acknowledgedSequence;
    }
}
