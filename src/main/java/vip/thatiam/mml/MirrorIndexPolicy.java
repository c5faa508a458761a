/*
 * Recognises the two mirror index headers by exact string match and decides whether an index is
 * complete and which copy to use.
 */
package vip.thatiam.mml;

/**
 * Header and completeness rules for the mirror index. Version 3 is the legacy
 * header and version 4 the framed one.
 */
public final class MirrorIndexPolicy {
    public static final String LEGACY_HEADER = "MML-MIRROR-3";
    public static final String FRAMED_HEADER = "MML-MIRROR-4";

    private MirrorIndexPolicy() {
    }

    public static boolean isFramedHeader(String header) {
        return FRAMED_HEADER.equals(header);
    }

    public static boolean isLegacyHeader(String header) {
        return LEGACY_HEADER.equals(header);
    }

    public static boolean isComplete(boolean footerSidecarVerified,
                                     boolean globalHashVerified,
                                     int entryCount,
                                     int entrySlots,
                                     boolean headerVerified) {
        // With a verified footer sidecar, completeness needs the global hash and an entry count
        // exactly equal to the slot count. Without one, a verified header and at least one slot
        // are enough.
        return footerSidecarVerified
                ? globalHashVerified && entryCount >= 0 && entryCount == entrySlots
                : headerVerified && entrySlots > 0;
    }

    public static boolean preferPending(boolean pendingComplete, boolean readyComplete) {
        // The ready copy is chosen only when it is complete and the pending copy is not; in every
        // other case, including when neither is complete, the pending copy wins.
        return pendingComplete || !readyComplete;
    }
}
