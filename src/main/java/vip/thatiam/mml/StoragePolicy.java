/*
 * Sizes and gates a capture journal. It turns a chosen limit in MiB into byte budgets, decides
 * when old entries should be rolled out, and estimates the byte cost of entries and batches. It
 * also decides whether a write is blocked by device space or by the journal budget, and whether a
 * batch fits in the write queue. Every member is static and keeps no state, so callers combine the
 * results themselves.
 */
package vip.thatiam.mml;

import java.util.List;

public final class StoragePolicy {
    public static final String LIMIT_PREFERENCE = "capture_limit_mib";
    public static final int DEFAULT_CAPTURE_LIMIT_MIB = 128;
    public static final int ROLL_TRIGGER_PERCENT = 90;
    public static final int ROLL_TARGET_PERCENT = 78;
    public static final int MAX_ROLL_BATCHES_PER_PASS = 16;
    public static final int ROLL_DELETE_BATCH = 2048;
    public static final long AUTOMATIC_FREE_RESERVE_BYTES = 64L * 1024L * 1024L;
    public static final long WRITE_RESERVE_BYTES = 64L * 1024L;
    public static final long MIB = 1024L * 1024L;
    public static final long USER_QUEUE_RESERVE_BYTES = MIB;
    public static final int USER_QUEUE_RESERVE_SLOTS = 8;
    public static final long MAX_BATCH_ENTRY_BYTES = MIB - 8L * 1024L;
    public static final long MAX_BATCH_BYTES = MIB;
    public static final long MAX_QUEUED_BYTES = 8L * MIB;
    public static final long MAX_TRANSACTION_BYTES = 2L * MIB;
    public static final long MAX_READ_BYTES = 4L * MIB;
    public enum Blocked { NONE, JOURNAL_BUDGET, DEVICE_SPACE }

    private StoragePolicy() {}

    /**
     * Any value outside the five allowed sizes falls back to the default, so 100 becomes 128.
     */
    public static int limitMiB(int requested) { return validLimitMiB(requested)?requested:DEFAULT_CAPTURE_LIMIT_MIB; }
    /**
     * The cast comes before the multiply so that 512 MiB gives 536870912 bytes instead of
     * overflowing an int.
     */
    public static long budgetBytes(int limitMiB) { return (long)limitMiB(limitMiB)*MIB; }
    public static long rollTriggerBytes(int limitMiB) { return budgetBytes(limitMiB)*ROLL_TRIGGER_PERCENT/100L; }
    public static long rollTargetBytes(int limitMiB) { return budgetBytes(limitMiB)*ROLL_TARGET_PERCENT/100L; }
    public static boolean shouldRoll(long bytes,long pending,int limitMiB){
        long trigger=rollTriggerBytes(limitMiB);
        // Rolls once the journal reaches the trigger, or once the pending bytes alone would close
        // the remaining gap. Negative inputs count as zero. At 128 MiB the trigger is 120795955
        // bytes.
        return bytes>=trigger||Math.max(0L,pending)>=Math.max(0L,trigger-Math.max(0L,bytes));
    }

    // Conservative size estimate: three bytes per character plus a fixed per-entry overhead.
    public static long entryBytes(Entry entry){
            return ((long)entry.uid.length()+entry.day.length()+entry.zone.length()+entry.session.length()+entry.kind.length()+entry.source.length()+entry.type.length()+entry.title.length()+entry.body.length()+entry.stateKey.length()+entry.stateValue.length()+entry.notificationKeyHash.length())*3L+1024L;
    }
    public static long batchBytes(List<Entry> entries){
        // A fixed 256-byte overhead per batch, so an empty list still costs 256.
        long bytes=256L;
        for(Entry entry:entries) bytes+=entryBytes(entry);
        return bytes;
    }
    public static boolean userOnly(List<Entry> entries){
        // An empty list is not user-only, so it still pays the queue reserve.
        if(entries.isEmpty()) return false;
        for(Entry entry:entries)
            if(!"USER".equals(entry.kind)) return false;
        return true;
    }
    public static long machineCount(List<Entry> entries){
        long n=0;
        for(Entry entry:entries)
            if(!"USER".equals(entry.kind)) n++;
        return n;
    }
    // Worst case needs twice the write size plus a reserve; the clamp keeps that sum from overflowing.
    public static Blocked blocked(long journalBytes,long freeBytes,long bytes,int limitMiB){
        // For example, bytes of 1 MiB gives a worst case of 2 MiB plus 64 KiB.
        long worst=Math.min(Math.max(0L,bytes),(Long.MAX_VALUE-WRITE_RESERVE_BYTES)/2L)*2L+WRITE_RESERVE_BYTES;
        // The device must keep 64 MiB free beyond the worst case.
        if(freeBytes<AUTOMATIC_FREE_RESERVE_BYTES || worst>freeBytes-AUTOMATIC_FREE_RESERVE_BYTES) return Blocked.DEVICE_SPACE;
        long budget=budgetBytes(limitMiB);
        return journalBytes>=budget || worst>budget-Math.max(0L,journalBytes) ? Blocked.JOURNAL_BUDGET : Blocked.NONE;
    }
    public static boolean queueFits(long queuedBytes,long batchBytes,boolean userOnly){
        // Batches with any non-USER entry must leave 1 MiB of the 8 MiB queue unused, which
        // user-only batches may fill. Subtracting from the cap avoids overflow when adding large
        // values.
        return queuedBytes>=0 && batchBytes>=0 && batchBytes<=MAX_QUEUED_BYTES-(userOnly?0L:USER_QUEUE_RESERVE_BYTES)-queuedBytes;
    }

    public static boolean validLimitMiB(int requested){return requested==32||requested==64||requested==128||requested==256||requested==512;}
}
