/*
 * Checks whether the mirror index has room for more entries, whether a refresh entry is stable,
 * and which files or directories may be touched, all from values the caller supplies. The capacity
 * checks reject negative or zero inputs instead of letting them pass, and they subtract from the
 * limit rather than adding to the count, so large values cannot overflow.
 */
package vip.thatiam.mml;

/**
 * Pure capacity and ownership predicates.
 */
public final class MirrorOwnershipPolicy {
    private MirrorOwnershipPolicy() {
    }

    /** Whether the owned entries leave room for the required additional entries. */
    public static boolean hasIndexEntryCapacity(int ownedEntries,
                                                int requiredAdditionalEntries,
                                                int maxEntries) {
        // With maxEntries positive and the required count non-negative, maxEntries -
        // requiredAdditionalEntries cannot overflow, whereas owned + required could. For example,
        // with 256 entries allowed and 2 required, 254 owned passes and 255 fails.
        return ownedEntries >= 0
                && requiredAdditionalEntries >= 0
                && maxEntries > 0
                && ownedEntries <= maxEntries - requiredAdditionalEntries;
    }

    /** Whether the owned entries plus the reserved entries fit the physical capacity. */
    public static boolean hasPhysicalEntryCapacity(int ownedEntries,
                                                   int physicalCapacity,
                                                   int reservedRollbackAndRequestedEntries) {
        // Unlike the index check, this one requires the reserved count to be strictly positive.
        // For example, with a physical capacity of 10 and 3 reserved, at most 7 owned entries fit.
        return ownedEntries >= 0
                && physicalCapacity > 0
                && reservedRollbackAndRequestedEntries > 0
                && ownedEntries <= physicalCapacity - reservedRollbackAndRequestedEntries;
    }

    /** A refresh entry is stable when its pending state is unchanged and a pending target is already owned. */
    public static boolean isStableRefreshEntry(boolean replacingPending,
                                               boolean alreadyPending,
                                               boolean targetAlreadyOwned) {
        // A non-pending entry that stays non-pending is stable whatever its ownership; a pending
        // entry that stays pending is stable only if its target is already owned.
        return replacingPending == alreadyPending
                && (!replacingPending || targetAlreadyOwned);
    }

    /** Only missing or invalid fixed control documents may be created/replaced by name. */
    public static boolean mayHealReservedControlDocument(boolean targetMissing,
                                                         boolean targetInvalid) {
        return targetMissing || targetInvalid;
    }

    public static boolean mayManagePendingSidecar(boolean sourceComplete,
                                                  boolean sourceQuarantined) {
        // Allowed when the source is complete or has been quarantined; a source that is still
        // incomplete and not quarantined is left alone.
        return sourceComplete || sourceQuarantined;
    }

    /** Whether any known mirror file is present in the directory. */
    public static boolean mayUseDirectory(boolean legacyIndexExists,
                                          boolean framedIndexExists,
                                          boolean finalizedFileExists,
                                          boolean pendingFileExists,
                                          boolean staleCandidateExists) {
        return legacyIndexExists
                || framedIndexExists
                || finalizedFileExists
                || pendingFileExists
                || staleCandidateExists;
    }

    /** Slots to reserve before adding a pending entry. */
    public static int requiredSlotsBeforePending(boolean sidecarRollbackReserved) {
        // Reserves one slot when the sidecar rollback slot is already reserved, and two otherwise.
        return sidecarRollbackReserved ? 1 : 2;
    }
}
