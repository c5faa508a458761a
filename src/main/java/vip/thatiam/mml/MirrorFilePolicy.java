/*
 * Makes yes-or-no decisions about mirror files from facts the caller has already gathered, such as
 * sizes, names and whether files exist; it does no I/O itself.
 */
package vip.thatiam.mml;

/**
 * Pure mirror-file reuse decisions.
 */
public final class MirrorFilePolicy {
    private MirrorFilePolicy() {
    }

    public static boolean canReuseFinal(boolean pending,
                                        String targetName,
                                        String requestedName,
                                        long size,
                                        long expectedSize,
                                        boolean sizeVerified) {
        // A negative size is taken to mean the size is unknown, and the file is accepted in that
        // case only if sizeVerified is true. Otherwise the sizes must match exactly, and a pending
        // file is never reused.
        return !pending
                && targetName != null
                && targetName.equals(requestedName)
                && (size == expectedSize || (size < 0L && sizeVerified));
    }

    public static boolean canAppendEventTail(boolean pending,
                                             boolean allowAppend,
                                             String reportTarget,
                                             long previousLength,
                                             long newLength,
                                             long committedLength) {
        // Append only when the file has grown and the committed length still equals the previous
        // length, so the new bytes are exactly the tail that has not been written yet. For
        // example, previous 100, new 160 and committed 100 allows an append, while committed 90
        // does not.
        return !pending
                && allowAppend
                && reportTarget != null
                && (reportTarget.endsWith(".events") || reportTarget.endsWith(".events.txt"))
                && previousLength >= 0L
                && newLength > previousLength
                && committedLength == previousLength;
    }

    public static boolean mayManageExisting(boolean legacyIndexExists,
                                            boolean ownerNameRecognized) {
        return legacyIndexExists || ownerNameRecognized;
    }

    /** Without a legacy index recovery is allowed; with one only when the size is verified. */
    public static boolean mayRecoverUnindexedPending(boolean ownerSidecarExists,
                                                     boolean legacyIndexExists,
                                                     boolean sizeVerified) {
        return ownerSidecarExists && (!legacyIndexExists || sizeVerified);
    }

    public static boolean mayRemoveStale(boolean pending,
                                         boolean legacyIndexExists) {
        // Only pending files can be removed, and never while a legacy index exists.
        return pending && !legacyIndexExists;
    }
}
