/*
 * Persists log entries and metadata in a local SQLite journal through one background writer
 * thread. Public calls wrap their work in Job objects and put them in a bounded queue, with the
 * queued bytes tracked. writeLoop drains that queue in batches, measures storage and may roll off
 * old automatic rows. It then writes each batch in one transaction and reports back on the main
 * thread through Completion callbacks and debounced Observer notifications. Reads query the
 * database directly from the calling thread, and the session id is derived on the writer thread
 * when the first batch commits.
 */
package vip.thatiam.mml;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton from get: every write goes through enqueue and the writer thread, while every read
 * goes through the helper on the caller's thread.
 */
public final class Journal {
    /**
     * Posted to the main thread by finish at most once per job; saved is false and error holds a
     * message when the job was refused or failed.
     */
    public interface Completion { void done(boolean saved, String error); }
    /**
     * Runs on the main thread, at most once per 200 ms burst of changes.
     */
    public interface Observer { void changed(); }

    /**
     * Lazily created with double-checked locking; volatile so other threads see a fully built
     * instance.
     */
    private static volatile Journal instance;
    /**
     * Holds at most 512 jobs; enqueue refuses ordinary jobs once 8 or fewer slots remain, keeping
     * that reserve for protected writes.
     */
    private final ArrayBlockingQueue<Job> queue = new ArrayBlockingQueue<>(512);
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();
    private final Context context;
    private final Database helper;
    private final Thread writer;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Entries refused at enqueue; reported in a capture gap entry and then reduced by the amount
     * reported.
     */
    private final AtomicLong rejected = new AtomicLong();
    /**
     * Automatic entries refused by storage checks or failed writes; reported and reduced the same
     * way as rejected.
     */
    private final AtomicLong storageRejected = new AtomicLong();
    /**
     * Sum of payloadBytes of jobs accepted but not yet finished; changed together with
     * job.accounted under enqueueLock so each job is added and subtracted once.
     */
    private final AtomicLong queuedBytes = new AtomicLong();
    /**
     * Keeps at most one storage refresh job queued; finish clears it when that job completes.
     */
    private final AtomicBoolean storageRefreshQueued = new AtomicBoolean();
    private final Object enqueueLock = new Object();
    /**
     * Empty until ensureSession runs on the writer thread for the first committed batch.
     */
    private volatile String session = "";
    private volatile String lastError = "";
    private volatile long lastCommit;
    private volatile boolean ready;
    /**
     * Writer-thread only; after the first commit ensureSession returns at once for the rest of the
     * process.
     */
    private boolean sessionCommitted;
    /**
     * Guarded by this; true while a debounced observer callback is waiting to run.
     */
    private boolean changePosted;
    /**
     * Null until ensureSession first reads the exit history; empty means no user-requested or
     * user-stopped exit was found.
     */
    private String processBoundary;
    /**
     * Opening state, guarded by openingLock, moves from pending (callback scheduled) to in flight
     * (job queued) to done (saved); a failed save falls back to idle.
     */
    private boolean openingPending;
    private boolean openingInFlight;
    private boolean openingDone;
    /**
     * Uptime in ms past which settleOpening will not push the opening callback further back.
     */
    private long openingDeadline;
    private final Object openingLock = new Object();
    private final Runnable finishOpening = this::finishSessionOpening;
    /**
     * Writer-thread only: a job polled during the automatic window that would have pushed the
     * batch over 2 MiB; it leads the next batch ahead of the queue.
     */
    private volatile Job deferredJob;
    /**
     * Uptime of the last storage snapshot; unforced snapshots are skipped within 5 s of it.
     */
    private long lastStorageCheck;
    /**
     * Bytes in used database pages (page_count minus freelist_count, times page_size), not the
     * size of the files.
     */
    private volatile long storageBytes;
    /**
     * Combined length of the main, -wal and -shm files.
     */
    private volatile long storageAllocatedBytes;
    private volatile long storageFreeBytes;
    /**
     * Automatic rows deleted by rollAutomaticHistory in this process.
     */
    private volatile long rolledAutomatic;
    /**
     * Set when the last roll found nothing it could delete because the mirror ceiling held the
     * rows back.
     */
    private volatile boolean rollBlockedByMirror;
    private volatile boolean storagePaused;
    private volatile String storageStatus = "Checking automatic capture storage";

    /**
     * The writer starts first so these two jobs are drained at once. The empty batch is a
     * protected write with no entries; its commit runs ensureSession and sets ready even before
     * any real entry is saved.
     */
    private Journal(Context source) {
        context = source.getApplicationContext();
        helper = new Database(context);
        writer = new Thread(this::writeLoop, "mml-journal");
        writer.start();
        appendBatch(Collections.<Entry>emptyList(), null, null, null);
        record("SYSTEM", "MML", "process_started", "Logger started", "MML 2.0.33");
    }

    /**
     * Only the application context is kept, so an Activity passed here is not retained by the
     * singleton.
     */
    public static Journal get(Context source) {
        if (instance == null) synchronized (Journal.class) {
            if (instance == null) instance = new Journal(source);
        }
        return instance;
    }

    /**
     * Fire-and-forget: with no completion, a refused event shows only in error() and in the
     * rejected count.
     */
    public void record(String kind, String source, String type, String title, String body) {
        submit(Entry.event(kind, source, type, title, body), null);
    }

    public void submit(Entry entry, Completion completion) {
        appendBatch(Collections.singletonList(entry), null, null, completion);
    }

    /**
     * Every entry is checked before anything is queued, so one null or unsaved entry refuses the
     * whole call. Delete jobs are protected writes and skip the storage limits.
     */
    public void deleteEntries(List<Entry> entries, final Completion completion) {
        if (entries == null || entries.isEmpty()) throw new IllegalArgumentException("A saved log entry is required.");
        ArrayList<String> uids = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry == null || entry.uid.isEmpty()) throw new IllegalArgumentException("A saved log entry is required.");
            uids.add(entry.uid);
        }
        enqueue(Job.delete(uids, completion));
    }

    /**
     * Negative times are clamped to 0, and a job with time 0 clears the notified mark on that one
     * row in writeJob.
     */
    public void markNotified(String uid, long whenMillis, Completion completion) {
        if (uid == null || uid.isEmpty() || uid.length() > 256) {
            throw new IllegalArgumentException("A saved log entry is required.");
        }
        enqueue(Job.markNotified(uid, Math.max(0L, whenMillis), completion));
    }

    public void clearAllNotified(Completion completion) { enqueue(Job.clearNotified(completion)); }

    /**
     * The list is copied, so later changes by the caller do not reach the queued job. The
     * 200-entry cap is checked here; the byte caps are checked in enqueue.
     */
    public void appendBatch(List<Entry> entries, final String key, final String value, final Completion completion) {
        if (entries.size() > 200) throw new IllegalArgumentException("Journal batch exceeds 200 entries.");
        enqueue(new Job(new ArrayList<>(entries), key, value, completion));
    }

    /**
     * Acceptance and byte accounting happen under one lock, so two callers cannot both pass
     * queueFits against the same total. For example, with 5 free slots an automatic job fails the
     * reserve test while a delete job is still taken. A refused job is finished at once with saved
     * false.
     */
    private void enqueue(Job job) {
        boolean accepted;
        synchronized (enqueueLock) {
            // Three gates: the 1 MiB cap per job, StoragePolicy.queueFits given the bytes already
            // queued, and the slot reserve that only protected writes may use.
            accepted = job.payloadBytes <= StoragePolicy.MAX_BATCH_BYTES
                    && StoragePolicy.queueFits(queuedBytes.get(), job.payloadBytes, job.protectedWrite)
                    && (job.protectedWrite || queue.remainingCapacity() > StoragePolicy.USER_QUEUE_RESERVE_SLOTS);
            if (accepted) {
                queuedBytes.addAndGet(job.payloadBytes);
                job.accounted = true;
                // Protected jobs skip the capacity test, so offer can still fail on a full queue;
                // accounted is already set, and finish then subtracts the bytes again.
                accepted = queue.offer(job);
            }
        }
        if (!accepted) {
            rejected.addAndGet(job.entries.size());
            // The message tells the size cap apart from a full queue; rejected.get() already
            // includes this job's entries.
            lastError = job.payloadBytes > StoragePolicy.MAX_BATCH_BYTES
                    ? "Journal batch exceeds the 1 MiB payload limit. Nothing in this batch was saved."
                    : "Capture queue full. " + rejected.get() + " entries were not accepted.";
            finish(job, false, lastError);
            notifyObservers();
            return;
        }
        // Any other accepted job moves a pending session opening 500 ms later, up to its deadline,
        // so the opening entries are written after a quiet moment.
        if (!job.opening) settleOpening();
    }

    /**
     * Stores key and value in the metadata table inside the writer's transaction; a job with no
     * entries is a protected write.
     */
    public void checkpoint(String key, String value, Completion completion) {
        appendBatch(Collections.<Entry>emptyList(), key, value, completion);
    }

    /**
     * Reads on the calling thread, so a value still waiting in a checkpoint job is not yet visible
     * and fallback is returned until it commits.
     */
    public String readCheckpoint(String key, String fallback) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT value FROM metadata WHERE key=?", new String[] {key})) {
            if (cursor.moveToFirst()) return cursor.getString(0);
        }
        return fallback;
    }

    // Schedules the one-time session opening entries, at most 3 s from now.
    public void sessionReminder() {
        // Does nothing while an opening is scheduled, in flight or done. For example, a call at
        // uptime 10000 sets the deadline to 13000 and schedules finishOpening for 10500.
        synchronized (openingLock) {
            if (openingDone || openingPending || openingInFlight) return;
            openingPending = true;
            openingDeadline = SystemClock.uptimeMillis() + 3_000L;
            settleOpening();
        }
    }

    /**
     * Debounces the opening: each call reschedules it to the earlier of now plus 500 ms and the
     * deadline. With a deadline of 13000, a call at 12800 schedules 13000, not 13300.
     */
    private void settleOpening() {
        synchronized (openingLock) {
            if (!openingPending) return;
            main.removeCallbacks(finishOpening);
            main.postAtTime(finishOpening, Math.min(SystemClock.uptimeMillis() + 500L, openingDeadline));
        }
    }

    /**
     * Runs on the main thread through the Handler. Pending becomes in flight under the lock, so a
     * repeated callback returns early, and the diagnostic and reminder entries are then queued
     * together as an opening job.
     */
    private void finishSessionOpening() {
        SharedPreferences preferences = context.getSharedPreferences("mml2", Context.MODE_PRIVATE);
        synchronized (openingLock) {
            if (!openingPending) return;
            openingPending = false;
            openingInFlight = true;
        }
        String access;
        try {
            // Any RuntimeException from the notification service is folded into the report text
            // instead of stopping the opening.
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            access = manager != null && manager.isNotificationListenerAccessGranted(new ComponentName(
                    context, MmlNotificationListener.class)) ? "granted" : "not granted";
        } catch (RuntimeException error) {
            access = "unavailable: " + describe(error);
        }
        ArrayList<Entry> entries = new ArrayList<>();
        // Reports the capture preference (on by default), listener access, whether the listener is
        // connected, and whether a log folder tree is set.
        entries.add(Entry.event("SYSTEM", "MML", "session_startup", "Session diagnostics",
                "Notification capture: " + (preferences.getBoolean("capture_notifications", true)
                        ? "enabled" : "disabled")
                        + "\nNotification access: " + access
                        + "\nListener: " + (MmlNotificationListener.isListenerConnected() ? "connected" : "not connected")
                        + "\nBackground model: Android notification listener only"
                        + "\nStorage: " + (preferences.getString("log_tree", "").isEmpty()
                                ? "app data" : "app data + log folder")));
        // The home-reminder state key is rewritten per session by prepare, so this entry is stored
        // at most once per session.
        entries.add(Entry.event("SYSTEM", "MML", "home_reminder", "Bloodguilt curse",
                "Cows aren't killers, and beef is the bloodshed of the innocent.\n"
                        + "www.bible-study.example has the Bible study.")
                .withState("home-reminder", "CURRENT_SESSION"));
        // Clears in flight; only a successful save marks the opening done, so after a failure a
        // later sessionReminder can schedule it again.
        enqueue(new Job(entries, null, null, (saved, message) -> {
            synchronized (openingLock) {
                openingInFlight = false;
                if (saved) openingDone = true;
            }
        }, true));
    }

    public String session() { return session; }
    public String error() { return lastError; }
    public long lastCommit() { return lastCommit; }
    /**
     * Counts the job held back in deferredJob as well as the queued ones.
     */
    public int pending() { return queue.size() + (deferredJob == null ? 0 : 1); }
    /**
     * Includes jobs the writer has already taken, because bytes are released only in finish.
     */
    public long pendingBytes() { return queuedBytes.get(); }
    public String captureStorageStatus() { return storageStatus; }
    public boolean capturePaused() { return storagePaused; }

    /**
     * Defaults to 128 and passes the stored value through StoragePolicy.limitMiB; a stored value
     * that is not an int also gives 128 instead of throwing.
     */
    public int captureLimitMiB() {
        try {
            return StoragePolicy.limitMiB(context.getSharedPreferences("mml2", Context.MODE_PRIVATE)
                    .getInt("capture_limit_mib", StoragePolicy.DEFAULT_CAPTURE_LIMIT_MIB));
        } catch (ClassCastException error) {
            return StoragePolicy.DEFAULT_CAPTURE_LIMIT_MIB;
        }
    }

    /**
     * Saved with apply, then a storage refresh is queued so the status text reflects the new
     * limit.
     */
    public void setCaptureLimitMiB(int mebibytes) {
        if (!StoragePolicy.validLimitMiB(mebibytes)) {
            throw new IllegalArgumentException("Choose 32, 64, 128, 256 or 512 MiB.");
        }
        context.getSharedPreferences("mml2", Context.MODE_PRIVATE).edit()
                .putInt("capture_limit_mib", mebibytes).apply();
        refreshStorageStatus();
    }

    /**
     * At most one refresh job is queued at a time; further calls return until finish clears the
     * flag. The job has no entries and makes the writer re-measure storage and consider rolling.
     */
    public void refreshStorageStatus() {
        if (!storageRefreshQueued.compareAndSet(false, true)) return;
        enqueue(new Job(Collections.<Entry>emptyList(), null, null, null, false, true));
    }

    public boolean ready() { return ready; }
    public void observe(Observer observer) { observers.addIfAbsent(observer); }
    public void unobserve(Observer observer) { observers.remove(observer); }

    /**
     * Each pass takes one job (the deferred job first), gathers a batch, measures storage, may
     * roll old automatic rows, drops the jobs storage refuses, writes the rest in one transaction
     * and finishes them. The loop stops only when the thread is interrupted.
     */
    private void writeLoop() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (RuntimeException ignored) { }
        while (!Thread.currentThread().isInterrupted()) {
            ArrayList<Job> batch = new ArrayList<>();
            try {
                Job first;
                // The deferred job is taken before the queue so jobs queued after it do not
                // overtake it.
                if (deferredJob != null) {
                    first = deferredJob;
                    deferredJob = null;
                } else {
                    first = queue.take();
                }
                batch.add(first);
                long bytes = first.payloadBytes;
                // A batch led by a protected or refresh job takes only what is already queued,
                // with no waiting, up to 32 jobs and 2 MiB. With a 1.5 MiB first job, a 0.6 MiB
                // next job makes 2.1 MiB and stays queued.
                if (first.protectedWrite || first.storageRefresh) {
                    while (batch.size() < 32) {
                        Job next = queue.peek();
                        // The size check runs on peek before removing, so a job that does not fit
                        // stays at the head for the next batch.
                        if (next == null
                                || next.payloadBytes + bytes > StoragePolicy.MAX_TRANSACTION_BYTES) break;
                        next = queue.poll();
                        if (next == null) break;
                        batch.add(next);
                        bytes += next.payloadBytes;
                    }
                } else {
                    // Collect further automatic jobs while the batch window stays open;
                    // a job that would overflow the batch is kept for the next round.
                    AutomaticBatchWindow window = new AutomaticBatchWindow(SystemClock.uptimeMillis());
                    while (!window.full(batch.size(), bytes)) {
                        long wait = window.remainingWaitMillis(SystemClock.uptimeMillis());
                        if (wait <= 0L) break;
                        // Waits at most the window's remaining time; null means the window closed
                        // with nothing new.
                        Job next = queue.poll(wait, TimeUnit.MILLISECONDS);
                        if (next == null) break;
                        // A polled job cannot go back to the head of the queue, so one that would
                        // pass 2 MiB is held in deferredJob.
                        if (next.payloadBytes + bytes > StoragePolicy.MAX_TRANSACTION_BYTES) {
                            deferredJob = next;
                            break;
                        }
                        batch.add(next);
                        bytes += next.payloadBytes;
                        // A protected or refresh job closes the window so it is not held up by
                        // further waiting.
                        if (next.protectedWrite || next.storageRefresh) break;
                        window.automaticArrived(SystemClock.uptimeMillis());
                    }
                }
                // Storage is measured with force only when a refresh job is in the batch;
                // otherwise the 5 s throttle applies.
                SQLiteDatabase database = helper.getWritableDatabase();
                boolean refreshRequested = false;
                for (Job candidate : batch) {
                    if (candidate.storageRefresh) {
                        refreshRequested = true;
                        break;
                    }
                }
                updateStorageSnapshot(database, refreshRequested);
                boolean automaticRows = false;
                long automaticBytes = 0L;
                // Automatic bytes are the payload of jobs that are neither refresh nor protected,
                // the part that counts against the capture limit.
                for (Job candidate : batch) {
                    if (candidate.storageRefresh || candidate.protectedWrite) continue;
                    automaticRows = true;
                    automaticBytes += candidate.payloadBytes;
                }
                // Rolling needs at least 64 MiB (67108864 bytes) free on the device and
                // StoragePolicy.shouldRoll's approval for the used bytes, the incoming automatic
                // bytes and the limit; storage is measured again afterwards.
                if ((refreshRequested || automaticRows)
                        && storageFreeBytes >= StoragePolicy.AUTOMATIC_FREE_RESERVE_BYTES
                        && StoragePolicy.shouldRoll(storageBytes, automaticBytes, captureLimitMiB())) {
                    rollAutomaticHistory(database);
                    updateStorageSnapshot(database, true);
                }
                // Each accepted job reserves twice its payload plus 64 KiB, so later jobs are
                // checked against used bytes plus reservations and free space minus them. After a
                // 100 KiB job, 264 KiB is reserved before the next one is checked.
                long reservedBytes = 0L;
                for (int index = 0; index < batch.size();) {
                    Job candidate = batch.get(index);
                    // A refresh job's work is the measurement already done, so it is finished as
                    // saved and never written.
                    if (candidate.storageRefresh) {
                        finish(candidate, true, "Storage checked");
                        batch.remove(index);
                        continue;
                    }
                    // Protected writes are never refused here; automatic jobs are checked by
                    // StoragePolicy.blocked.
                    StoragePolicy.Blocked block = candidate.protectedWrite
                            ? StoragePolicy.Blocked.NONE : StoragePolicy.blocked(
                            storageBytes + reservedBytes, Math.max(0L, storageFreeBytes - reservedBytes),
                            candidate.payloadBytes, captureLimitMiB());
                    if (block != StoragePolicy.Blocked.NONE) {
                        // machineCount of the refused entries feeds the storage gap count reported
                        // later.
                        storageRejected.addAndGet(StoragePolicy.machineCount(candidate.entries));
                        setStorageStatus(block);
                        finish(candidate, false, storageStatus);
                        batch.remove(index);
                        notifyObservers();
                        continue;
                    }
                    reservedBytes += (candidate.payloadBytes * 2L) + StoragePolicy.WRITE_RESERVE_BYTES;
                    index++;
                }
                // If every job was a refresh or was refused, no transaction is opened and
                // ensureSession does not run.
                if (batch.isEmpty()) continue;
                database.beginTransaction();
                // A capture gap entry is only written when there is room for it.
                boolean gapFits = StoragePolicy.blocked(storageBytes + reservedBytes,
                        Math.max(0L, storageFreeBytes - reservedBytes), 4096L, captureLimitMiB())
                        == StoragePolicy.Blocked.NONE;
                long droppedBefore = gapFits ? rejected.get() : 0L;
                long storageDroppedBefore = gapFits ? storageRejected.get() : 0L;
                try {
                    // ensureSession runs inside the transaction so the session metadata commits
                    // with the first entries.
                    ensureSession(database);
                    for (Job job : batch) writeJob(database, job);
                    // The gap entry records how many submissions were lost since the last report.
                    if (droppedBefore > 0 || storageDroppedBefore > 0) {
                        insert(database, Entry.event("SYSTEM", "MML", "capture_gap",
                                "Capture gap", droppedBefore + " submissions could not enter the bounded capture queue.\n"
                                        + storageDroppedBefore + " automatic capture submissions were refused by storage safeguards or failed writes. "
                                        + "They were not acknowledged as saved. Retained provider history may be recovered later.")
                                .withSession(session));
                    }
                    database.setTransactionSuccessful();
                } finally { database.endTransaction(); }
                // Only the reported amounts are subtracted, so submissions refused while this
                // batch was written stay counted for the next gap entry.
                if (droppedBefore > 0) rejected.addAndGet(-droppedBefore);
                if (storageDroppedBefore > 0) storageRejected.addAndGet(-storageDroppedBefore);
                sessionCommitted = true;
                lastCommit = System.currentTimeMillis();
                lastError = "";
                ready = true;
                // Measured again after the commit so the status covers the new rows.
                updateStorageSnapshot(database, true);
                for (Job job : batch) finish(job, true, "Saved");
                notifyObservers();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException error) {
                lastError = "Journal write failed: " + describe(error);
                notifyObservers();
                for (int index = 0; index < batch.size();) {
                    Job candidate = batch.get(index);
                    if (candidate.finished) { batch.remove(index); continue; }
                    if (candidate.userOnly || candidate.deleteUids != null) { index++; continue; }
                    storageRejected.addAndGet(StoragePolicy.machineCount(candidate.entries));
                    finish(candidate, false, lastError);
                    batch.remove(index);
                }
                retry(batch);
            }
        }
    }

    /**
     * Retries the kept jobs up to 3 times after sleeps of 1, 2 and 4 s, each in a fresh
     * transaction, blocking the writer thread meanwhile. On success they finish as saved after
     * retry; after the last failure or an interrupt they all finish as not saved.
     */
    private void retry(List<Job> batch) {
        if (batch.isEmpty()) return;
        RuntimeException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                Thread.sleep(1000L << attempt);
                SQLiteDatabase database = helper.getWritableDatabase();
                database.beginTransaction();
                try { ensureSession(database); for (Job job : batch) writeJob(database, job); database.setTransactionSuccessful(); }
                finally { database.endTransaction(); }
                sessionCommitted = true;
                ready = true;
                lastError = "";
                lastCommit = System.currentTimeMillis();
                updateStorageSnapshot(database, true);
                for (Job job : batch) finish(job, true, "Saved after retry");
                notifyObservers();
                return;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                lastError = "Journal write interrupted";
                break;
            } catch (RuntimeException error) {
                last = error;
                lastError = "Journal write retry: " + describe(error);
                notifyObservers();
            }
        }
        // When an interrupt follows at least one failed attempt, this retry message replaces the
        // interrupted message.
        if (last != null) lastError = "Journal write stopped after 3 retries: " + describe(last);
        for (Job job : batch) finish(job, false, lastError);
        notifyObservers();
    }

    /**
     * Unforced calls within 5 s of the last check return at once. Any failure pauses automatic
     * capture and sets free space to 0 until a later snapshot succeeds.
     */
    private void updateStorageSnapshot(SQLiteDatabase database, boolean force) {
        long now = SystemClock.uptimeMillis();
        if (!force && now - lastStorageCheck < 5_000L) return;
        lastStorageCheck = now;
        try {
            File databaseFile = new File(database.getPath());
            // A file that does not exist has length 0, so a missing WAL or shm file adds nothing.
            storageAllocatedBytes = databaseFile.length()
                    + new File(database.getPath() + "-wal").length()
                    + new File(database.getPath() + "-shm").length();
            long pageSize = pragmaLong(database, "PRAGMA page_size");
            // Used bytes leave out free-list pages: 1000 pages with 100 free and a page size of
            // 4096 give 3686400 bytes. The page size is floored at 1.
            storageBytes = Math.max(0L, pragmaLong(database, "PRAGMA page_count")
                    - pragmaLong(database, "PRAGMA freelist_count")) * Math.max(1L, pageSize);
            File directory = databaseFile.getParentFile();
            storageFreeBytes = directory == null ? 0L : directory.getUsableSpace();
            // A zero-byte payload check refreshes the pause flag and status, which can also resume
            // the session opening.
            setStorageStatus(StoragePolicy.blocked(storageBytes, storageFreeBytes, 0L, captureLimitMiB()));
        } catch (RuntimeException error) {
            storagePaused = true;
            storageFreeBytes = 0L;
            storageStatus = "Automatic capture paused: storage availability could not be checked. "
                    + "Existing records are retained. " + describe(error);
        }
    }

    /**
     * Throws instead of returning 0 on an empty result, so a missing reading fails the snapshot or
     * the roll.
     */
    private static long pragmaLong(SQLiteDatabase database, String statement) {
        try (Cursor cursor = database.rawQuery(statement, null)) {
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("No result for " + statement);
            }
            return cursor.getLong(0);
        }
    }

    /**
     * Deletes the oldest automatic rows in chunks of up to 2048, for at most 16 passes, until used
     * bytes reach the target. USER rows, home_reminder rows and rows above the mirror ceiling are
     * never deleted, and used bytes are re-measured after each pass.
     */
    private void rollAutomaticHistory(SQLiteDatabase database) {
        long target = StoragePolicy.rollTargetBytes(captureLimitMiB());
        long prunableRow = mirrorPruneCeiling(database);
        rollBlockedByMirror = false;
        int passes = 0;
        long rolledNow = 0L;
        while (storageBytes > target && passes < StoragePolicy.MAX_ROLL_BATCHES_PER_PASS) {
            long newestPrunedRow = 0L;
            long newestPrunedTime = 0L;
            // Finds the highest row_id and the latest capture time among the next 2048 eligible
            // rows in row order.
            try (Cursor cursor = database.rawQuery(
                    "SELECT row_id,captured_ms FROM entries WHERE row_id<=? AND kind!='USER' "
                            + "AND type!='home_reminder' ORDER BY row_id LIMIT ?",
                    new String[] {Long.toString(prunableRow), Integer.toString(StoragePolicy.ROLL_DELETE_BATCH)})) {
                while (cursor.moveToNext()) {
                    newestPrunedRow = cursor.getLong(0);
                    newestPrunedTime = Math.max(newestPrunedTime, cursor.getLong(1));
                }
            }
            // Nothing eligible is left; when a mirror ceiling limited the search, the status later
            // says the log folder must catch up.
            if (newestPrunedRow == 0L) {
                if (prunableRow != Long.MAX_VALUE) rollBlockedByMirror = true;
                break;
            }
            database.beginTransaction();
            try {
                // The delete uses the same filter bounded by the highest scanned row_id, so it
                // removes exactly the rows just scanned.
                int deleted = database.delete("entries", "row_id<=? AND kind!='USER' "
                        + "AND type!='home_reminder'", new String[] {Long.toString(newestPrunedRow)});
                // States last seen at or before the newest deleted capture time go too, except
                // home-reminder keys.
                if (newestPrunedTime > 0L) {
                    database.delete("states", "seen_ms<=? AND key NOT LIKE 'home-reminder:%'",
                            new String[] {Long.toString(newestPrunedTime)});
                }
                database.setTransactionSuccessful();
                rolledNow += Math.max(0, deleted);
            } finally { database.endTransaction(); }
            passes++;
            long pageSize = pragmaLong(database, "PRAGMA page_size");
            storageBytes = Math.max(0L, pragmaLong(database, "PRAGMA page_count")
                    - pragmaLong(database, "PRAGMA freelist_count")) * Math.max(1L, pageSize);
        }
        if (rolledNow > 0) rolledAutomatic += rolledNow;
    }

    /**
     * With no log folder tree every row may be pruned. Otherwise the ceiling is the row stored
     * under mirror: plus Entry.hash of the tree; a missing or unparsable value gives 0, so nothing
     * can be pruned, and negatives clamp to 0.
     */
    private long mirrorPruneCeiling(SQLiteDatabase database) {
        String tree = context.getSharedPreferences("mml2", Context.MODE_PRIVATE)
                .getString("log_tree", "");
        if (tree.isEmpty()) return Long.MAX_VALUE;
        try (Cursor cursor = database.rawQuery("SELECT value FROM metadata WHERE key=?",
                new String[] {"mirror:" + Entry.hash(tree)})) {
            if (!cursor.moveToFirst()) return 0L;
            try {
                return Math.max(0L, Long.parseLong(cursor.getString(0)));
            } catch (NumberFormatException ignored) { return 0L; }
        }
    }

    /**
     * Sets storagePaused from block and builds the status text. Used and allocated sizes round up
     * to MiB and free space rounds down, so 1048577 used bytes shows 2 MiB. A change from paused
     * to running posts sessionReminder, and observers are told only when the flag or the text
     * changed.
     */
    private void setStorageStatus(StoragePolicy.Blocked block) {
        boolean paused = block != StoragePolicy.Blocked.NONE;
        StringBuilder status = new StringBuilder();
        if (block == StoragePolicy.Blocked.DEVICE_SPACE) {
            status.append("Automatic capture paused: keep at least 64 MiB free on the device.");
        } else if (block == StoragePolicy.Blocked.JOURNAL_BUDGET) {
            status.append("Automatic logging paused: the ").append(captureLimitMiB())
                    .append(" MiB app-data log limit is full.");
            if (rollBlockedByMirror) status.append(" The selected log folder must catch up before older automatic records can roll off.");
        } else {
            status.append("App-data log ready; old automatic records roll off as needed.");
        }
        status.append(" Journal used: ").append((storageBytes + StoragePolicy.MIB - 1) / StoragePolicy.MIB)
                .append(" MiB / ").append(captureLimitMiB()).append(" MiB. Allocated: ")
                .append((storageAllocatedBytes + StoragePolicy.MIB - 1) / StoragePolicy.MIB)
                .append(" MiB. Device free: ").append(storageFreeBytes / StoragePolicy.MIB).append(" MiB.");
        if (rolledAutomatic > 0) status.append(" Old automatic records rolled off this process: ").append(rolledAutomatic).append('.');
        if (paused) status.append(" USER entries and the Bloodguilt warning are retained; manual log entries can still be saved if space allows.");
        if (storageRejected.get() > 0) status.append(" Unsaved automatic submissions in this process: ").append(storageRejected.get()).append('.');
        String next = status.toString();
        boolean resumed = storagePaused && !paused;
        boolean changed = paused != storagePaused || !next.equals(storageStatus);
        storagePaused = paused;
        storageStatus = next;
        if (resumed) main.post(this::sessionReminder);
        if (changed) notifyObservers();
    }

    /**
     * The session id comes from the boot count plus the time of the last user-requested or
     * user-stopped exit, so it stays the same across restarts within one boot until the user ends
     * the app. With boot 12 and no stored boundary, the key is boot_session:12: and its UUID is
     * created once.
     */
    private void ensureSession(SQLiteDatabase database) {
        if (sessionCommitted) return;
        String boot = bootNumber();
        // The exit history is read once per process; any failure leaves the boundary empty.
        if (processBoundary == null) {
            processBoundary = "";
            try {
                List<ApplicationExitInfo> exits = context.getSystemService(ActivityManager.class)
                        .getHistoricalProcessExitReasons(null, 0, 1);
                if (!exits.isEmpty()) {
                    ApplicationExitInfo exit = exits.get(0);
                    // A user-requested or user-stopped exit marks a new session boundary.
                    if (exit.getReason() == ApplicationExitInfo.REASON_USER_REQUESTED
                            || exit.getReason() == ApplicationExitInfo.REASON_USER_STOPPED) {
                        processBoundary = Long.toString(exit.getTimestamp());
                    }
                }
            } catch (RuntimeException ignored) { }
        }
        String boundaryKey = "session_boundary:" + boot;
        // A new boundary overwrites the stored one, while an empty one keeps the earlier stored
        // boundary, so a restart after any other exit reason reuses the session.
        if (!processBoundary.isEmpty()) {
            setMetadata(database, boundaryKey, processBoundary);
        }
        String stored = "";
        try (Cursor cursor = database.rawQuery("SELECT value FROM metadata WHERE key=?",
                new String[] {boundaryKey})) {
            if (cursor.moveToFirst()) stored = cursor.getString(0);
        }
        String key = "boot_session:" + boot + ":" + stored;
        try (Cursor metadata = database.rawQuery("SELECT value FROM metadata WHERE key=?",
                new String[] {key})) {
            if (metadata.moveToFirst()) stored = metadata.getString(0); else stored = "";
        }
        if (stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            setMetadata(database, key, stored);
        }
        session = stored;
        // The one-time usage repair runs in the same transaction, once session is known.
        repairUsageBackfill2030(database);
    }

    /**
     * A metadata marker makes this run once per database. USAGE rows in the current session
     * captured more than 120 s after their event time move to the per-day session
     * usage-history:<day>, out of the current session's home window.
     */
    private void repairUsageBackfill2030(SQLiteDatabase database) {
        try (Cursor marker = database.rawQuery(
                "SELECT value FROM metadata WHERE key=?",
                new String[] {"repair_usage_backfill_2030"})) {
            if (marker.moveToFirst()) return;
        }
        database.execSQL("UPDATE entries SET session='usage-history:' || day "
                + "WHERE session=? AND kind='USAGE' AND captured_ms-time_ms>120000",
                new Object[] {session});
        setMetadata(database, "repair_usage_backfill_2030", "done");
    }

    /**
     * Entries without a session get the current one. A home-reminder state becomes
     * home-reminder:<session> with value shown, so insert's state check stores it at most once per
     * session.
     */
    private Entry prepare(Entry entry) {
        Entry scoped = entry.session.isEmpty() ? entry.withSession(session) : entry;
        if ("home-reminder".equals(scoped.stateKey)) {
            scoped = scoped.withState("home-reminder:" + session, "shown");
        }
        return scoped;
    }

    /**
     * Applies a job's parts in a fixed order: deletes, clearing all marks, one notified mark,
     * entries, metadata. An opening job whose reminder is already shown this session is skipped
     * entirely, diagnostics included.
     */
    private void writeJob(SQLiteDatabase database, Job job) {
        if (job.opening) {
            try (Cursor state = database.rawQuery("SELECT value FROM states WHERE key=?",
                    new String[] {"home-reminder:" + session})) {
                if (state.moveToFirst() && "shown".equals(state.getString(0))) return;
            }
        }
        if (job.deleteUids != null) for (String uid : job.deleteUids) {
            database.delete("entries", "uid=?", new String[] {uid});
        }
        if (job.clearNotified) {
            ContentValues clear = new ContentValues();
            clear.put("notified_ms", 0);
            database.update("entries", clear, "notified_ms>0", null);
        }
        // Marking a USER app_launch row clears the mark on other app_launch rows from the same
        // source, so each source keeps at most one marked row. A missing row throws and rolls back
        // the batch.
        if (job.notifiedUid != null) {
            if (job.notifiedMs > 0L) {
                String kind, type, source;
                try (Cursor event = database.rawQuery(
                        "SELECT kind,type,source FROM entries WHERE uid=?",
                        new String[] {job.notifiedUid})) {
                    if (!event.moveToFirst()) {
                        throw new SQLiteException(
                                "Could not update log notification state");
                    }
                    kind = event.getString(0);
                    type = event.getString(1);
                    source = event.getString(2);
                }
                if ("USER".equals(kind) && "app_launch".equals(type)
                        && source != null && !source.isEmpty()) {
                    ContentValues clearLaunch = new ContentValues();
                    clearLaunch.put("notified_ms", 0);
                    database.update("entries", clearLaunch,
                            "notified_ms>0 AND uid<>? AND kind='USER' AND type='app_launch' AND source=?",
                            new String[] {job.notifiedUid, source});
                }
            }
            ContentValues notified = new ContentValues();
            notified.put("notified_ms", job.notifiedMs);
            // Exactly one row must change; any other count throws and aborts the transaction.
            if (database.update("entries", notified, "uid=?",
                    new String[] {job.notifiedUid}) != 1) {
                throw new SQLiteException(
                        "Could not update log notification state");
            }
        }
        for (Entry entry : job.entries) insert(database, prepare(entry));
        if (job.key != null) setMetadata(database, job.key, job.value);
    }

    /**
     * Gives -1 when the setting is absent, so every session then shares the same boot part.
     */
    private String bootNumber() {
        return Integer.toString(Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1));
    }

    /**
     * Null values are stored as empty strings because the column is NOT NULL; REPLACE overwrites
     * an existing key.
     */
    private static void setMetadata(SQLiteDatabase database, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value == null ? "" : value);
        if (database.insertWithOnConflict("metadata", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            throw new SQLiteException("Could not commit journal metadata");
        }
    }

    /**
     * A duplicate uid is ignored by CONFLICT_IGNORE and counts as success only if that row exists;
     * any other failure throws and rolls back. The state row is written only when the entry row
     * was newly inserted, with seen_ms set to the capture time.
     */
    private static void insert(SQLiteDatabase database, Entry entry) {
        // Skip an entry whose state is already recorded with the same value.
        if (!entry.stateKey.isEmpty()) {
            try (Cursor cursor = database.rawQuery("SELECT value FROM states WHERE key=?",
                    new String[] {entry.stateKey})) {
                if (cursor.moveToFirst() && entry.stateValue.equals(cursor.getString(0))) return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("uid", entry.uid);
        values.put("time_ms", entry.timeMs);
        values.put("captured_ms", entry.capturedMs);
        values.put("day", entry.day);
        values.put("zone", entry.zone);
        values.put("session", entry.session);
        values.put("kind", entry.kind);
        values.put("source", entry.source);
        values.put("type", entry.type);
        values.put("title", entry.title);
        values.put("body", entry.body);
        values.put("notification_key_hash", entry.notificationKeyHash);
        values.put("notified_ms", entry.notifiedMs);
        if (database.insertWithOnConflict("entries", null, values,
                SQLiteDatabase.CONFLICT_IGNORE) < 0) {
            try (Cursor cursor = database.rawQuery("SELECT 1 FROM entries WHERE uid=?",
                    new String[] {entry.uid})) {
                if (!cursor.moveToFirst()) {
                    throw new SQLiteException("Could not commit journal entry");
                }
            }
        } else if (!entry.stateKey.isEmpty()) {
            ContentValues state = new ContentValues();
            state.put("key", entry.stateKey);
            state.put("value", entry.stateValue);
            state.put("seen_ms", entry.capturedMs);
            if (database.insertWithOnConflict("states", null, state,
                    SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                throw new SQLiteException("Could not commit journal state");
            }
        }
    }

    public List<Entry> homePage(long beforeRow, int limit) {
        return homePage(beforeRow, limit, null);
    }

    public List<Entry> homePage(long beforeRow, int limit, CancellationSignal signal) {
        return homeWindow(beforeRow, limit, signal).entries;
    }

    public EntryPage homeWindow(long beforeRow, int limit, CancellationSignal signal) {
        return homeWindow(beforeRow, limit, 1, 13, signal);
    }

    /**
     * Pages the current session newest first below beforeRow, where 0 or a negative value starts
     * from the top; the shorter overload passes 1 and 13 to LogDetail.sqlPredicate.
     */
    public EntryPage homeWindow(long beforeRow, int limit, int requiredExtensions,
            int visibleFlags, CancellationSignal signal) {
        return readWindow("session=? AND row_id<? AND "
                        + LogDetail.sqlPredicate(requiredExtensions, visibleFlags),
                new String[] {session, Long.toString(beforeRow <= 0L ? Long.MAX_VALUE : beforeRow)},
                "row_id DESC", limit, signal);
    }

    /**
     * Oldest first, capped at 200 rows.
     */
    public List<Entry> after(long afterRow, int limit) {
        return readRows("row_id > ?", new String[] {Long.toString(afterRow)}, "row_id ASC", Math.min(limit, 200));
    }

    public List<Entry> notifiedEntriesAfter(long afterRow, int limit) {
        return readRows("notified_ms>0 AND row_id>?",
                new String[] {Long.toString(Math.max(0L, afterRow))}, "row_id ASC",
                Math.min(limit, 200));
    }

    /**
     * Out-of-range uids return null without querying.
     */
    public Entry findByUid(String uid) {
        if (uid == null || uid.isEmpty() || uid.length() > 256) return null;
        List<Entry> rows = readRows("uid=?", new String[] {uid}, "row_id ASC", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<Entry> readRows(String where, String[] arguments, String order, int limit) {
        return readRows(where, arguments, order, limit, null);
    }

    private List<Entry> readRows(String where, String[] arguments, String order, int limit,
            CancellationSignal signal) {
        return readWindow(where, arguments, order, limit, signal).entries;
    }

    /**
     * The limit is clamped to 0..200, and 0 returns an empty page without opening a cursor.
     */
    private EntryPage readWindow(String where, String[] arguments, String order, int limit,
            CancellationSignal signal) {
        if (signal != null) signal.throwIfCanceled();
        ArrayList<Entry> rows = new ArrayList<>();
        int requested = Math.max(0, Math.min(limit, 200));
        if (requested == 0) return new EntryPage(rows, false);
        // One extra row is read to tell whether more rows follow; a page is also
        // cut once its entries exceed 4 MiB, but always holds at least one entry.
        Cursor cursor = helper.getReadableDatabase().query(false, "entries", null, where,
                arguments, null, null, order, Integer.toString(requested + 1), signal);
        try {
            long payload = 0L;
            boolean more = false;
            while (cursor.moveToNext()) {
                if (signal != null) signal.throwIfCanceled();
                // Reaching the extra row means more rows exist; it is not returned.
                if (rows.size() == requested) { more = true; break; }
                Entry row = fromCursor(cursor);
                long bytes = StoragePolicy.entryBytes(row);
                // With rows of 3 MiB and 2 MiB, the second would make 5 MiB, so the page ends
                // after one row with hasMore true.
                if (!rows.isEmpty() && payload + bytes > StoragePolicy.MAX_READ_BYTES) {
                    more = true;
                    break;
                }
                rows.add(row);
                payload += bytes;
            }
            return new EntryPage(rows, more);
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts all sessions, not only the current one.
     */
    public long countAfter(long afterRow) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT count(*) FROM entries WHERE row_id>?",
                new String[] {Long.toString(afterRow)})) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Returns 0 on an empty table through coalesce.
     */
    public long maxRow() {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT coalesce(max(row_id),0) FROM entries", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    public long latestRowId() { return maxRow(); }

    /**
     * instr is a case-sensitive substring test on title or body, limited to NOTIFICATION rows.
     */
    public boolean hasNotificationTextAfter(long afterRow, String needle) {
        if (needle == null || needle.isEmpty()) return false;
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT 1 FROM entries WHERE row_id>? AND kind='NOTIFICATION' "
                        + "AND (instr(title,?)>0 OR instr(body,?)>0) LIMIT 1",
                new String[] {Long.toString(Math.max(0L, afterRow)), needle, needle})) {
            return cursor.moveToFirst();
        }
    }

    public String integrity() { return integrity(null); }

    public String integrity(CancellationSignal signal) {
        if (signal != null) signal.throwIfCanceled();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("PRAGMA quick_check", null, signal)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "No result";
        }
    }

    /**
     * Needs every entries column in the cursor, since getColumnIndexOrThrow throws for a missing
     * one.
     */
    static Entry fromCursor(Cursor cursor) {
        return new Entry(cursor.getLong(cursor.getColumnIndexOrThrow("row_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("uid")),
                cursor.getLong(cursor.getColumnIndexOrThrow("time_ms")),
                cursor.getLong(cursor.getColumnIndexOrThrow("captured_ms")),
                cursor.getString(cursor.getColumnIndexOrThrow("day")),
                cursor.getString(cursor.getColumnIndexOrThrow("zone")),
                cursor.getString(cursor.getColumnIndexOrThrow("session")),
                cursor.getString(cursor.getColumnIndexOrThrow("kind")),
                cursor.getString(cursor.getColumnIndexOrThrow("source")),
                cursor.getString(cursor.getColumnIndexOrThrow("type")),
                cursor.getString(cursor.getColumnIndexOrThrow("title")),
                cursor.getString(cursor.getColumnIndexOrThrow("body")), "", "",
                cursor.getString(cursor.getColumnIndexOrThrow("notification_key_hash")),
                cursor.getLong(cursor.getColumnIndexOrThrow("notified_ms")));
    }

    /**
     * The finished flag under enqueueLock releases the bytes and posts the callback once, even
     * when both the error path and retry reach the same job.
     */
    private void finish(final Job job, final boolean saved, final String message) {
        synchronized (enqueueLock) {
            if (job.finished) return;
            job.finished = true;
            if (job.accounted) {
                queuedBytes.addAndGet(-job.payloadBytes);
                job.accounted = false;
            }
        }
        if (job.storageRefresh) storageRefreshQueued.set(false);
        if (job.completion != null) main.post(() -> job.completion.done(saved, message));
    }

    /**
     * Coalesces calls so only the first in a 200 ms span posts a callback; the flag is cleared
     * before observers run, so changes made during a callback schedule another.
     */
    private void notifyObservers() {
        synchronized (this) {
            if (changePosted) return;
            changePosted = true;
        }
        main.postDelayed(() -> {
            synchronized (this) { changePosted = false; }
            for (Observer observer : observers) {
                try { observer.changed(); }
                catch (RuntimeException error) {
                    // Record the failure and continue with the remaining observers.
                    try {
                        context.getSharedPreferences("mml2", Context.MODE_PRIVATE).edit()
                                .putString("observer_error", describe(error)).apply();
                    } catch (RuntimeException ignored) { }
                }
            }
        }, 200L);
    }

    /**
     * The simple class name plus the message, when there is one.
     */
    static String describe(Throwable error) {
        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * hasMore is true when the row limit or the 4 MiB cut stopped the page early.
     */
    public static final class EntryPage {
        public final List<Entry> entries;
        public final boolean hasMore;
        EntryPage(List<Entry> entries, boolean hasMore) {
            this.entries = entries;
            this.hasMore = hasMore;
        }
    }

    /**
     * Version 6; the error handler throws instead of letting the default handler delete the file,
     * so a corrupt journal is kept and opening fails.
     */
    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "mml2.db", null, 6, (database) -> {
                throw new SQLiteException("Journal corruption detected. Original database retained.");
            });
            setWriteAheadLoggingEnabled(true);
        }

        @Override public void onConfigure(SQLiteDatabase database) {
            database.execSQL("PRAGMA synchronous=FULL");
            try (Cursor cursor = database.rawQuery("PRAGMA busy_timeout=5000", null)) {
                if (!cursor.moveToFirst()) throw new SQLiteException("Busy timeout configuration failed");
            }
        }

        /**
         * AUTOINCREMENT keeps row_id from being reused after rolling, so row-based readers such as
         * after and countAfter never see an old id again.
         */
        @Override public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE entries(row_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uid TEXT NOT NULL UNIQUE,time_ms INTEGER NOT NULL,captured_ms INTEGER NOT NULL,"
                    + "day TEXT NOT NULL,zone TEXT NOT NULL,session TEXT NOT NULL,kind TEXT NOT NULL,"
                    + "source TEXT NOT NULL,type TEXT NOT NULL,title TEXT NOT NULL,body TEXT NOT NULL,"
                    + "notification_key_hash TEXT NOT NULL DEFAULT '',"
                    + "notified_ms INTEGER NOT NULL DEFAULT 0)");
            database.execSQL("CREATE INDEX entries_session ON entries(session,row_id)");
            database.execSQL("CREATE TABLE metadata(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
            database.execSQL("CREATE TABLE states(key TEXT PRIMARY KEY,value TEXT NOT NULL,seen_ms INTEGER NOT NULL)");
        }

        /**
         * Only versions 1 to 5 may move to 6; anything else throws and leaves the file as it is.
         * Version 1 gains notification_key_hash, 1 to 3 lose the archive and note structures, 1 to
         * 4 gain notified_ms, and every upgrade deletes NOTIFICATION rows whose source is this
         * package.
         */
        @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (newVersion != 6 || oldVersion < 1 || oldVersion > 5) {
                throw new SQLiteException(
                        "Unsupported journal upgrade. Database retained.");
            }
            if (oldVersion <= 3) {
                if (oldVersion == 1) database.execSQL("ALTER TABLE entries ADD COLUMN notification_key_hash TEXT NOT NULL DEFAULT ''");
                database.execSQL("DROP TRIGGER IF EXISTS archive_entry_insert");
                database.execSQL("DROP TRIGGER IF EXISTS archive_entry_delete");
                database.execSQL("DROP TRIGGER IF EXISTS archive_entry_update");
                database.execSQL("DROP TABLE IF EXISTS archive_days");
                database.execSQL("DROP TABLE IF EXISTS note_state");
                database.execSQL("DROP INDEX IF EXISTS entries_day");
                database.execSQL("DROP INDEX IF EXISTS entries_notes");
                database.execSQL("DROP INDEX IF EXISTS entries_kind_order");
                database.execSQL("DELETE FROM entries WHERE kind IN ('NOTE','NOTE_EDIT','NOTE_DELETE')");
                database.execSQL("CREATE INDEX IF NOT EXISTS entries_session ON entries(session,row_id)");
            }
            if (oldVersion <= 4) {
                database.execSQL("ALTER TABLE entries ADD COLUMN notified_ms INTEGER NOT NULL DEFAULT 0");
            }
            database.execSQL("DELETE FROM entries WHERE kind='NOTIFICATION' "
                    + "AND source='vip.thatiam.mml'");
        }
    }

    /**
     * One unit of writer work; the flags choose delete, notified-mark, clear-all, opening or
     * storage-refresh handling. accounted and finished are changed only under enqueueLock.
     */
    private static final class Job {
        final List<Entry> entries;
        final String key, value;
        final List<String> deleteUids;
        final String notifiedUid;
        final long notifiedMs;
        final Completion completion;
        final boolean opening;
        final boolean storageRefresh;
        final boolean clearNotified;
        boolean accounted, finished;
        final boolean userOnly;
        final boolean protectedWrite;
        final long payloadBytes;
        Job(List<Entry> entries, String key, String value, Completion completion) {
            this(entries, key, value, null, null, 0L, completion, false, false, false);
        }
        Job(List<Entry> entries, String key, String value, Completion completion, boolean opening) {
            this(entries, key, value, null, null, 0L, completion, opening, false, false);
        }
        Job(List<Entry> entries, String key, String value, Completion completion,
                boolean opening, boolean storageRefresh) {
            this(entries, key, value, null, null, 0L, completion, opening, storageRefresh, false);
        }
        private Job(List<Entry> entries, String key, String value, List<String> deleteUids,
                String notifiedUid, long notifiedMs, Completion completion, boolean opening,
                boolean storageRefresh, boolean clearNotified) {
            this.entries = entries;
            this.key = key;
            this.value = value;
            this.deleteUids = deleteUids;
            this.notifiedUid = notifiedUid;
            this.notifiedMs = notifiedMs;
            this.completion = completion;
            this.opening = opening;
            this.storageRefresh = storageRefresh;
            this.clearNotified = clearNotified;
            userOnly = notifiedUid != null || clearNotified || StoragePolicy.userOnly(entries);
            // Protected writes bypass the automatic capture storage limits.
            protectedWrite = deleteUids != null || notifiedUid != null || clearNotified
                    || entries.isEmpty() || userOnly;
            // Estimated payload: StoragePolicy.batchBytes of the entries, 3 bytes per char of key,
            // value and notified uid, and 64 per delete uid. A 10-char key with a 20-char value
            // adds 90 bytes.
            payloadBytes = StoragePolicy.batchBytes(entries)
                    + (key == null ? 0 : key.length()) * 3L
                    + (value == null ? 0 : value.length()) * 3L
                    + (deleteUids == null ? 0 : deleteUids.size()) * 64L
                    + (notifiedUid == null ? 0 : notifiedUid.length()) * 3L;
        }
        /**
         * The uid list is copied into the job, so later changes by the caller do not reach it.
         */
        static Job delete(List<String> uids, Completion completion) {
            return new Job(Collections.<Entry>emptyList(), null, null,
                    new ArrayList<>(uids), null, 0L, completion, false, false, false);
        }
        static Job markNotified(String uid, long when, Completion completion) {
            return new Job(Collections.<Entry>emptyList(), null, null,
                    null, uid, when, completion, false, false, false);
        }
        static Job clearNotified(Completion completion) {
            return new Job(Collections.<Entry>emptyList(), null, null,
                    null, null, 0L, completion, false, false, true);
        }
    }
}
