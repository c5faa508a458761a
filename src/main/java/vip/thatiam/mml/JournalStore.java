/*
 * Persists launcher sessions as per-session files (metadata, state, append-only events and legacy
 * notes), plus a shared Calendar Comments file, a captured-notification inbox and a launcher
 * continuity record. Files are replaced by writing a synced temporary file and moving it into
 * place. Multi-file deletes and clears first write a marker file, so the constructor or
 * recoverArchivedFiles can finish them after an interruption. Session-file writers hold the
 * process-wide storage lock and Calendar Comments writers hold their own lock; methods that also
 * use the store monitor take it first. A process-wide, epoch-checked cache of
 * captured-notification IDs backs the duplicate and capacity checks.
 */
package vip.thatiam.mml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class JournalStore {
    /**
     * Version tag that must be the first field of every metadata row; a row with any other tag is
     * invalid and is never listed as open.
     */
    private static final String META_VERSION = "MML1";
    /**
     * First-field markers for the four row kinds: events, legacy notes, Calendar Comments and
     * inbox entries. Each reader skips rows whose marker does not match the file it reads.
     */
    private static final String EVENT_MARKER = "E";
    private static final String NOTE_MARKER = "N";
    private static final String CALENDAR_COMMENT_MARKER = "C";
    private static final String CAPTURE_INBOX_MARKER = "Q";
    /**
     * Event type under which a captured notification is stored in a session's events file. The ID
     * cache, counting, search and the clear routine all find captured rows by this type in the
     * fourth field.
     */
    public static final String CAPTURED_NOTIFICATION_EVENT_TYPE = "notification_captured";
    /**
     * Ceiling for the pending inbox alone. queueCapturedNotificationResult narrows it further to
     * whatever room MAX_STORED_CAPTURE_COUNT leaves after the stored IDs.
     */
    private static final int MAX_PENDING_CAPTURE_COUNT = 512;
    /**
     * Combined ceiling for captured IDs in session events plus inbox entries. The ID scan also
     * stops collecting once this many are found, so cached sets never hold more.
     */
    public static final int MAX_STORED_CAPTURE_COUNT = 512;
    /**
     * Number of distinct dates allowed in Calendar Comments. Readers reject a file with more than
     * twice this many physical rows, which gives a row ceiling of 8192.
     */
    public static final int MAX_CALENDAR_COMMENT_COUNT = 4096;
    /**
     * Aggregate Calendar Comments size limit of 16 MiB. It is checked against the file length
     * before every read, and against the encoded UTF-8 size (one newline byte per row included)
     * before every write.
     */
    public static final int MAX_CALENDAR_COMMENT_BYTES = 16 * 1024 * 1024;
    /**
     * Combined events-plus-notes size of 4 MiB, above which readSessionSnapshot refuses to load a
     * record whole.
     */
    private static final long MAX_LEGACY_SESSION_SNAPSHOT_BYTES = 4L * 1024L * 1024L;
    /**
     * Running total of 16 MiB of events and notes bytes over all listed records, above which
     * listSessions stops with an error.
     */
    private static final long MAX_LEGACY_SESSION_LIST_BYTES = 16L * 1024L * 1024L;
    /**
     * Upper bound for rows per archive or history page, and for the event limit of a
     * verbosity-filtered session window.
     */
    public static final int MAX_ARCHIVE_PAGE_RECORDS = 160;
    /**
     * Upper bound of 512 KiB for the byte budget of a page or of a filtered window.
     */
    public static final int MAX_ARCHIVE_PAGE_BYTES = 512 * 1024;
    /**
     * Longest row a full reader keeps. Longer rows come back flagged oversized and are then
     * skipped, counted or rejected, depending on the reader.
     */
    private static final int MAX_PERSISTED_LINE_BYTES = 384 * 1024;
    /**
     * Line bound for readers that only need the leading fields of a row, and for metadata and
     * state files, which hold a single short row.
     */
    private static final int MAX_PREFIX_LINE_BYTES = 16 * 1024;
    /**
     * A file named with a session ID plus this suffix marks a deletion in progress. While it
     * exists the record is hidden from listings and refused by page and snapshot loads.
     */
    private static final String DELETE_MARKER_SUFFIX = ".delete-pending";
    /**
     * Marker in the sessions directory that makes completePendingClear empty that directory.
     */
    private static final String CLEAR_MARKER_NAME = ".clear-pending";
    /**
     * Marker in the journal root that makes completePendingNotificationClear strip captured rows
     * and empty the inbox.
     */
    private static final String CAPTURE_CLEAR_MARKER_NAME = ".notification-clear-pending";
    /**
     * Guards session files, the inbox and the continuity record for every store instance in the
     * process, since several instances may point at the same directory.
     */
    private static final Object PROCESS_STORAGE_LOCK = new Object();
    /**
     * Incremented by notifyDurableMutation on each durable change. A caller can compare two reads
     * of localRevision to detect a write in between.
     */
    private static final AtomicLong LOCAL_REVISION = new AtomicLong();
    /**
     * Guards Calendar Comments mutations. withLocalMutationLocks takes it before
     * PROCESS_STORAGE_LOCK, and any code that needs both must keep that nesting order.
     */
    private static final Object CALENDAR_COMMENTS_MUTATION_LOCK = new Object();

    /**
     * Returns the process-wide mutation counter. It only grows, so an unchanged value between two
     * calls means no notifyDurableMutation ran in between.
     */
    static long localRevision() {
        return LOCAL_REVISION.get();
    }

    /**
     * Copies a journal file into output for synchronization. The file is pinned while writers from
     * this process are held off by the same lock they use. The pinned source is always closed,
     * including when capture throws.
     */
    static JournalFileSnapshot snapshotForSynchronization(
            File target,
            File output,
            long maximumBytes
    ) throws IOException {
        // Calendar Comments has its own mutation lock; every other journal
        // file is guarded by the process-wide storage lock.
        final Object lock =
                "calendar-comments".equals(target.getName())
                        ? CALENDAR_COMMENTS_MUTATION_LOCK
                        : PROCESS_STORAGE_LOCK;
        final JournalFileSnapshot.PinnedSource source;
        synchronized (lock) {
            // Only pinning happens under the lock; the capture itself reads
            // from the pinned source afterwards.
            source = JournalFileSnapshot.pin(target, maximumBytes);
        }
        try (JournalFileSnapshot.PinnedSource pinned = source) {
            return pinned.capture(output);
        }
    }

    /**
     * Runs action while holding both storage locks, with the Calendar Comments lock taken first.
     * No method in this class takes them in the reverse nesting, which keeps this method from
     * deadlocking against them.
     */
    static void withLocalMutationLocks(LocalStorageAction action) throws IOException {
        synchronized (CALENDAR_COMMENTS_MUTATION_LOCK) {
            synchronized (PROCESS_STORAGE_LOCK) {
                action.run();
            }
        }
    }

    /**
     * Uses the same pin-under-writer-lock step as snapshotForSynchronization, but returns the
     * pinned source's fingerprint instead of copying its bytes.
     */
    static String fingerprintForSynchronization(File target, long maximumBytes)
            throws IOException {
        final Object lock =
                "calendar-comments".equals(target.getName())
                        ? CALENDAR_COMMENTS_MUTATION_LOCK
                        : PROCESS_STORAGE_LOCK;
        final JournalFileSnapshot.PinnedSource source;
        synchronized (lock) {
            source = JournalFileSnapshot.pin(target, maximumBytes);
        }
        try (JournalFileSnapshot.PinnedSource pinned = source) {
            return pinned.fingerprint();
        }
    }
    /**
     * Process-wide cache of captured-notification IDs found in session events files, keyed by
     * captureCacheKey. All four cache structures are read and written only under
     * CAPTURE_ID_CACHE_LOCK.
     */
    private static final Map<String, Set<String>> CAPTURE_ID_CACHE_BY_ROOT =
            new LinkedHashMap<>();
    /**
     * Collects IDs that appendEventRows wrote while a scan of the same root was running. The scan
     * merges them before publishing, so an append made during the scan is not lost.
     */
    private static final Map<String, Set<String>> CAPTURE_ID_CACHE_PENDING_BY_ROOT =
            new LinkedHashMap<>();
    /**
     * Invalidation counter per root. A scan compares the value it started with against the current
     * value, and rescans when they differ.
     */
    private static final Map<String, Long> CAPTURE_ID_CACHE_EPOCH_BY_ROOT =
            new LinkedHashMap<>();
    /**
     * Roots whose ID scan is currently running; other callers wait on the cache lock until their
     * root leaves this set.
     */
    private static final Set<String> CAPTURE_ID_CACHE_INITIALIZING = new HashSet<>();
    private static final Object CAPTURE_ID_CACHE_LOCK = new Object();

    /**
     * True for openLive. The constructor then skips orphan cleanup and pending deletions, and
     * listCalendarSessionIndex runs recoverArchivedFiles first instead. It also changes which
     * sessions resumeLauncherSession closes.
     */
    private final boolean liveOpen;
    /**
     * Optional callback run after each durable change. Runtime failures it throws are swallowed.
     */
    private final Runnable durableMutationObserver;
    /**
     * Optional hook that observeScan calls with a scan name before each tracked scan. An
     * IOException it throws aborts that scan.
     */
    private final ScanObserver scanObserver;

    private final File journalRoot;
    private final File sessionsDirectory;
    private final File calendarCommentsFile;
    private final File notificationInboxFile;
    /**
     * Continuity record holding the current or planned logical session. It lives in the app files
     * directory, outside the journal root.
     */
    private final File launcherContinuityFile;
    /**
     * Session ID and events-file length at which the home reminder was last known to be present.
     * They let appendHomeReminderOnceToOpenSession skip a full rescan while that file has not
     * shrunk.
     */
    private String reminderSeenSession;
    private long reminderSeenLength;

    public JournalStore(File appFilesDirectory) throws IOException {
        this(appFilesDirectory, null);
    }

    public JournalStore(File appFilesDirectory, Runnable durableMutationObserver)
            throws IOException {
        this(appFilesDirectory, durableMutationObserver, null, false);
    }

    /**
     * Copies the continuity record from one app directory to another, but only for an established
     * session that still exists in journalRoot. It returns silently for the same directory, a
     * missing record or one over 4096 bytes, an undecodable or pending record, or a metadata row
     * that is not four fields. It also returns when the start time or zone differ, for example a
     * record started at 1000 whose metadata says 2000.
     */
    static void copyLauncherCheckpoint(File previous, File target, File journalRoot)
            throws IOException {
        // Comparing canonical files makes two spellings of one directory equal, so a record is
        // never copied onto itself.
        if (previous.getCanonicalFile().equals(target.getCanonicalFile())) return;
        final File old = new File(previous, ".mml-launcher-session");
        if (!old.isFile() || old.length() > 4096) return;
        final LauncherSessionRecord record =
                LauncherSessionRecord.decode(readFirstRow(old));
        if (record == null || record.pending) return;

        // Only carry over an established session whose metadata exists in the
        // target journal and matches the recorded start time and zone.
        final File meta = new File(journalRoot, "sessions/" + record.id + ".meta");
        if (!meta.isFile()) return;
        final List<String> row = readFirstRow(meta);
        if (row.size() != 4
                || !META_VERSION.equals(row.get(0))
                || !Long.toString(record.started).equals(row.get(2))
                || !record.zone.equals(row.get(3))) {
            return;
        }
        writeReplace(new File(target, ".mml-launcher-session"), record.encode());
    }
    /**
     * Opens the store with liveOpen set; see that field for the cleanup that is deferred.
     */
    static JournalStore openLive(File appFilesDirectory, Runnable durableMutationObserver)
            throws IOException {
        return new JournalStore(appFilesDirectory, durableMutationObserver, null, true);
    }
    JournalStore(File appFilesDirectory, Runnable durableMutationObserver, ScanObserver scanObserver) throws IOException {
        this(appFilesDirectory, durableMutationObserver, scanObserver, false);
    }

    /**
     * Fixes every path from appFilesDirectory and creates the sessions directory. Under both
     * storage locks it finishes any interrupted clear-all or notification clear before other reads
     * happen. Temporary-file cleanup and pending deletions run here only for a non-live open. The
     * method ends by bumping the revision and notifying the observer, even when nothing changed.
     */
    JournalStore(
            File appFilesDirectory,
            Runnable durableMutationObserver,
            ScanObserver scanObserver,
            boolean liveOpen
    ) throws IOException {
        this.liveOpen = liveOpen;
        this.durableMutationObserver = durableMutationObserver;
        this.scanObserver = scanObserver;
        journalRoot = new File(appFilesDirectory, "mml-journal");
        sessionsDirectory = new File(journalRoot, "sessions");
        calendarCommentsFile = new File(journalRoot, "calendar-comments");
        notificationInboxFile = new File(journalRoot, "notification-inbox");
        launcherContinuityFile = new File(
                appFilesDirectory,
                ".mml-launcher-session"
        );
        withLocalMutationLocks(() -> {
            // mkdirs also creates the journal root. Checking isDirectory first avoids failing on
            // an existing directory, for which mkdirs returns false.
            if (!sessionsDirectory.isDirectory() && !sessionsDirectory.mkdirs()) {
                throw new IOException("Could not create the MML journal directory.");
            }
            // Both clears run on every open, live or not; the rest of the cleanup below is limited
            // to non-live opens.
            completePendingClear();
            completePendingNotificationClear();
            if (!liveOpen) {
                deleteOrphanedReplacementFiles(launcherContinuityFile);
                completePendingDeletions();
                deleteOrphanedReplacementFiles(notificationInboxFile);
                deleteOrphanedReplacementFiles(calendarCommentsFile);
                deleteOrphanedEventReplacementFiles();
            }
        });
        notifyDurableMutation();
    }

    public JournalSession startLauncherSession(
            long bootIdentity,
            long startedEpochMillis,
            String startedZoneId
    ) throws IOException {
        // Take the store monitor before the process storage lock.
        synchronized (this) {
            return startLauncherSession(
                    bootIdentity,
                    startedEpochMillis,
                    startedZoneId,
                    LogVerbosity.FULL
            );
        }
    }

    public JournalSession startLauncherSession(
            long bootIdentity,
            long startedEpochMillis,
            String startedZoneId,
            LogVerbosity verbosity
    ) throws IOException {
        synchronized (this) {
            return startLauncherSession(bootIdentity, startedEpochMillis, startedZoneId,
                    verbosity, true);
        }
    }

    /**
     * Unconditionally starts a new session. Every open session gets a
     * later_launcher_startup_observed event (when the verbosity allows it) and is closed. A fresh
     * session is then created, and a non-pending continuity record naming it is written with
     * reason "new" and an empty token. Unlike resumeLauncherSession, it never reuses an existing
     * session.
     */
    public synchronized JournalSession startLauncherSession(
            long bootIdentity,
            long startedEpochMillis,
            String startedZoneId,
            LogVerbosity verbosity,
            boolean includeSessionIntroduction
    ) throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            // A null verbosity falls back to DEFAULT here, while the two shorter overloads pass
            // FULL explicitly.
            if (verbosity == null) verbosity = LogVerbosity.DEFAULT;
            for (String openId : listOpenSessionIds()) {
                if (verbosity.includesEventType("later_launcher_startup_observed")) {
                    appendEvent(
                            openId,
                            new JournalEvent(
                                    startedEpochMillis,
                                    startedZoneId,
                                    "later_launcher_startup_observed",
                                    "A later MML MainActivity startup established the "
                                            + "next launcher session. This boundary "
                                            + "does not prove a crash or a clean exit."
                            )
                    );
                }
                // The state becomes CLOSED even when verbosity filtered out the event above.
                writeReplace(stateFile(openId), SessionStatus.CLOSED.name() + "\n");
            }
            // Every previously open session is closed before the new one is created.
            final JournalSession session = createSession(
                    bootIdentity,
                    startedEpochMillis,
                    startedZoneId,
                    verbosity,
                    includeSessionIntroduction
            );
            writeReplace(
                    launcherContinuityFile,
                    new LauncherSessionRecord(
                            false,
                            session.getId(),
                            bootIdentity,
                            startedEpochMillis,
                            startedZoneId,
                            verbosity,
                            includeSessionIntroduction,
                            "",
                            "new",
                            ""
                    ).encode()
            );
            return session;
        }
    }

    /**
     * Decides whether this launch continues an existing logical session or starts a new one, then
     * returns a bounded window of that session's newest events. The previous session is sought in
     * order: the continuity plan if it still matches an open session, then
     * translatedRuntimeSessionId, then (non-live only) the best open session. A changed boot or
     * token forces a new session; otherwise the previous one is resumed.
     */
    public synchronized JournalSessionWindow resumeLauncherSession(
            String translatedRuntimeSessionId,
            long bootIdentity,
            long startedEpochMillis,
            String startedZoneId,
            LogVerbosity verbosity,
            boolean includeSessionIntroduction,
            String boundaryToken,
            int eventLimit,
            int byteLimit
    ) throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            validateZoneId(startedZoneId);
            // Accepts 1 to 160 events and 1 to 524288 bytes; for example, an eventLimit of 0 or a
            // byteLimit of 600000 is rejected.
            if (eventLimit < 1 || eventLimit > MAX_ARCHIVE_PAGE_RECORDS
                    || byteLimit < 1 || byteLimit > MAX_ARCHIVE_PAGE_BYTES) {
                throw new IOException("Invalid logical-session window bounds.");
            }
            if (verbosity == null) verbosity = LogVerbosity.DEFAULT;
            final String token = boundaryToken == null ? "" : boundaryToken;
            // The token may hold at most 128 characters from letters, digits, colon, dot,
            // underscore and hyphen. A null token is treated as no token supplied.
            if (token.length() > 128 || !token.matches("[A-Za-z0-9:._-]*")) {
                throw new IOException("Invalid session boundary token.");
            }

            LauncherSessionRecord plan = readLauncherSessionRecord();
            // A plan that is still pending belongs to a launch that stopped before finishing.
            // Completing it first makes plan describe a session that actually exists.
            if (plan != null && plan.pending) plan = completeLauncherSessionPlan(plan);
            JournalSession matched = plan == null
                    ? null
                    : openMetadataOrNull(plan.id);
            // The plan's session is accepted only if its stored start time and zone still match
            // the plan, so a different session that reuses the same ID is not taken for it.
            if (matched != null
                    && (matched.getStartedEpochMillis() != plan.started
                    || !matched.getStartedZoneId().equals(plan.zone))) {
                matched = null;
            }
            JournalSession previous = null;
            if (matched != null) {
                previous = matched;
            } else {
                previous = openMetadataOrNull(translatedRuntimeSessionId);
            }
            // A live store never scans all open sessions; it relies only on the plan or the
            // supplied runtime ID.
            if (previous == null && !liveOpen) {
                for (String id : listOpenSessionIds()) {
                    final JournalSession candidate = readSessionMetadata(id);
                    final boolean compatible = compatibleBoot(
                            bootIdentity,
                            candidate.getBootIdentity()
                    );
                    // Prefer a boot-compatible session, then the newest start
                    // time, then the greater identifier.
                    final boolean previousCompatible = previous != null
                            && compatibleBoot(bootIdentity, previous.getBootIdentity());
                    // Example with bootIdentity 5: candidate A (boot 5, started at 100) beats
                    // candidate B (boot 4, started at 200), because A is compatible and B is not.
                    // Between two compatible candidates started at 100, "boot-5-100-2" beats
                    // "boot-5-100" because it compares greater.
                    if (previous == null
                            || compatible && !previousCompatible
                            || (compatible == previousCompatible
                            && (candidate.getStartedEpochMillis()
                            > previous.getStartedEpochMillis()
                            || (candidate.getStartedEpochMillis()
                            == previous.getStartedEpochMillis()
                            && candidate.getId().compareTo(previous.getId()) > 0)))) {
                        previous = candidate;
                    }
                }
            }

            // A matched plan supplies its own boot, which an earlier resume may have updated from
            // an unknown -1. Otherwise the previous session's stored boot is used, or -1 when
            // there is no previous session.
            final long previousBoot = matched != null
                    ? plan.boot
                    : previous == null ? -1L : previous.getBootIdentity();
            // No previous session means no boot change. Example: a previous boot of 4 and a
            // current boot of 5 set bootChanged; if either value is -1, it stays false.
            final boolean bootChanged = previous != null
                    && !compatibleBoot(bootIdentity, previousBoot);
            // A token change needs a non-empty supplied token that differs from the plan's token.
            // With no plan at all, any non-empty token counts as a change.
            final boolean tokenChanged = !token.isEmpty()
                    && (plan == null || !token.equals(plan.token));
            // An empty supplied token keeps the plan's token, so later launches without a token do
            // not erase it.
            final String effectiveToken = token.isEmpty()
                    ? plan == null ? "" : plan.token
                    : token;
            // A negative (unknown) current boot inherits the previous boot for the records written
            // below.
            final long effectiveBoot = bootIdentity >= 0 ? bootIdentity : previousBoot;
            // A token change outranks a boot change when choosing the reason, which
            // completeLauncherSessionPlan turns into the boundary text.
            final String reason = tokenChanged
                    ? "force_stop"
                    : bootChanged ? "reboot" : "new";

            // Resume path: the continuity record is rewritten only when its encoding would change,
            // so a repeated identical launch performs no file write.
            if (previous != null && !bootChanged && !tokenChanged) {
                final LauncherSessionRecord ready = new LauncherSessionRecord(
                        false,
                        previous.getId(),
                        effectiveBoot,
                        previous.getStartedEpochMillis(),
                        previous.getStartedZoneId(),
                        verbosity,
                        includeSessionIntroduction,
                        effectiveToken,
                        "resume"
                );
                if (plan == null || !plan.encode().equals(ready.encode())) {
                    writeReplace(launcherContinuityFile, ready.encode());
                }
                // loadSessionWindow applies the verbosity filter unless the verbosity is FULL or
                // null.
                return loadSessionWindow(
                        previous.getId(),
                        eventLimit,
                        byteLimit,
                        verbosity
                );
            }

            // A new logical session is needed: persist a pending plan first so
            // an interrupted launch can complete it later.
            final LauncherSessionRecord pending = new LauncherSessionRecord(
                    true,
                    unusedSessionId(bootIdentity, startedEpochMillis),
                    bootIdentity,
                    startedEpochMillis,
                    startedZoneId,
                    verbosity,
                    includeSessionIntroduction,
                    effectiveToken,
                    reason,
                    // A null previous id makes the plan close every open session.
                    liveOpen
                            ? previous != null
                            ? previous.getId()
                            : plan == null ? "" : plan.id
                            : null
            );
            // completeLauncherSessionPlan is the same routine that a later launch runs on a
            // leftover pending record, so both the normal path and the recovery path produce the
            // same files.
            writeReplace(launcherContinuityFile, pending.encode());
            observeScan("continuity_plan_saved");
            final LauncherSessionRecord completed =
                    completeLauncherSessionPlan(pending);
            return loadSessionWindow(
                    completed.id,
                    eventLimit,
                    byteLimit,
                    verbosity
            );
        }
    }

    /**
     * Returns the session only if the ID uses the allowed characters, its metadata exists, no
     * delete marker exists, and its state reads OPEN; otherwise it returns null. Metadata that
     * exists but is invalid still throws, through readSessionMetadata.
     */
    private JournalSession openMetadataOrNull(String id) throws IOException {
        if (id == null
                || !id.matches("[A-Za-z0-9._-]+")
                || !metaFile(id).isFile()
                || deleteMarkerFile(id).exists()
                || readStatus(id) != SessionStatus.OPEN) {
            return null;
        }
        return readSessionMetadata(id);
    }

    /**
     * Returns null when the record is missing or larger than 4096 bytes. Otherwise it decodes only
     * the first row.
     */
    private LauncherSessionRecord readLauncherSessionRecord() throws IOException {
        if (!launcherContinuityFile.exists()) return null;
        if (launcherContinuityFile.length() > 4096) return null;
        return LauncherSessionRecord.decode(
                readFirstRow(launcherContinuityFile)
        );
    }

    /**
     * Completes a plan in steps that can each be repeated after an interruption. It creates the
     * planned session if it is not yet open, closes each previous open session with a boundary
     * event, then saves and returns the plan's ready form. An existing matching session is reused,
     * and previous sessions that are already closed are skipped.
     */
    private LauncherSessionRecord completeLauncherSessionPlan(
            LauncherSessionRecord plan
    ) throws IOException {
        final JournalSession session = openMetadataOrNull(plan.id);
        // An open session at the planned ID with a different boot, start time or zone means the ID
        // now belongs to another session. The method fails rather than attach the plan to it.
        if (session != null
                && (session.getBootIdentity() != plan.boot
                || session.getStartedEpochMillis() != plan.started
                || !session.getStartedZoneId().equals(plan.zone))) {
            throw new IOException("The planned session identity no longer matches its journal.");
        }
        if (session == null) {
            // Files under the planned id that are not an open session get a
            // fresh id instead of being overwritten.
            if (metaFile(plan.id).exists()
                    || eventsFile(plan.id).exists()
                    || stateFile(plan.id).exists()
                    || notesFile(plan.id).exists()) {
                plan = plan.withId(unusedSessionId(plan.boot, plan.started));
                writeReplace(launcherContinuityFile, plan.encode());
            }
            createSessionAtId(
                    plan.id,
                    plan.boot,
                    plan.started,
                    plan.zone,
                    plan.level,
                    plan.tip
            );
        }
        observeScan("continuity_session_created");

        // An empty previous ID closes nothing. A non-empty ID closes only that session, and only
        // if it is still open when checked below.
        final List<String> previousIds = plan.previous == null
                ? listOpenSessionIds()
                : plan.previous.isEmpty()
                ? Collections.<String>emptyList()
                : Collections.singletonList(plan.previous);
        for (String previousId : previousIds) {
            // The new session itself is never closed, even when it appears among the open IDs.
            if (previousId.equals(plan.id)) continue;
            // A previous session that is already closed, for example by an earlier partial run of
            // this plan, is left unchanged.
            if (openMetadataOrNull(previousId) == null) continue;
            final String detail = (
                    "force_stop".equals(plan.reason)
                            ? "Android reported a force-stop before this process started."
                            : "reboot".equals(plan.reason)
                            ? "A changed Android boot count established a reboot boundary."
                            : "A new logical session was established."
            )
                    + " Next session: "
                    + plan.id
                    + ". The previous process's exact end time is not known.";
            if (plan.level.includesEventType("session_boundary_observed")) {
                // Only the newest event of the previous session is read, to detect a boundary
                // written by an earlier run.
                final TailEvents prior = readTailEvents(previousId, 1, MAX_ARCHIVE_PAGE_BYTES);
                final JournalEvent tail = prior.events.isEmpty()
                        ? null
                        : prior.events.get(prior.events.size() - 1);
                // Skip the append when a replayed plan already wrote this
                // exact boundary as the last event.
                if (tail == null
                        || !"session_boundary_observed".equals(tail.getType())
                        || !detail.equals(tail.getDetail())) {
                    appendEvent(
                            previousId,
                            new JournalEvent(
                                    plan.started,
                                    plan.zone,
                                    "session_boundary_observed",
                                    detail
                            )
                    );
                }
            }
            // Closing happens whatever the verbosity, and the revision is bumped once per closed
            // session.
            writeReplace(stateFile(previousId), SessionStatus.CLOSED.name() + "\n");
            notifyDurableMutation();
        }
        observeScan("continuity_previous_closed");
        // The ready form is saved last, so a stop before this point leaves the pending plan in
        // place for the next launch.
        final LauncherSessionRecord ready = plan.ready();
        writeReplace(launcherContinuityFile, ready.encode());
        observeScan("continuity_ready_saved");
        return ready;
    }

    /**
     * Picks a writable session by exact boot identity; unlike compatibleBoot, -1 here matches only
     * -1. Open sessions from another boot are marked UNCLOSED. The newest open session of this
     * boot is kept, and other open sessions of this boot are marked UNCLOSED too. When no session
     * remains, a new one is created.
     */
    public synchronized JournalSession openOrCreate(
            long bootIdentity,
            long startedEpochMillis,
            String startedZoneId
    ) throws IOException {
        final List<JournalSession> sessions = listSessionMetadata();
        JournalSession current = null;
        for (JournalSession session : sessions) {
            if (session.getStatus() != SessionStatus.OPEN) continue;
            // Example: with bootIdentity 5 and open sessions of boots 4 and 5, the boot-4 session
            // gets a prior_boot_boundary_inferred event and an UNCLOSED state.
            if (session.getBootIdentity() != bootIdentity) {
                markUnclosed(
                        session,
                        startedEpochMillis,
                        startedZoneId,
                        "Closure was not observed before boot identity "
                                + bootIdentity
                                + ". This is not proof of a crash."
                );
            } else if (current == null
                    || session.getStartedEpochMillis() > current.getStartedEpochMillis()) {
                current = session;
            }
        }
        if (current != null) {
            for (JournalSession session : sessions) {
                if (session.getStatus() == SessionStatus.OPEN
                        && session.getBootIdentity() == bootIdentity
                        && !session.getId().equals(current.getId())) {
                    // Only the newest open record of this boot stays writable.
                    markUnclosed(
                            session,
                            startedEpochMillis,
                            startedZoneId,
                            "A later writable journal record superseded this one. Finalization was not observed."
                    );
                }
            }
            // loadSession reads the whole record, so this path fails for a session over the
            // snapshot size limit.
            return loadSession(current.getId());
        }
        return createSession(bootIdentity, startedEpochMillis, startedZoneId);
    }

    /**
     * Public creator that always uses FULL verbosity and includes the introduction.
     */
    public JournalSession createSession(
            long bootIdentity,
            long startedEpochMillis,
            String startedZoneId
    ) throws IOException {
        synchronized (this) {
            return createSession(
                    bootIdentity,
                    startedEpochMillis,
                    startedZoneId,
                    LogVerbosity.FULL,
                    true
            );
        }
    }

    /**
     * Picks the first unused ID for this boot and start time, and creates the session under the
     * storage lock.
     */
    private synchronized JournalSession createSession(
            long bootIdentity,
            long startedEpochMillis,
            String startedZoneId,
            LogVerbosity verbosity,
            boolean includeSessionIntroduction
    ) throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            return createSessionAtId(
                    unusedSessionId(bootIdentity, startedEpochMillis),
                    bootIdentity,
                    startedEpochMillis,
                    startedZoneId,
                    verbosity,
                    includeSessionIntroduction
            );
        }
    }

    /**
     * Builds "boot-<boot>-<start>" and appends "-2", "-3" and so on while any of the four session
     * files exists under that name. Example: boot 7, start 1000, with boot-7-1000.events present
     * yields boot-7-1000-2. A leftover file of any of the four kinds blocks reuse of an ID.
     */
    private String unusedSessionId(long bootIdentity, long startedEpochMillis) {
        final String base = "boot-" + bootIdentity + "-" + startedEpochMillis;
        int collision = 2;
        String sessionId = base;
        while (metaFile(sessionId).exists()
                || stateFile(sessionId).exists()
                || eventsFile(sessionId).exists()
                || notesFile(sessionId).exists()) {
            sessionId = base + "-" + collision++;
        }
        return sessionId;
    }

    /**
     * Creates a session's files under a given ID and reads the session back. The events file
     * receives the rows returned by SessionIntroduction, or is created empty when there are none.
     * Listings key on metadata files, so they cannot see a session whose later steps failed.
     */
    private JournalSession createSessionAtId(
            String sessionId,
            long bootIdentity,
            long startedEpochMillis,
            String startedZoneId,
            LogVerbosity verbosity,
            boolean includeSessionIntroduction
    ) throws IOException {
        final List<JournalEvent> introduction = SessionIntroduction.openingEvents(
                startedEpochMillis,
                startedZoneId,
                includeSessionIntroduction
        );
        if (introduction.isEmpty()) {
            // An empty events file is still written, so all four session files exist once the
            // metadata appears.
            writeReplace(eventsFile(sessionId), "");
        } else {
            appendEventRows(sessionId, introduction);
        }
        observeScan("continuity_prefix_written");
        // Metadata is written last, so a session becomes visible only once
        // its other files exist.
        writeReplace(stateFile(sessionId), SessionStatus.OPEN.name() + "\n");
        writeReplace(notesFile(sessionId), "");
        writeReplace(
                metaFile(sessionId),
                LineCodec.encode(
                        META_VERSION,
                        Long.toString(bootIdentity),
                        Long.toString(startedEpochMillis),
                        startedZoneId
                ) + "\n"
        );
        // Reading back through loadSession makes the returned session include the introduction
        // events.
        final JournalSession session = loadSession(sessionId);
        notifyDurableMutation();
        return session;
    }

    /**
     * Appends one validated event under the storage lock. It requires the record's metadata but
     * not an OPEN state; callers that need a writable session use appendEventToOpenSession.
     */
    public void appendEvent(String sessionId, JournalEvent event) throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            validateId(sessionId);
            if (event == null) throw new IOException("Missing journal event.");
            JournalTextPolicy.requireWithinLimit(event.getDetail());
            if (!metaFile(sessionId).isFile()) {
                throw new IOException("Unknown journal record: " + sessionId);
            }
            appendEventRows(sessionId, Collections.singletonList(event));
            notifyDurableMutation();
        }
    }

    /**
     * Checks OPEN and appends within one hold of the storage lock, so another lock holder cannot
     * close the session between the check and the append.
     */
    public void appendEventToOpenSession(String sessionId, JournalEvent event)
            throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            if (!isSessionOpen(sessionId)) {
                throw new IOException("The current session is no longer writable.");
            }
            appendEvent(sessionId, event);
        }
    }

    /**
     * Appends the fixed home reminder at most once per session and returns whether it was written.
     * While the same session's events file has not shrunk since the reminder was last seen, no
     * scan runs. Otherwise containsSessionReminder looks for an existing reminder row, or a
     * session-start row that already carries the reminder text.
     */
    public boolean appendHomeReminderOnceToOpenSession(
            String sessionId,
            JournalEvent reminder
    ) throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            if (!isSessionOpen(sessionId)) {
                throw new IOException("The current session is no longer writable.");
            }
            // Only the exact reminder event is accepted here.
            if (reminder == null
                    || !"home_vegetarian_reminder".equals(reminder.getType())
                    || !REMINDER_TEXT.equals(reminder.getDetail())) {
                throw new IOException("Invalid session reminder.");
            }
            final File events = eventsFile(sessionId);
            // The file has only grown since the reminder was last seen in it.
            if (sessionId.equals(reminderSeenSession)
                    && events.isFile()
                    && events.length() >= reminderSeenLength) {
                return false;
            }
            if (containsSessionReminder(events)) {
                reminderSeenSession = sessionId;
                reminderSeenLength = events.length();
                return false;
            }
            appendEvent(sessionId, reminder);
            reminderSeenSession = sessionId;
            // The length is recorded after the append, so later calls take the fast path for as
            // long as the file only grows.
            reminderSeenLength = events.length();
            return true;
        }
    }

    private static final String SESSION_START_EVENT_TYPE = "session_started";
    private static final String LEGACY_REMINDER_EVENT_TYPE = "vegetarian_reminder";
    private static final String REMINDER_TEXT =
            "Not vegetarian?  www.reminder.example will change your mind.";

    /**
     * Streams the events file and returns true on the first valid five-field row of a
     * reminder-bearing type whose detail matches. Rows with an unparsable timestamp are ignored. A
     * missing file returns false without calling the scan hook.
     */
    private boolean containsSessionReminder(File events) throws IOException {
        if (!events.exists()) return false;
        observeScan("home_reminder_lookup");
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(events),
                MAX_PERSISTED_LINE_BYTES
        )) {
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                if (line.isOversized()) continue;
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() != 5 || !EVENT_MARKER.equals(row.get(0))) {
                    continue;
                }
                final String type = row.get(3);
                if (!"home_vegetarian_reminder".equals(type)
                        && !LEGACY_REMINDER_EVENT_TYPE.equals(type)
                        && !SESSION_START_EVENT_TYPE.equals(type)) {
                    continue;
                }
                try {
                    Long.parseLong(row.get(1));
                } catch (NumberFormatException malformedHistoricalRow) {
                    continue;
                }
                // The reminder is stored either as its own row or inside the
                // session-start detail.
                if (SESSION_START_EVENT_TYPE.equals(type)) {
                    if (("Session started.\n" + REMINDER_TEXT).equals(row.get(4))) {
                        return true;
                    }
                } else if (REMINDER_TEXT.equals(row.get(4))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends event rows in one synced write, then updates the captured-ID cache. When no failure
     * occurs, IDs of captured rows go into the published set, or into the pending set while a scan
     * is running. This lets the next duplicate check see them without rescanning the disk.
     */
    private void appendEventRows(String sessionId, List<JournalEvent> events)
            throws IOException {
        if (events.isEmpty()) return;
        final File file = eventsFile(sessionId);
        // Terminate a trailing partial row before appending new rows.
        boolean needsLineBreak = false;
        // Example: a file ending in a partial row with no final newline gets a newline first, so
        // the new row does not merge into it.
        if (file.isFile() && file.length() > 0L) {
            try (RandomAccessFile tail = new RandomAccessFile(file, "r")) {
                tail.seek(tail.length() - 1L);
                needsLineBreak = tail.read() != '\n';
            }
        }
        try (FileOutputStream output = new FileOutputStream(file, true);
             BufferedWriter writer = new BufferedWriter(
                     new OutputStreamWriter(output, StandardCharsets.UTF_8)
             )) {
            if (needsLineBreak) writer.newLine();
            for (JournalEvent event : events) {
                // Each detail is checked again here, which also covers the introduction rows that
                // createSessionAtId passes in directly.
                JournalTextPolicy.requireWithinLimit(event.getDetail());
                writer.write(
                        LineCodec.encode(
                                EVENT_MARKER,
                                Long.toString(event.getEpochMillis()),
                                event.getZoneId(),
                                event.getType(),
                                event.getDetail()
                        )
                );
                writer.newLine();
            }
            writer.flush();
            // The sync makes the rows durable before the method returns and the caller bumps the
            // revision.
            output.getFD().sync();
        } catch (IOException failure) {
            // The file may hold a partial write; the cached IDs are no longer trusted.
            invalidateCapturedNotificationIds();
            throw failure;
        }
        synchronized (CAPTURE_ID_CACHE_LOCK) {
            final String cacheKey = captureCacheKey();
            Set<String> cached = CAPTURE_ID_CACHE_BY_ROOT.get(cacheKey);
            // With no cached set and no running scan, nothing is recorded here; the next
            // capturedNotificationIds call scans the disk, and these rows are already on it.
            if (cached == null && CAPTURE_ID_CACHE_INITIALIZING.contains(cacheKey)) {
                cached = CAPTURE_ID_CACHE_PENDING_BY_ROOT.computeIfAbsent(
                        cacheKey,
                        ignored -> new HashSet<>()
                );
            }
            if (cached != null) {
                for (JournalEvent event : events) {
                    if (!CAPTURED_NOTIFICATION_EVENT_TYPE.equals(event.getType())) {
                        continue;
                    }
                    final CapturedNotification captured =
                            CapturedNotification.decodeDetail(event.getDetail());
                    // Additions stop at 512 IDs, the same size at which scans stop collecting.
                    if (captured != null && cached.size() < MAX_STORED_CAPTURE_COUNT) {
                        cached.add(captured.getCaptureId());
                    }
                }
            }
        }
    }

    /**
     * Replaces or adds the session's legacy note for one date and zone, keeping notes sorted by
     * creation time, and rewrites the whole notes file. A note for a session that is not OPEN is
     * silently dropped. An edited note keeps its original creation time.
     */
    public synchronized void saveDailyNote(
            String sessionId,
            String localDate,
            long createdEpochMillis,
            String zoneId,
            String text
    ) throws IOException {
        validateId(sessionId);
        JournalTextPolicy.requireWithinLimit(text);
        synchronized (PROCESS_STORAGE_LOCK) {
            if (readStatus(sessionId) != SessionStatus.OPEN) return;
            // The partition joins the local date and zone ID with "@", so the same date in two
            // zones yields two separate notes.
            final String partitionId = localDate + "@" + zoneId;
            final List<JournalNote> existing = readNotes(sessionId);
            final List<JournalNote> replacement = new ArrayList<>();
            boolean replaced = false;
            for (JournalNote note : existing) {
                if (note.getPartitionId().equals(partitionId)) {
                    replacement.add(
                            new JournalNote(
                                    partitionId,
                                    localDate,
                                    note.getCreatedEpochMillis(),
                                    zoneId,
                                    text == null ? "" : text
                            )
                    );
                    replaced = true;
                } else {
                    replacement.add(note);
                }
            }
            if (!replaced) {
                replacement.add(
                        new JournalNote(
                                partitionId,
                                localDate,
                                createdEpochMillis,
                                zoneId,
                                text == null ? "" : text
                        )
                );
            }
            replacement.sort(Comparator.comparingLong(JournalNote::getCreatedEpochMillis));
            writeNotes(sessionId, replacement);
            notifyDurableMutation();
        }
    }

    /**
     * Adds, edits or removes the comment for one date, and rewrites the whole file sorted by date.
     * Text with payload creates or replaces that date's comment and returns it; blank text removes
     * the date and returns null. The read and the rewrite share one hold of the Calendar Comments
     * lock, so two concurrent saves cannot drop each other's change.
     */
    public CalendarComment saveCalendarComment(
            String targetLocalDate,
            String targetZoneId,
            long createdEpochMillis,
            String createdZoneId,
            String text
    ) throws IOException {
        synchronized (CALENDAR_COMMENTS_MUTATION_LOCK) {
            validateLocalDate(targetLocalDate);
            validateZoneId(targetZoneId);
            validateZoneId(createdZoneId);
            JournalTextPolicy.requireWithinLimit(text);

            final List<CalendarComment> comments = readCalendarComments();
            final List<CalendarComment> replacement = new ArrayList<>();
            CalendarComment previous = null;
            for (CalendarComment comment : comments) {
                if (comment.getTargetLocalDate().equals(targetLocalDate)) {
                    previous = comment;
                } else {
                    replacement.add(comment);
                }
            }
            if (CommentText.hasPayload(text)) {
                // A new date is refused once 4096 dates exist, but an existing date can still be
                // edited at the limit.
                if (previous == null
                        && comments.size() >= MAX_CALENDAR_COMMENT_COUNT) {
                    throw new IOException(
                            "Calendar Comments reached the supported date count of "
                                    + MAX_CALENDAR_COMMENT_COUNT
                                    + "."
                    );
                }
                // An edit keeps the original target and creation details.
                final CalendarComment saved = previous == null
                        ? new CalendarComment(
                        targetLocalDate,
                        targetZoneId,
                        createdEpochMillis,
                        createdZoneId,
                        text == null ? "" : text
                )
                        : new CalendarComment(
                        previous.getTargetLocalDate(),
                        previous.getTargetZoneId(),
                        previous.getCreatedEpochMillis(),
                        previous.getCreatedZoneId(),
                        text == null ? "" : text
                );
                replacement.add(
                        saved
                );
                // ISO local dates sort chronologically as strings.
                replacement.sort(Comparator.comparing(CalendarComment::getTargetLocalDate));
                writeCalendarComments(replacement);
                notifyDurableMutation();
                return saved;
            }
            // A blank save removes the date's comment.
            replacement.sort(Comparator.comparing(CalendarComment::getTargetLocalDate));
            writeCalendarComments(replacement);
            notifyDurableMutation();
            return null;
        }
    }

    /**
     * Reads without taking the Calendar Comments lock.
     */
    public List<CalendarComment> listCalendarComments() throws IOException {
        return readCalendarComments();
    }

    public JournalSearchReport searchLogs(String query) throws IOException {
        return searchLogs(
                query,
                250
        );
    }

    /**
     * Searches every record's events and notes, then Calendar Comments, then the pending inbox,
     * keeping the newest maximumResults matches. Records with a delete marker are skipped. A file
     * that fails is counted as unreadable rather than ending the search.
     */
    public JournalSearchReport searchLogs(
            String query,
            int maximumResults
    ) throws IOException {
        final String normalized =
                LogSearchPolicy.normalizeQuery(query);
        // The limit is 1 to 250; for example, 0 or 251 throws IllegalArgumentException rather than
        // IOException.
        if (maximumResults < 1
                || maximumResults
                > 250) {
            throw new IllegalArgumentException(
                    "Search result limit must be between 1 and 250."
            );
        }
        observeScan("searchLogs");
        final SearchAccumulator all =
                new SearchAccumulator(maximumResults);

        for (String sessionId : recordIdsOnDisk()) {
            throwIfHistoryScanInterrupted();
            if (deleteMarkerFile(sessionId).isFile()) continue;
            final File events = eventsFile(sessionId);
            searchRecordFile(events, () -> searchEventRows(events, sessionId, normalized, all), all);
            final File notes = notesFile(sessionId);
            searchRecordFile(notes, () -> searchNoteRows(notes, sessionId, normalized, all), all);
        }
        searchRecordFile(calendarCommentsFile, () -> searchCalendarCommentRows(normalized, all), all);
        searchRecordFile(notificationInboxFile, () -> searchPendingCaptureRows(normalized, all), all);
        return all.toReport();
    }

    /**
     * Loads every comment, then lets FutureEntryPolicy select the future ones.
     */
    public List<CalendarComment> listFutureCalendarComments(long nowEpochMillis)
            throws IOException {
        return FutureEntryPolicy.futureEntries(
                readCalendarComments(),
                nowEpochMillis
        );
    }

    /**
     * Returns the comment for one date. It decodes only the two-field prefix of each row until the
     * date matches, then decodes that row fully. A matching row that lacks six fields, or fails
     * date, zone or timestamp parsing, yields null; later rows are not examined.
     */
    public CalendarComment findCalendarComment(String targetLocalDate) throws IOException {
        validateLocalDate(targetLocalDate);
        if (!calendarCommentsFile.isFile()) return null;
        requireBoundedCalendarCommentsFile();

        // Stop at the first row for the requested date instead of loading
        // the whole file.
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(calendarCommentsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            int physicalRows = 0;
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                // Caps the file at 8192 physical rows, twice the date limit.
                if (++physicalRows > MAX_CALENDAR_COMMENT_COUNT * 2) {
                    throw new IOException(
                            "Calendar Comments contains too many physical rows."
                    );
                }
                // Oversized rows are rejected rather than skipped, as in the
                // bulk reader.
                if (line.isOversized()) {
                    throw new IOException("Calendar Comments contains an oversized row.");
                }
                final List<String> prefix = LineCodec.decodePrefix(
                        line.getRetainedText(),
                        2
                );
                if (prefix.size() != 2
                        || !CALENDAR_COMMENT_MARKER.equals(prefix.get(0))
                        || !targetLocalDate.equals(prefix.get(1))) {
                    continue;
                }
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() != 6) return null;
                try {
                    LocalDate.parse(row.get(1));
                    ZoneId.of(row.get(2));
                    final long created = Long.parseLong(row.get(3));
                    ZoneId.of(row.get(4));
                    return new CalendarComment(
                            row.get(1),
                            row.get(2),
                            created,
                            row.get(4),
                            row.get(5)
                    );
                } catch (RuntimeException malformedHistoricalRow) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Counts distinct valid dates among comment rows, using two-field prefixes only. Several rows
     * for one date count once.
     */
    public int countCalendarComments() throws IOException {
        if (!calendarCommentsFile.isFile()) return 0;
        requireBoundedCalendarCommentsFile();
        final Set<String> dates = new HashSet<>();
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(calendarCommentsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            int physicalRows = 0;
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                if (++physicalRows > MAX_CALENDAR_COMMENT_COUNT * 2) {
                    throw new IOException(
                            "Calendar Comments contains too many physical rows."
                    );
                }
                if (line.isOversized()) {
                    throw new IOException(
                            "Calendar Comments contains an oversized row."
                    );
                }
                final List<String> prefix = LineCodec.decodePrefix(
                        line.getRetainedText(),
                        2
                );
                if (prefix.size() == 2
                        && CALENDAR_COMMENT_MARKER.equals(prefix.get(0))) {
                    try {
                        LocalDate.parse(prefix.get(1));
                        dates.add(prefix.get(1));
                    } catch (RuntimeException malformedHistoricalRow) {
                        // Malformed rows are ignored, as in the other readers.
                    }
                }
            }
        }
        return dates.size();
    }

    public int countFutureCalendarComments(long nowEpochMillis) throws IOException {
        return scanFutureCalendarComments(nowEpochMillis, 0, 0).getCount();
    }

    /**
     * Streams Calendar Comments once and keeps only dates after today, judged in each comment's
     * own target zone. It returns the count of such dates and the first previewEntries of them in
     * date order. Negative limits throw IllegalArgumentException, and a missing file gives a count
     * of 0.
     */
    public FutureCalendarCommentScan scanFutureCalendarComments(
            long nowEpochMillis,
            int previewEntries,
            int maximumRetainedTextCharacters
    ) throws IOException {
        if (previewEntries < 0 || maximumRetainedTextCharacters < 0) {
            throw new IllegalArgumentException(
                    "Future summary limits must not be negative."
            );
        }
        if (!calendarCommentsFile.isFile()) {
            return new FutureCalendarCommentScan(0, Collections.emptyList());
        }
        requireBoundedCalendarCommentsFile();
        final Map<String, CalendarComment> future =
                new LinkedHashMap<>();
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(calendarCommentsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            int physicalRows = 0;
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                if (++physicalRows > MAX_CALENDAR_COMMENT_COUNT * 2) {
                    throw new IOException(
                            "Calendar Comments contains too many physical rows."
                    );
                }
                if (line.isOversized()) {
                    throw new IOException(
                            "Calendar Comments contains an oversized row."
                    );
                }
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() != 6
                        || !CALENDAR_COMMENT_MARKER.equals(row.get(0))) {
                    continue;
                }
                try {
                    final LocalDate target = LocalDate.parse(row.get(1));
                    final ZoneId targetZone = ZoneId.of(row.get(2));
                    final long created = Long.parseLong(row.get(3));
                    ZoneId.of(row.get(4));
                    // Today is computed in the target zone, so the same instant can fall on
                    // different calendar days for comments in different zones.
                    final LocalDate today = Instant.ofEpochMilli(nowEpochMillis)
                            .atZone(targetZone)
                            .toLocalDate();
                    // The latest row for a date wins: a blank or past row
                    // removes an earlier future entry for that date.
                    if (!CommentText.hasPayload(row.get(5))
                            || !target.isAfter(today)) {
                        future.remove(row.get(1));
                        continue;
                    }
                    // Text is only retained when a preview is requested.
                    final String text = previewEntries == 0
                            ? ""
                            : FutureEntryPolicy.compactEventText(
                            row.get(5),
                            maximumRetainedTextCharacters
                    );
                    future.put(
                            row.get(1),
                            new CalendarComment(
                                    row.get(1),
                                    row.get(2),
                                    created,
                                    row.get(4),
                                    text
                            )
                    );
                } catch (RuntimeException malformedHistoricalRow) {
                    // Malformed rows are ignored, as in the regular reader.
                }
            }
        }
        final List<CalendarComment> sorted =
                new ArrayList<>(future.values());
        sorted.sort(
                Comparator
                        .comparing(CalendarComment::getTargetLocalDate)
                        .thenComparing(CalendarComment::getTargetZoneId)
        );
        final int count = sorted.size();
        // The preview is copied out of the sublist, so it holds no view into the larger list.
        final List<CalendarComment> preview = sorted.size() > previewEntries
                ? new ArrayList<>(sorted.subList(0, previewEntries))
                : sorted;
        return new FutureCalendarCommentScan(count, preview);
    }

    /**
     * Empties the file rather than deleting it, then removes leftover temporaries under the same
     * lock.
     */
    public void clearCalendarComments() throws IOException {
        synchronized (CALENDAR_COMMENTS_MUTATION_LOCK) {
            writeReplace(calendarCommentsFile, "");
            deleteOrphanedReplacementFiles(calendarCommentsFile);
            notifyDurableMutation();
        }
    }

    /**
     * Outcome of a capture attempt. appendCapturedNotification maps every outcome except
     * SESSION_CLOSED to true, so DUPLICATE and AT_CAPACITY count as handled.
     */
    public enum CaptureDisposition {
        STORED,
        DUPLICATE,
        AT_CAPACITY,
        SESSION_CLOSED
    }

    public boolean appendCapturedNotification(
            String sessionId,
            CapturedNotification notification
    ) throws IOException {
        return appendCapturedNotificationResult(sessionId, notification)
                != CaptureDisposition.SESSION_CLOSED;
    }

    /**
     * Appends one captured notification to the session's events. Checks run in order: duplicate
     * among stored or pending IDs, then combined capacity, then OPEN state. Example: 510 stored
     * plus 2 pending gives AT_CAPACITY, even for an open session.
     */
    public CaptureDisposition appendCapturedNotificationResult(
            String sessionId,
            CapturedNotification notification
    ) throws IOException {
        // The stored-ID scan runs before taking the storage lock.
        final Set<String> initialStoredIds = capturedNotificationIds();
        synchronized (PROCESS_STORAGE_LOCK) {
            validateId(sessionId);
            if (notification == null) throw new IOException("Missing captured notification.");
            // Merging with the cache picks up IDs that other threads appended between the unlocked
            // scan and taking the lock.
            final Set<String> stored = mergeCachedCaptureIds(initialStoredIds);
            final LinkedHashMap<String, CapturedNotification> pending =
                    capturedNotificationInboxById();
            if (stored.contains(notification.getCaptureId())
                    || pending.containsKey(notification.getCaptureId())) {
                return CaptureDisposition.DUPLICATE;
            }
            // Pending inbox entries count against the same ceiling as stored rows.
            if (stored.size() + pending.size() >= MAX_STORED_CAPTURE_COUNT) {
                return CaptureDisposition.AT_CAPACITY;
            }
            if (readStatus(sessionId) != SessionStatus.OPEN) {
                return CaptureDisposition.SESSION_CLOSED;
            }
            appendEvent(
                    sessionId,
                    new JournalEvent(
                            notification.getPostedEpochMillis(),
                            notification.getCapturedZoneId(),
                            CAPTURED_NOTIFICATION_EVENT_TYPE,
                            notification.encodeDetail()
                    )
            );
            return CaptureDisposition.STORED;
        }
    }
    /**
     * Discards the disposition.
     */
    public void queueCapturedNotification(CapturedNotification notification)
            throws IOException {
        queueCapturedNotificationResult(notification);
    }

    /**
     * Adds a notification to the pending inbox and rewrites the whole inbox file. The inbox may
     * only fill the room left under the combined ceiling. Example: 500 stored IDs leave room for
     * 12; with 12 already pending, adding one evicts the oldest pending entry. With 512 stored
     * IDs, nothing can be queued.
     */
    public CaptureDisposition queueCapturedNotificationResult(CapturedNotification notification)
            throws IOException {
        final Set<String> initialStoredIds = capturedNotificationIds();
        synchronized (PROCESS_STORAGE_LOCK) {
            if (notification == null) throw new IOException("Missing captured notification.");
            final Set<String> stored = mergeCachedCaptureIds(initialStoredIds);
            if (stored.contains(notification.getCaptureId())) {
                return CaptureDisposition.DUPLICATE;
            }
            final LinkedHashMap<String, CapturedNotification> inbox =
                    capturedNotificationInboxById();
            if (inbox.containsKey(notification.getCaptureId())) {
                return CaptureDisposition.DUPLICATE;
            }
            final int effectiveCapacity = Math.min(
                    MAX_PENDING_CAPTURE_COUNT,
                    Math.max(
                            0,
                            MAX_STORED_CAPTURE_COUNT - stored.size()
                    )
            );
            if (effectiveCapacity == 0) return CaptureDisposition.AT_CAPACITY;
            // A new entry goes to the end of the insertion order. Eviction removes from the head,
            // so the new entry survives; a capacity of zero has already returned above.
            inbox.put(notification.getCaptureId(), notification);
            // Drop the oldest pending entries beyond the capacity.
            while (inbox.size() > effectiveCapacity) {
                inbox.remove(inbox.keySet().iterator().next());
            }
            writeCapturedNotificationInbox(new ArrayList<>(inbox.values()));
            notifyDurableMutation();
            return CaptureDisposition.STORED;
        }
    }

    /**
     * Stores a batch, writing to the destination session when it is OPEN and to the inbox
     * otherwise, and returns how many were accepted. Nulls, duplicates and items past the combined
     * ceiling are skipped without failing the batch.
     */
    public int storeCapturedNotificationsBatch(
            String destinationSessionId,
            List<CapturedNotification> notifications
    ) throws IOException {
        if (notifications == null || notifications.isEmpty()) return 0;
        final Set<String> initialStoredIds = capturedNotificationIds();
        synchronized (PROCESS_STORAGE_LOCK) {
            final Set<String> stored = mergeCachedCaptureIds(initialStoredIds);
            final LinkedHashMap<String, CapturedNotification> pending =
                    capturedNotificationInboxById();
            final SessionStatus status;
            // A null destination is allowed. A non-null ID must be valid, and one without metadata
            // is treated like a closed session.
            if (destinationSessionId == null) {
                status = null;
            } else {
                validateId(destinationSessionId);
                status = metaFile(destinationSessionId).isFile()
                        ? readStatus(destinationSessionId)
                        : null;
            }
            // Without an open destination, accepted captures go to the inbox.
            final boolean canWriteDestination =
                    status == SessionStatus.OPEN;
            boolean pendingChanged = false;
            int accepted = 0;
            final List<JournalEvent> events = new ArrayList<>();
            for (CapturedNotification notification : notifications) {
                if (notification == null
                        || stored.contains(notification.getCaptureId())
                        || pending.containsKey(notification.getCaptureId())) {
                    continue;
                }
                if (stored.size() + pending.size() >= MAX_STORED_CAPTURE_COUNT) {
                    continue;
                }
                if (canWriteDestination) {
                    // Adding to stored and pending inside the loop lets later items of the same
                    // batch see earlier ones in their duplicate and capacity checks.
                    stored.add(notification.getCaptureId());
                    events.add(new JournalEvent(
                            notification.getPostedEpochMillis(),
                            notification.getCapturedZoneId(),
                            CAPTURED_NOTIFICATION_EVENT_TYPE,
                            notification.encodeDetail()
                    ));
                } else {
                    pending.put(notification.getCaptureId(), notification);
                    pendingChanged = true;
                }
                accepted++;
            }
            // With no open destination the events list is empty and appendEventRows returns at
            // once, so a null ID never reaches eventsFile.
            appendEventRows(destinationSessionId, events);
            if (pendingChanged) {
                writeCapturedNotificationInbox(new ArrayList<>(pending.values()));
            }
            if (accepted > 0) notifyDurableMutation();
            return accepted;
        }
    }

    /**
     * Moves pending inbox entries into an OPEN session's events and returns how many were
     * appended. Entries that are already stored, or that would push the count past 512, are not
     * appended. The inbox is emptied either way.
     */
    public int drainCapturedNotifications(String sessionId) throws IOException {
        final Set<String> initialStoredIds = capturedNotificationIds();
        synchronized (PROCESS_STORAGE_LOCK) {
            validateId(sessionId);
            if (readStatus(sessionId) != SessionStatus.OPEN) return 0;
            final List<CapturedNotification> pending =
                    new ArrayList<>(capturedNotificationInboxById().values());
            // Taken before anything changes; it decides below whether the revision must move.
            final boolean hadInboxFile = notificationInboxFile.isFile();
            final Set<String> stored = mergeCachedCaptureIds(initialStoredIds);
            final List<JournalEvent> events = new ArrayList<>();
            int appended = 0;
            for (CapturedNotification notification : pending) {
                // add returns false when the ID is already stored, either in the journal or
                // earlier in this loop.
                if (!stored.add(notification.getCaptureId())) continue;
                if (stored.size() > MAX_STORED_CAPTURE_COUNT) {
                    stored.remove(notification.getCaptureId());
                    continue;
                }
                events.add(
                        new JournalEvent(
                                notification.getPostedEpochMillis(),
                                notification.getCapturedZoneId(),
                                CAPTURED_NOTIFICATION_EVENT_TYPE,
                                notification.encodeDetail()
                        )
                );
                appended++;
            }
            appendEventRows(sessionId, events);
            if (notificationInboxFile.isFile()) {
                writeReplace(notificationInboxFile, "");
            }
            // The revision also moves when the inbox file existed but held nothing appendable,
            // because it was rewritten.
            if (appended > 0 || !pending.isEmpty() || hadInboxFile) {
                notifyDurableMutation();
            }
            return appended;
        }
    }

    /**
     * Counts captured rows in every record's events file, plus every physical line of the inbox
     * file. Inbox lines are counted without decoding them.
     */
    public int countCapturedNotifications() throws IOException {
        int stored = 0;
        for (String sessionId : recordIdsOnDisk()) {
            stored += countCapturedNotificationRows(eventsFile(sessionId));
        }
        // Without an inbox file, only stored rows are counted.
        if (!notificationInboxFile.isFile()) return stored;
        int pending = 0;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(notificationInboxFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            while (reader.readLine() != null) pending++;
        }
        return stored + pending;
    }

    /**
     * Returns the count of captured rows and inbox lines found before clearing, or 0 when counting
     * failed. The rows themselves are removed by completePendingNotificationClear.
     */
    public synchronized int clearCapturedNotifications() throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            // The durable marker lets a later start finish an interrupted
            // clear. The count is best-effort only.
            writeReplace(
                    captureClearMarkerFile(),
                    "CLEAR-NOTIFICATIONS-1\n"
            );
            int cleared = 0;
            try {
                cleared = countCapturedNotifications();
            } catch (IOException ignored) {
                // The clear proceeds even when the count fails.
            }
            completePendingNotificationClear();
            notifyDurableMutation();
            return cleared;
        }
    }

    public JournalSession markShutdownObserved(
            String sessionId,
            long epochMillis,
            String zoneId,
            String detail
    ) throws IOException {
        synchronized (this) {
            return markShutdownObserved(
                    sessionId,
                    epochMillis,
                    zoneId,
                    detail,
                    LogVerbosity.FULL
            );
        }
    }

    /**
     * Closes an OPEN session, first recording shutdown_observed when the verbosity allows it, and
     * returns the session with its newest event window. A session that is not OPEN is returned
     * unchanged.
     */
    public synchronized JournalSession markShutdownObserved(
            String sessionId,
            long epochMillis,
            String zoneId,
            String detail,
            LogVerbosity verbosity
    ) throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            final JournalSession current = readSessionMetadata(sessionId);
            if (current.getStatus() != SessionStatus.OPEN) {
                return loadSessionWindow(sessionId, MAX_ARCHIVE_PAGE_RECORDS, MAX_ARCHIVE_PAGE_BYTES).getSession();
            }
            if ((verbosity == null
                    ? LogVerbosity.DEFAULT
                    : verbosity).includesEventType("shutdown_observed")) {
                appendEvent(
                        sessionId,
                        new JournalEvent(
                                epochMillis,
                                zoneId,
                                "shutdown_observed",
                                detail
                        )
                );
            }
            writeReplace(stateFile(sessionId), SessionStatus.CLOSED.name() + "\n");
            notifyDurableMutation();
            return loadSessionWindow(sessionId, MAX_ARCHIVE_PAGE_RECORDS, MAX_ARCHIVE_PAGE_BYTES).getSession();
        }
    }

    /**
     * Counts non-open records whose newest durable activity predates the cutoff, skipping the
     * protected ID and any record that fails to read. It applies the same test as
     * deleteSessionsOlderThan, without that method's file-change checks.
     */
    public int countSessionsOlderThan(
            long durableModifiedCutoffEpochMillis,
            String protectedSessionId
    ) throws IOException {
        observeScan("retention-count");
        int count = 0;
        for (String id : recordIdsOnDisk()) {
            if (id.equals(protectedSessionId)) continue;
            try {
                final RetentionRecord record = loadRetentionRecord(id);
                if (record.status != SessionStatus.OPEN
                        && record.newestDurableTimestamp
                        < durableModifiedCutoffEpochMillis) {
                    count++;
                }
            } catch (IOException ignored) {
                // Unreadable records are skipped, as in the delete path.
            }
        }
        return count;
    }

    /**
     * Deletes records older than the cutoff in two phases. Classification runs without the storage
     * lock. Deletion then takes the lock once per candidate. It deletes only if the file state is
     * unchanged, the metadata still exists and the status is not OPEN. Any append or state change
     * in between alters a length or modification time, so the record is kept.
     */
    public int deleteSessionsOlderThan(
            long durableModifiedCutoffEpochMillis,
            String protectedSessionId
    ) throws IOException {
        final List<RetentionCandidate> candidates = new ArrayList<>();
        for (String id : recordIdsOnDisk()) {
            if (id.equals(protectedSessionId)) continue;
            try {
                final RetentionFileState before = retentionFileState(id);
                final RetentionRecord record = loadRetentionRecord(id);
                final RetentionFileState after = retentionFileState(id);
                // A record whose files changed during classification is not
                // a candidate.
                if (record.status != SessionStatus.OPEN
                        && record.newestDurableTimestamp
                        < durableModifiedCutoffEpochMillis
                        && before.equals(after)) {
                    candidates.add(new RetentionCandidate(id, after));
                }
            } catch (IOException ignored) {
                // Unreadable records are skipped.
            }
        }
        int deletedCount = 0;
        for (RetentionCandidate candidate : candidates) {
            throwIfHistoryScanInterrupted();
            // The lock is taken per candidate, so other writers can run between deletions.
            synchronized (PROCESS_STORAGE_LOCK) {
                // Skip a candidate whose files changed since classification.
                if (candidate.id.equals(protectedSessionId)
                        || !metaFile(candidate.id).isFile()
                        || !candidate.fileState.equals(
                        retentionFileState(candidate.id)
                )) {
                    continue;
                }
                final SessionStatus status;
                try {
                    status = readSessionMetadata(candidate.id).getStatus();
                } catch (IOException unreadable) {
                    continue;
                }
                if (status == SessionStatus.OPEN) {
                    continue;
                }
                deleteSession(candidate.id);
                deletedCount++;
            }
        }
        if (deletedCount > 0) notifyDurableMutation();
        return deletedCount;
    }

    /**
     * Snapshot of the existence, length and modification time of a record's five files, used to
     * detect concurrent changes.
     */
    private RetentionFileState retentionFileState(String id) {
        return new RetentionFileState(
                FileState.capture(metaFile(id)),
                FileState.capture(stateFile(id)),
                FileState.capture(eventsFile(id)),
                FileState.capture(notesFile(id)),
                FileState.capture(deleteMarkerFile(id))
        );
    }

    /**
     * Writes the clear marker before deleting anything. completePendingClear runs in every
     * constructor, so an interrupted clear is finished on the next open.
     */
    public synchronized void clearAllSessions() throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            writeReplace(clearMarkerFile(), "CLEAR1\n");
            completePendingClear();
            notifyDurableMutation();
        }
    }

    /**
     * Deletes every record except activeSessionId and OPEN records. IDs are collected without the
     * lock, and each one is checked again under the lock just before deletion.
     */
    public int clearArchivedSessions(String activeSessionId) throws IOException {
        final List<String> candidates = new ArrayList<>();
        for (String id : recordIdsOnDisk()) {
            if (id.equals(activeSessionId)) continue;
            try {
                if (readSessionMetadata(id).getStatus() == SessionStatus.OPEN) continue;
            } catch (IOException unreadable) {
                // Records with unreadable metadata are cleared as well.
            }
            candidates.add(id);
        }
        int deletedCount = 0;
        for (String id : candidates) {
            throwIfHistoryScanInterrupted();
            synchronized (PROCESS_STORAGE_LOCK) {
                if (id.equals(activeSessionId)) continue;
                try {
                    if (metaFile(id).isFile()
                            && readSessionMetadata(id).getStatus() == SessionStatus.OPEN) {
                        // The record became open after the list was collected.
                        continue;
                    }
                } catch (IOException unreadable) {
                    // Records with unreadable metadata are cleared as well.
                }
                deleteSession(id);
                deletedCount++;
            }
        }
        if (deletedCount > 0) notifyDurableMutation();
        return deletedCount;
    }

    /**
     * Collects record IDs from file names carrying any of the four session suffixes, deduplicated
     * and kept in directory order. Temporary files end in ".tmp" and markers in their own
     * suffixes, so neither yields an ID. Names with characters outside the allowed set are
     * ignored.
     */
    private List<String> recordIdsOnDisk() throws IOException {
        final File[] files = sessionsDirectory.listFiles();
        if (files == null) {
            throw new IOException("Could not enumerate journal records.");
        }
        final Set<String> ids = new LinkedHashSet<>();
        for (File file : files) {
            if (!file.isFile()) continue;
            for (String suffix : new String[] {
                    ".meta", ".events", ".notes", ".state"
            }) {
                if (file.getName().endsWith(suffix)) {
                    final String id = file.getName().substring(
                            0,
                            file.getName().length() - suffix.length()
                    );
                    if (id.matches("[A-Za-z0-9._-]+")) ids.add(id);
                    break;
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Lists IDs whose state reads OPEN and that have no delete marker. Records that fail any read
     * are left out silently rather than reported.
     */
    private List<String> listOpenSessionIds() throws IOException {
        observeScan("open-session-metadata-scan");
        final List<String> ids = new ArrayList<>();
        final File[] files = sessionsDirectory.listFiles(
                file -> file.isFile() && file.getName().endsWith(".meta")
        );
        if (files == null) {
            throw new IOException("Could not enumerate journal records.");
        }
        for (File file : files) {
            final String name = file.getName();
            final String id = name.substring(
                    0,
                    name.length() - ".meta".length()
            );
            if (!id.matches("[A-Za-z0-9._-]+")
                    || deleteMarkerFile(id).isFile()) {
                continue;
            }
            try {
                if (readStatus(id) != SessionStatus.OPEN) continue;
                final List<String> row = readFirstRow(file);
                if (row.size() != 4 || !META_VERSION.equals(row.get(0))) continue;
                // Only records with well-formed numeric metadata are listed.
                parseLong(row.get(1), "boot identity");
                parseLong(row.get(2), "start timestamp");
                ids.add(id);
            } catch (IOException unreadable) {
                // Unreadable records are not treated as open.
            }
        }
        return ids;
    }

    /**
     * Loads metadata for all listed records, oldest start first; openOrCreate uses it.
     */
    private List<JournalSession> listSessionMetadata() throws IOException {
        final List<JournalSession> sessions = new ArrayList<>();
        final File[] files = sessionsDirectory.listFiles(
                file -> file.isFile() && file.getName().endsWith(".meta")
        );
        if (files == null) {
            throw new IOException("Could not enumerate journal records.");
        }
        for (File file : files) {
            final String name = file.getName();
            final String id = name.substring(0, name.length() - ".meta".length());
            if (id.matches("[A-Za-z0-9._-]+")
                    && !deleteMarkerFile(id).isFile()) {
                try {
                    sessions.add(readSessionMetadata(id));
                } catch (IOException ignored) {
                    // Unreadable metadata is left in place and skipped.
                }
            }
        }
        sessions.sort(
                Comparator.comparingLong(JournalSession::getStartedEpochMillis)
        );
        return sessions;
    }

    /**
     * Computes a record's newest durable activity time. Closed records use the latest
     * non-administrative event timestamp or note creation time. Example: started at 100, events at
     * 150 and a boundary at 900, and a note at 120 give 150.
     */
    private RetentionRecord loadRetentionRecord(String id) throws IOException {
        final JournalSession metadata = readSessionMetadata(id);
        long newest = metadata.getStartedEpochMillis();
        if (metadata.getStatus() == SessionStatus.OPEN) {
            // Open sessions are classified by their start time only.
            return new RetentionRecord(id, metadata.getStatus(), newest);
        }

        newest = newestRetentionEventTimestamp(id, newest);

        newest = newestRetentionNoteTimestamp(id, newest);
        return new RetentionRecord(id, metadata.getStatus(), newest);
    }

    private long newestRetentionEventTimestamp(String id, long newest)
            throws IOException {
        final File events = eventsFile(id);
        if (!events.isFile()) return newest;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(events),
                MAX_PREFIX_LINE_BYTES
        )) {
            for (
                    BoundedUtf8LineReader.Line line;
                    (line = reader.readLine()) != null;
            ) {
                throwIfHistoryScanInterrupted();
                // Only the row prefix is needed; administrative boundary rows
                // do not count as session activity.
                final List<String> row = LineCodec.decodePrefix(
                        line.getRetainedText(),
                        4
                );
                if (row.size() == 4 && EVENT_MARKER.equals(row.get(0))
                        && !isAdministrativeBoundaryType(
                        row.get(3)
                )) {
                    try {
                        newest = Math.max(newest, Long.parseLong(row.get(1)));
                    } catch (NumberFormatException ignored) {
                        // Malformed timestamps are ignored.
                    }
                }
            }
        }
        return newest;
    }

    private long newestRetentionNoteTimestamp(String id, long newest)
            throws IOException {
        final File notes = notesFile(id);
        if (!notes.isFile()) return newest;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(notes),
                MAX_PREFIX_LINE_BYTES
        )) {
            for (
                    BoundedUtf8LineReader.Line line;
                    (line = reader.readLine()) != null;
            ) {
                throwIfHistoryScanInterrupted();
                final List<String> row = LineCodec.decodePrefix(
                        line.getRetainedText(),
                        5
                );
                if (row.size() == 5 && NOTE_MARKER.equals(row.get(0))) {
                    try {
                        newest = Math.max(
                                newest,
                                Long.parseLong(row.get(3))
                        );
                    } catch (NumberFormatException ignored) {
                        // Malformed timestamps are ignored.
                    }
                }
            }
        }
        return newest;
    }

    /**
     * In-memory counterpart of loadRetentionRecord for an already loaded session. It does not
     * treat OPEN sessions specially.
     */
    static long newestDurableTimestamp(JournalSession session) {
        long newest = session.getStartedEpochMillis();
        for (JournalEvent event : session.getEvents()) {
            // Administrative boundary markers do not count as session activity.
            if (isAdministrativeBoundaryType(event.getType())) {
                continue;
            }
            newest = Math.max(newest, event.getEpochMillis());
        }
        for (JournalNote legacyComment : session.getDailyNotes()) {
            newest = Math.max(newest, legacyComment.getCreatedEpochMillis());
        }
        return newest;
    }

    /**
     * Event types written when sessions are closed or superseded, not by user or app activity.
     * They are excluded from retention age and from calendar observations.
     */
    static boolean isAdministrativeBoundaryType(String type) {
        return "session_boundary_observed".equals(type)
                || "later_launcher_startup_observed".equals(type)
                || "prior_boot_boundary_inferred".equals(type)
                || "session_unclosed".equals(type);
    }

    /**
     * Result of classifying one record for retention.
     */
    private static final class RetentionRecord {
        private final String id;
        private final SessionStatus status;
        private final long newestDurableTimestamp;

        private RetentionRecord(
                String id,
                SessionStatus status,
                long newestDurableTimestamp
        ) {
            this.id = id;
            this.status = status;
            this.newestDurableTimestamp = newestDurableTimestamp;
        }
    }

    /**
     * Candidate ID together with the file state seen at classification, compared again just before
     * deletion.
     */
    private static final class RetentionCandidate {
        private final String id;
        private final RetentionFileState fileState;

        private RetentionCandidate(String id, RetentionFileState fileState) {
            this.id = id;
            this.fileState = fileState;
        }
    }

    /**
     * Value object holding the state of a record's five files; equality compares all five.
     */
    private static final class RetentionFileState {
        private final FileState metadata;
        private final FileState status;
        private final FileState events;
        private final FileState notes;
        private final FileState deleteMarker;

        private RetentionFileState(
                FileState metadata,
                FileState status,
                FileState events,
                FileState notes,
                FileState deleteMarker
        ) {
            this.metadata = metadata;
            this.status = status;
            this.events = events;
            this.notes = notes;
            this.deleteMarker = deleteMarker;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof RetentionFileState)) return false;
            final RetentionFileState value = (RetentionFileState) other;
            return metadata.equals(value.metadata)
                    && status.equals(value.status)
                    && events.equals(value.events)
                    && notes.equals(value.notes)
                    && deleteMarker.equals(value.deleteMarker);
        }

        @Override
        public int hashCode() {
            int result = metadata.hashCode();
            result = 31 * result + status.hashCode();
            result = 31 * result + events.hashCode();
            result = 31 * result + notes.hashCode();
            result = 31 * result + deleteMarker.hashCode();
            return result;
        }
    }

    private static final class FileState {
        private final boolean exists;
        private final long length;
        private final long lastModified;

        private FileState(boolean exists, long length, long lastModified) {
            this.exists = exists;
            this.length = length;
            this.lastModified = lastModified;
        }

        /**
         * For a missing file, File reports zero length and time, so two captures of an absent file
         * compare equal.
         */
        private static FileState capture(File file) {
            return new FileState(
                    file.isFile(),
                    file.length(),
                    file.lastModified()
            );
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof FileState)) return false;
            final FileState value = (FileState) other;
            return exists == value.exists
                    && length == value.length
                    && lastModified == value.lastModified;
        }

        @Override
        public int hashCode() {
            int result = exists ? 1 : 0;
            result = 31 * result + Long.hashCode(length);
            result = 31 * result + Long.hashCode(lastModified);
            return result;
        }
    }

    /**
     * Loads the whole record. It fails for records over the snapshot size limit, which must be
     * read through the paging methods.
     */
    public JournalSession loadSession(String sessionId) throws IOException {
        return readSessionSnapshot(sessionId);
    }

    public boolean isSessionOpen(String sessionId) throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            validateId(sessionId);
            return metaFile(sessionId).isFile()
                    && readStatus(sessionId) == SessionStatus.OPEN;
        }
    }

    /**
     * Returns metadata plus up to eventLimit newest events, within a byte budget of
     * byteLimit counted in file bytes. This overload checks only that both bounds
     * are positive; the verbosity overload also enforces the page maximums.
     */
    public synchronized JournalSessionWindow loadSessionWindow(
            String sessionId,
            int eventLimit,
            int byteLimit
    ) throws IOException {
        synchronized (PROCESS_STORAGE_LOCK) {
            if (eventLimit < 1 || byteLimit < 1) {
                throw new IOException("Current-session window bounds must be positive.");
            }
            final JournalSession metadata = readSessionMetadata(sessionId);
            final TailEvents tail = readTailEvents(
                    sessionId,
                    eventLimit,
                    byteLimit
            );
            return new JournalSessionWindow(
                    new JournalSession(
                            metadata.getId(),
                            metadata.getBootIdentity(),
                            metadata.getStartedEpochMillis(),
                            metadata.getStartedZoneId(),
                            metadata.getStatus(),
                            tail.events,
                            Collections.emptyList()
                    ),
                    tail.earlierEventsOmitted
            );
        }
    }

    /**
     * Filtered window. Example: with eventLimit 2 and five visible events in the raw tail, only
     * the last two are kept and earlier events are reported as omitted.
     */
    public synchronized JournalSessionWindow loadSessionWindow(
            String sessionId,
            int eventLimit,
            int byteLimit,
            LogVerbosity verbosity
    ) throws IOException {
        // FULL or null verbosity shows every event, so the unfiltered window is returned directly.
        if (verbosity == null || verbosity == LogVerbosity.FULL) {
            return loadSessionWindow(sessionId, eventLimit, byteLimit);
        }
        synchronized (PROCESS_STORAGE_LOCK) {
            if (eventLimit < 1
                    || eventLimit > MAX_ARCHIVE_PAGE_RECORDS
                    || byteLimit < 1
                    || byteLimit > MAX_ARCHIVE_PAGE_BYTES) {
                throw new IOException("Invalid current-session window bounds.");
            }
            final JournalSession metadata = readSessionMetadata(sessionId);
            // Read a larger raw tail within the byte bound, filter it by
            // verbosity, and keep the newest visible events.
            final TailEvents raw = readTailEvents(
                    sessionId,
                    2048,
                    byteLimit
            );
            final ArrayDeque<JournalEvent> visible =
                    new ArrayDeque<>(eventLimit);
            boolean omitted = raw.earlierEventsOmitted;
            for (JournalEvent event : raw.events) {
                if (!verbosity.includesEventType(event.getType())) continue;
                if (visible.size() == eventLimit) {
                    visible.removeFirst();
                    omitted = true;
                }
                visible.addLast(event);
            }
            return new JournalSessionWindow(
                    new JournalSession(
                            metadata.getId(),
                            metadata.getBootIdentity(),
                            metadata.getStartedEpochMillis(),
                            metadata.getStartedZoneId(),
                            metadata.getStatus(),
                            new ArrayList<>(visible),
                            Collections.emptyList()
                    ),
                    omitted
            );
        }
    }

    public JournalArchivePage loadSessionHistoryPage(
            String sessionId,
            JournalArchiveCursor cursor
    ) throws IOException {
        // Unlike the archived pages, this also accepts an open session.
        return loadTranscriptPage(
                sessionId,
                cursor,
                MAX_ARCHIVE_PAGE_RECORDS,
                MAX_ARCHIVE_PAGE_BYTES,
                true
        );
    }

    /**
     * Loads a non-open record whole, refusing a record that is marked for deletion before or
     * during the read.
     */
    public JournalSession loadArchivedSessionSnapshot(String sessionId) throws IOException {
        validateId(sessionId);
        if (deleteMarkerFile(sessionId).isFile()) {
            throw new IOException("Journal record is being deleted: " + sessionId);
        }
        final JournalSession session = readSessionSnapshot(sessionId);
        if (deleteMarkerFile(sessionId).isFile()) {
            throw new IOException("Journal record was deleted while loading: " + sessionId);
        }
        if (session.getStatus() == SessionStatus.OPEN) {
            throw new IOException("Journal record is still open: " + sessionId);
        }
        return session;
    }

    public JournalArchivePage loadArchivedSessionPage(
            String sessionId,
            JournalArchiveCursor cursor
    ) throws IOException {
        return loadArchivedSessionPage(
                sessionId,
                cursor,
                MAX_ARCHIVE_PAGE_RECORDS,
                MAX_ARCHIVE_PAGE_BYTES
        );
    }

    public JournalArchivePage loadArchivedSessionPage(
            String sessionId,
            JournalArchiveCursor cursor,
            int maximumRows,
            int maximumBytes
    ) throws IOException {
        return loadTranscriptPage(
                sessionId,
                cursor,
                maximumRows,
                maximumBytes,
                false
        );
    }

    /**
     * Reads one transcript page starting at the cursor: events first, then legacy notes. A page
     * holds at most maximumRows rows and stays within maximumBytes, except that its first row may
     * be larger. It returns cursors for the previous and next pages; next is null at the end.
     */
    private JournalArchivePage loadTranscriptPage(
            String sessionId,
            JournalArchiveCursor cursor,
            int maximumRows,
            int maximumBytes,
            boolean includeActiveSession
    ) throws IOException {
        validateId(sessionId);
        if (maximumRows < 1
                || maximumRows > MAX_ARCHIVE_PAGE_RECORDS
                || maximumBytes < 1
                || maximumBytes > MAX_ARCHIVE_PAGE_BYTES) {
            throw new IOException("Archive page bounds exceed MML's supported limits.");
        }
        if (deleteMarkerFile(sessionId).isFile()) {
            throw new IOException("Journal record is being deleted: " + sessionId);
        }
        final JournalSession metadata = readSessionMetadata(sessionId);
        if (!includeActiveSession && metadata.getStatus() == SessionStatus.OPEN) {
            throw new IOException("Journal record is still open: " + sessionId);
        }

        // A null cursor starts at offset 0 of the events section.
        JournalArchiveCursor effectiveCursor =
                cursor == null ? JournalArchiveCursor.first() : cursor;
        File source = effectiveCursor.getSection()
                == JournalArchiveCursor.Section.EVENTS
                ? eventsFile(sessionId)
                : notesFile(sessionId);
        // For an active session the file may still grow, so the length is fixed under the storage
        // lock; rows appended later wait for the next page.
        long loadEnd = includeActiveSession
                ? historyReadLength(source, true)
                : historyReadLength(source, false);
        // A cursor past the current end cannot belong to this file as it now stands.
        if (effectiveCursor.getOffset() > loadEnd) {
            throw new IOException("Archived transcript cursor is past the durable file.");
        }
        // At the end of the events file, continue with the legacy notes file
        // when it has content.
        if (effectiveCursor.getSection() == JournalArchiveCursor.Section.EVENTS
                && effectiveCursor.getOffset() == loadEnd
                && notesFile(sessionId).isFile()
                && notesFile(sessionId).length() > 0L) {
            effectiveCursor =
                    new JournalArchiveCursor(
                            JournalArchiveCursor.Section.LEGACY_NOTES,
                            0L
                    );
            source = notesFile(sessionId);
            loadEnd = includeActiveSession
                    ? historyReadLength(source, true)
                    : historyReadLength(source, false);
        }

        // A page always starts at the byte after a complete row.
        validateArchiveCursorBoundary(source, effectiveCursor.getOffset());
        final List<JournalEvent> events = new ArrayList<>();
        final List<JournalNote> notes = new ArrayList<>();
        int oversized = 0;
        int undecodable = 0;
        long nextOffset = effectiveCursor.getOffset();
        if (source.isFile() && nextOffset < loadEnd) {
            try (RandomAccessFile reader = new RandomAccessFile(source, "r")) {
                reader.seek(nextOffset);
                int accepted = 0;
                long pageEnd = nextOffset;
                // Example with maximumBytes 100 and 60-byte rows: the first row is taken (60
                // bytes); the second would end at 120, so the reader moves back to its start and
                // the page ends at offset 60.
                while (reader.getFilePointer() < loadEnd
                        && accepted < maximumRows) {
                    throwIfHistoryScanInterrupted();
                    final long rowStart = reader.getFilePointer();
                    final BoundedUtf8LineReader.Line line = BoundedUtf8LineReader.readLine(
                            reader,
                            MAX_PERSISTED_LINE_BYTES
                    );
                    if (line == null) break;
                    final long rowEnd = reader.getFilePointer();
                    // The first row is always accepted so every page makes
                    // progress; later rows must fit the byte bound.
                    if (accepted > 0
                            && rowEnd - nextOffset > maximumBytes) {
                        reader.seek(rowStart);
                        break;
                    }
                    accepted++;
                    pageEnd = rowEnd;
                    // Oversized and undecodable rows still use up the row budget and advance the
                    // offset; they are reported only as counts.
                    if (line.isOversized()) {
                        oversized++;
                    } else if (effectiveCursor.getSection()
                            == JournalArchiveCursor.Section.EVENTS) {
                        final JournalEvent event = decodeArchivedEvent(
                                line.getRetainedText()
                        );
                        if (event == null) undecodable++;
                        else events.add(event);
                    } else {
                        final JournalNote note = decodeArchivedNote(
                                line.getRetainedText()
                        );
                        if (note == null) undecodable++;
                        else notes.add(note);
                    }
                    // A page that has used the whole byte budget stops without reading another
                    // row.
                    if (rowEnd - nextOffset >= maximumBytes) break;
                }
                nextOffset = pageEnd;
            }
        }

        final JournalArchiveCursor current = effectiveCursor;
        final JournalArchiveCursor previous =
                previousArchiveCursor(
                        sessionId,
                        current,
                        maximumRows,
                        maximumBytes
                );
        // When events are exhausted, next points at offset 0 of the notes section if notes have
        // content, so callers page across both sections with plain next cursors.
        final JournalArchiveCursor next = nextOffset < loadEnd
                ? new JournalArchiveCursor(current.getSection(), nextOffset)
                : current.getSection() == JournalArchiveCursor.Section.EVENTS
                && notesFile(sessionId).isFile()
                && notesFile(sessionId).length() > 0
                ? new JournalArchiveCursor(
                        JournalArchiveCursor.Section.LEGACY_NOTES,
                        0L
                )
                : null;
        // Do not return a page whose record was deleted during the scan.
        if (deleteMarkerFile(sessionId).isFile()) {
            throw new IOException(
                    "Journal record was deleted while loading: " + sessionId
            );
        }
        return new JournalArchivePage(
                metadata,
                current,
                previous,
                next,
                events,
                notes,
                oversized,
                undecodable
        );
    }

    /**
     * Returns the source's length, or 0 when it is missing. For the active session the length is
     * read under the storage lock, so it never falls in the middle of an append made by this
     * process under that lock.
     */
    private static long historyReadLength(File source, boolean includeActiveSession) {
        if (includeActiveSession) {
            synchronized (PROCESS_STORAGE_LOCK) {
                return source.isFile() ? source.length() : 0L;
            }
        }
        return source.isFile() ? source.length() : 0L;
    }

    /**
     * Computes the cursor of the page that ends at the given cursor. Within a section it uses
     * previousArchivePageStart. From the start of notes it steps back to the last page of the
     * events file. At offset 0 of the events section it returns null.
     */
    private JournalArchiveCursor previousArchiveCursor(
            String sessionId,
            JournalArchiveCursor cursor,
            int maximumRows,
            int maximumBytes
    ) throws IOException {
        if (cursor.getOffset() > 0) {
            final File file = cursor.getSection()
                    == JournalArchiveCursor.Section.EVENTS
                    ? eventsFile(sessionId)
                    : notesFile(sessionId);
            return new JournalArchiveCursor(
                    cursor.getSection(),
                    previousArchivePageStart(
                            file,
                            cursor.getOffset(),
                            maximumRows,
                            maximumBytes
                    )
            );
        }
        if (cursor.getSection() == JournalArchiveCursor.Section.LEGACY_NOTES) {
            final File events = eventsFile(sessionId);
            if (events.isFile() && events.length() > 0L) {
                return new JournalArchiveCursor(
                        JournalArchiveCursor.Section.EVENTS,
                        previousArchivePageStart(
                                events,
                                events.length(),
                                maximumRows,
                                maximumBytes
                        )
                );
            }
        }
        return null;
    }

    /**
     * Returns the start offset of the page that ends at before, scanning backward in 8 KiB blocks
     * under the same bounds as forward paging. Example: 10-byte rows ending at 9, 19 and 29,
     * before 30, maximumRows 2. The newline at 29 is skipped, 19 gives a start of 20 with one row,
     * 9 gives 10 with two rows, so 10 is returned.
     */
    private static long previousArchivePageStart(
            File file,
            long before,
            int maximumRows,
            int maximumBytes
    ) throws IOException {
        if (!file.isFile() || before <= 0) return 0L;
        // Scan backward for row boundaries until the page bounds are reached.
        try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
            // Clamping to the file length handles a before value past the current end.
            final long beforeBoundary = Math.min(before, reader.length());
            final byte[] buffer = new byte[8192];
            long end = beforeBoundary;
            long nearest = beforeBoundary;
            int rows = 0;
            boolean boundaryNewlineSkipped = false;
            while (end > 0) {
                throwIfHistoryScanInterrupted();
                final long start = Math.max(0, end - buffer.length);
                final int length = (int) (end - start);
                reader.seek(start);
                reader.readFully(buffer, 0, length);
                for (int index = length - 1; index >= 0; index--) {
                    final long absolute = start + index;
                    if (buffer[index] != '\n') continue;
                    if (!boundaryNewlineSkipped
                            && absolute == beforeBoundary - 1) {
                        // This newline ends the row just before the boundary.
                        boundaryNewlineSkipped = true;
                        continue;
                    }
                    final long candidate = absolute + 1;
                    if (candidate >= nearest) continue;
                    rows++;
                    final long bytes = beforeBoundary - candidate;
                    // A second or later row that would break either bound is left out, and the
                    // last start that fitted is returned; the first row is always kept.
                    if (rows > 1
                            && (rows > maximumRows || bytes > maximumBytes)) {
                        return nearest;
                    }
                    nearest = candidate;
                    if (rows >= maximumRows || bytes >= maximumBytes) {
                        return candidate;
                    }
                }
                end = start;
            }
            // Reaching the file start means offset 0 is one more possible row start. Example: two
            // 10-byte rows before offset 20 with two rows and 100 bytes allowed returns 0.
            if (nearest == 0L) return 0L;
            // The first row of the file would exceed the page bounds.
            if (rows > 0
                    && (rows + 1 > maximumRows || beforeBoundary > maximumBytes)) {
                return nearest;
            }
            return 0L;
        }
    }

    /**
     * Rejects a non-zero offset that is not preceded by a newline, or that lies past the file end.
     * A missing file accepts any offset.
     */
    private static void validateArchiveCursorBoundary(File source, long offset)
            throws IOException {
        if (offset == 0 || !source.isFile()) return;
        try (RandomAccessFile file = new RandomAccessFile(source, "r")) {
            if (offset > file.length()) {
                throw new IOException("Archive cursor exceeds its durable file.");
            }
            file.seek(offset - 1);
            if (file.read() != '\n') {
                throw new IOException(
                        "Archive cursor is not at a durable row boundary."
                );
            }
        }
    }

    /**
     * Decodes a five-field event row, or returns null when the row has another shape or its
     * timestamp does not parse.
     */
    private static JournalEvent decodeArchivedEvent(String retainedText) {
        final List<String> row = LineCodec.decode(retainedText);
        if (row.size() != 5 || !EVENT_MARKER.equals(row.get(0))) return null;
        try {
            return new JournalEvent(
                    Long.parseLong(row.get(1)),
                    row.get(2),
                    row.get(3),
                    row.get(4)
            );
        } catch (NumberFormatException malformedHistoricalRow) {
            return null;
        }
    }

    /**
     * Decodes a six-field note row, or returns null on another shape or an unparsable creation
     * time.
     */
    private static JournalNote decodeArchivedNote(String retainedText) {
        final List<String> row = LineCodec.decode(retainedText);
        if (row.size() != 6 || !NOTE_MARKER.equals(row.get(0))) return null;
        try {
            return new JournalNote(
                    row.get(1),
                    row.get(2),
                    Long.parseLong(row.get(3)),
                    row.get(4),
                    row.get(5)
            );
        } catch (NumberFormatException malformedHistoricalRow) {
            return null;
        }
    }

    // Whole-session snapshot, limited to small records; larger ones must be paged.
    private JournalSession readSessionSnapshot(String sessionId) throws IOException {
        // Example: 3 MiB of events plus 2 MiB of notes exceeds the 4 MiB limit and is refused
        // before any content is read.
        long eventBytes = eventsFile(sessionId).isFile()
                ? eventsFile(sessionId).length()
                : 0L;
        long noteBytes = notesFile(sessionId).isFile()
                ? notesFile(sessionId).length()
                : 0L;
        if (eventBytes + noteBytes > MAX_LEGACY_SESSION_SNAPSHOT_BYTES) {
            throw new IOException(
                    "Journal record is too large for a whole-session snapshot; "
                            + "use archive paging."
            );
        }
        final JournalSession metadata = readSessionMetadata(sessionId);
        return new JournalSession(
                sessionId,
                metadata.getBootIdentity(),
                metadata.getStartedEpochMillis(),
                metadata.getStartedZoneId(),
                metadata.getStatus(),
                readEvents(sessionId),
                readNotes(sessionId)
        );
    }

    /**
     * Validates the metadata row (four fields, version tag, numeric boot and start) and combines
     * it with the current status; events and notes stay empty.
     */
    private JournalSession readSessionMetadata(String sessionId) throws IOException {
        validateId(sessionId);
        final List<String> row = readFirstRow(metaFile(sessionId));
        if (row.size() != 4 || !META_VERSION.equals(row.get(0))) {
            throw new IOException("Invalid MML journal metadata: " + sessionId);
        }
        return new JournalSession(
                sessionId,
                parseLong(row.get(1), "boot identity"),
                parseLong(row.get(2), "start timestamp"),
                row.get(3),
                readStatus(sessionId),
                Collections.emptyList(),
                Collections.emptyList()
        );
    }

    /**
     * Loads every record whole, oldest start first, skipping records with a delete marker and
     * records that fail to load. It throws once the running size of the listed records passes 16
     * MiB. A directory that cannot be listed gives an empty list.
     */
    public List<JournalSession> listSessions() throws IOException {
        final List<JournalSession> sessions = new ArrayList<>();
        final File[] files = sessionsDirectory.listFiles(
                file -> file.isFile() && file.getName().endsWith(".meta")
        );
        if (files == null) return sessions;
        long totalBytes = 0L;
        for (File file : files) {
            final String name = file.getName();
            final String sessionId = name.substring(0, name.length() - ".meta".length());
            if (!deleteMarkerFile(sessionId).isFile()) {
                totalBytes += (eventsFile(sessionId).isFile()
                        ? eventsFile(sessionId).length()
                        : 0L)
                        + (notesFile(sessionId).isFile()
                        ? notesFile(sessionId).length()
                        : 0L);
                if (totalBytes > MAX_LEGACY_SESSION_LIST_BYTES) {
                    throw new IOException(
                            "Journal history is too large for a whole-session list; "
                                    + "use metadata or archive paging."
                    );
                }
                try {
                    sessions.add(loadSession(sessionId));
                } catch (IOException skippedRecord) {
                    // One unreadable record must not hide the remaining history.
                }
            }
        }
        sessions.sort(Comparator.comparingLong(JournalSession::getStartedEpochMillis));
        return sessions;
    }

    /**
     * Builds a per-record index of the local dates on which each record has activity, oldest
     * record first. Live stores first run the deferred recovery.
     */
    public List<JournalSessionIndex> listCalendarSessionIndex()
            throws IOException {
        if (liveOpen) recoverArchivedFiles();
        final List<JournalSessionIndex> indexes = new ArrayList<>();
        final File[] files = sessionsDirectory.listFiles(
                file -> file.isFile() && file.getName().endsWith(".meta")
        );
        if (files == null) {
            throw new IOException("Could not enumerate journal records.");
        }
        for (File file : files) {
            throwIfHistoryScanInterrupted();
            final String name = file.getName();
            final String sessionId = name.substring(
                    0,
                    name.length() - ".meta".length()
            );
            if (!sessionId.matches("[A-Za-z0-9._-]+")
                    || deleteMarkerFile(sessionId).isFile()) {
                continue;
            }
            try {
                indexes.add(loadCalendarSessionIndex(sessionId));
            } catch (IOException skippedRecord) {
                // One damaged record must not hide the whole calendar, but a
                // cancellation still stops the scan.
                throwIfHistoryScanInterrupted();
            }
        }
        indexes.sort(
                Comparator.comparingLong(JournalSessionIndex::getStartedEpochMillis)
        );
        return Collections.unmodifiableList(indexes);
    }

    private JournalSessionIndex loadCalendarSessionIndex(String sessionId)
            throws IOException {
        final List<String> metadata = readFirstRow(metaFile(sessionId));
        if (metadata.size() != 4 || !META_VERSION.equals(metadata.get(0))) {
            throw new IOException("Invalid MML journal metadata: " + sessionId);
        }
        parseLong(metadata.get(1), "boot identity");
        final long startedEpochMillis = parseLong(metadata.get(2), "start timestamp");
        final String originZoneId = metadata.get(3);
        final SessionStatus status = readStatus(sessionId);
        final Map<String, JournalSessionIndex.DateObservation> observations =
                new LinkedHashMap<>();
        addCalendarObservation(observations, startedEpochMillis, originZoneId);
        // Events and notes of an OPEN record are not read, so an open session shows only its start
        // date until it is closed.
        if (status != SessionStatus.OPEN) {
            readEventCalendarObservations(sessionId, observations);
            readNoteCalendarObservations(sessionId, observations);
        }
        return new JournalSessionIndex(
                sessionId,
                startedEpochMillis,
                status,
                new ArrayList<>(observations.values())
        );
    }

    private void readEventCalendarObservations(
            String sessionId,
            Map<String, JournalSessionIndex.DateObservation> observations
    ) throws IOException {
        final File file = eventsFile(sessionId);
        if (!file.isFile()) return;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(file),
                MAX_PREFIX_LINE_BYTES
        )) {
            for (
                    BoundedUtf8LineReader.Line line;
                    (line = reader.readLine()) != null;
            ) {
                throwIfHistoryScanInterrupted();
                final String retainedText = line.getRetainedText();
                // The full field count is checked first, so rows of the wrong shape are skipped
                // before their prefix is decoded.
                if (LineCodec.encodedFieldCount(retainedText) != 5) continue;
                final List<String> row = LineCodec.decodePrefix(retainedText, 4);
                if (row.size() != 4
                        || !EVENT_MARKER.equals(row.get(0))
                        || isAdministrativeBoundaryType(
                        row.get(3)
                )) {
                    continue;
                }
                try {
                    final long recordedAt = Long.parseLong(row.get(1));
                    final String recordedZone = row.get(2);
                    // Comment rows mark their date as holding a user entry.
                    addCalendarObservation(
                            observations,
                            recordedAt,
                            recordedZone,
                            "comment".equals(row.get(3))
                                    || "user_note".equals(row.get(3))
                    );
                } catch (NumberFormatException malformedHistoricalRow) {
                    // Malformed rows are ignored, as in the regular loader.
                }
            }
        }
    }

    private void readNoteCalendarObservations(
            String sessionId,
            Map<String, JournalSessionIndex.DateObservation> observations
    ) throws IOException {
        final File file = notesFile(sessionId);
        if (!file.isFile()) return;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(file),
                MAX_PREFIX_LINE_BYTES
        )) {
            for (
                    BoundedUtf8LineReader.Line line;
                    (line = reader.readLine()) != null;
            ) {
                throwIfHistoryScanInterrupted();
                final String retainedText = line.getRetainedText();
                if (LineCodec.encodedFieldCount(retainedText) != 6) continue;
                final List<String> row = LineCodec.decodePrefix(retainedText, 5);
                if (row.size() != 5 || !NOTE_MARKER.equals(row.get(0))) {
                    continue;
                }
                try {
                    final long createdEpochMillis = Long.parseLong(row.get(3));
                    addCalendarObservation(
                            observations,
                            createdEpochMillis,
                            row.get(4),
                            true
                    );
                } catch (NumberFormatException malformedHistoricalRow) {
                    // Malformed rows are ignored, as in the regular reader.
                }
            }
        }
    }

    private static void addCalendarObservation(
            Map<String, JournalSessionIndex.DateObservation> observations,
            long epochMillis,
            String zoneId
    ) {
        addCalendarObservation(observations, epochMillis, zoneId, false);
    }

    /**
     * Keeps one observation per zone and local date, holding the first instant seen. The key joins
     * the stored zone string and the local date with a newline, so one date in two zones yields
     * two observations. An invalid zone still keys by its raw string.
     */
    private static void addCalendarObservation(
            Map<String, JournalSessionIndex.DateObservation> observations,
            long epochMillis,
            String zoneId,
            boolean userComment
    ) {
        String localDate;
        try {
            localDate = Instant.ofEpochMilli(epochMillis)
                    .atZone(ZoneId.of(zoneId))
                    .toLocalDate()
                    .toString();
        } catch (DateTimeException malformedHistoricalZone) {
            // An invalid stored zone falls back to UTC.
            localDate = Instant.ofEpochMilli(epochMillis)
                    .atZone(ZoneId.of("UTC"))
                    .toLocalDate()
                    .toString();
        }
        final String key = zoneId + "\n" + localDate;
        final JournalSessionIndex.DateObservation current = observations.get(key);
        if (current == null) {
            observations.put(
                    key,
                    new JournalSessionIndex.DateObservation(
                            epochMillis,
                            zoneId,
                            userComment
                    )
            );
        } else if (userComment && !current.hasUserComment()) {
            // Keep the first recorded instant and zone, but mark the date as
            // holding a user-authored entry.
            observations.put(
                    key,
                    new JournalSessionIndex.DateObservation(
                            current.getEpochMillis(),
                            current.getZoneId(),
                            true
                    )
            );
        }
    }

    private static void throwIfHistoryScanInterrupted() throws IOException {
        // Long file scans stop cooperatively when the thread is interrupted.
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Calendar history scan was canceled.");
        }
    }

    /**
     * Marks an OPEN session UNCLOSED after recording a prior_boot_boundary_inferred event;
     * sessions in any other state are left unchanged.
     */
    private void markUnclosed(
            JournalSession session,
            long epochMillis,
            String zoneId,
            String detail
    ) throws IOException {
        // The state is read again under the lock; the listed one may be stale.
        synchronized (PROCESS_STORAGE_LOCK) {
            if (readStatus(session.getId()) != SessionStatus.OPEN) return;
            appendEvent(
                    session.getId(),
                    new JournalEvent(
                            epochMillis,
                            zoneId,
                            "prior_boot_boundary_inferred",
                            detail
                    )
            );
            writeReplace(stateFile(session.getId()), SessionStatus.UNCLOSED.name() + "\n");
            notifyDurableMutation();
        }
    }

    /**
     * Writes the marker, removes the files, then removes the marker. A stop in between leaves the
     * marker for completePendingDeletions or recoverArchivedFiles to finish.
     */
    private void deleteSession(String sessionId) throws IOException {
        validateId(sessionId);
        writeReplace(deleteMarkerFile(sessionId), "DELETE1\n");
        deleteSessionFiles(sessionId);

        deleteFileIfPresent(deleteMarkerFile(sessionId));
    }

    void recoverArchivedFiles() throws IOException {
        // Finish deletions that a marker shows were started, and remove
        // leftover temporary files, each under the lock its writer uses.
        observeScan("deferred-recovery-scan");
        final File[] files = sessionsDirectory.listFiles();
        if (files == null) {
            throw new IOException("Could not enumerate deferred journal recovery.");
        }
        for (File file : files) {
            throwIfHistoryScanInterrupted();
            final String name = file.getName();
            // The marker is checked again under the lock, because another thread may have
            // completed the same deletion after the directory was listed.
            if (name.endsWith(DELETE_MARKER_SUFFIX)) {
                final String sessionId = name.substring(
                        0,
                        name.length() - DELETE_MARKER_SUFFIX.length()
                );
                validateId(sessionId);
                synchronized (PROCESS_STORAGE_LOCK) {
                    if (!file.isFile()) continue;
                    deleteFileIfPresent(eventsFile(sessionId));
                    deleteFileIfPresent(notesFile(sessionId));
                    deleteFileIfPresent(stateFile(sessionId));
                    deleteFileIfPresent(metaFile(sessionId));
                    deleteFileIfPresent(file);
                    invalidateCapturedNotificationIds();
                    notifyDurableMutation();
                }
            } else if (name.contains(".events") && name.endsWith(".tmp")) {
                synchronized (PROCESS_STORAGE_LOCK) {
                    deleteFileIfPresent(file);
                }
            }
        }
        // The three files outside the sessions directory get the same temporary-file cleanup, each
        // under the lock its writer uses.
        final File[] protectedFiles = new File[] {
                launcherContinuityFile,
                notificationInboxFile,
                calendarCommentsFile
        };
        for (File target : protectedFiles) {
            final File parent = target.getParentFile();
            final File[] temporaryFiles = parent == null
                    ? null
                    : parent.listFiles(
                            candidate -> candidate.isFile()
                                    && candidate.getName().startsWith(target.getName())
                                    && candidate.getName().endsWith(".tmp")
                    );
            if (temporaryFiles == null) continue;
            final Object lock = target.equals(calendarCommentsFile)
                    ? CALENDAR_COMMENTS_MUTATION_LOCK
                    : PROCESS_STORAGE_LOCK;
            for (File temporaryFile : temporaryFiles) {
                synchronized (lock) {
                    deleteFileIfPresent(temporaryFile);
                }
            }
        }
    }

    /**
     * Finishes every deletion left marked; only the non-live constructor calls it, under the
     * storage lock.
     */
    private void completePendingDeletions() throws IOException {
        observeScan("pending-deletions-scan");
        final File[] markers = sessionsDirectory.listFiles(
                file -> file.isFile()
                        && file.getName().endsWith(DELETE_MARKER_SUFFIX)
        );
        if (markers == null) return;
        for (File marker : markers) {
            final String name = marker.getName();
            final String sessionId = name.substring(
                    0,
                    name.length() - DELETE_MARKER_SUFFIX.length()
            );
            validateId(sessionId);
            deleteSessionFiles(sessionId);
            deleteFileIfPresent(marker);
        }
    }

    /**
     * Deletes every file directly in the sessions directory, including markers and temporaries of
     * other operations, then the continuity record and its temporaries. Calendar Comments and the
     * inbox live in the journal root and are not touched.
     */
    private void completePendingClear() throws IOException {
        final File marker = clearMarkerFile();
        if (!marker.isFile()) return;
        final File[] files = sessionsDirectory.listFiles();
        if (files == null) {
            throw new IOException("Could not enumerate journal records during clear.");
        }
        for (File file : files) {
            // Keep the marker until everything else is gone.
            if (!file.equals(marker)) deleteFileIfPresent(file);
        }
        deleteFileIfPresent(launcherContinuityFile);
        deleteOrphanedReplacementFiles(launcherContinuityFile);
        deleteFileIfPresent(marker);
        invalidateCapturedNotificationIds();
    }

    /**
     * Finishes a notification clear: it rewrites each events file without captured rows, empties
     * the inbox, removes related temporaries and deletes the marker. An interrupted run can simply
     * repeat, because rewriting an already stripped file removes nothing further.
     */
    private void completePendingNotificationClear() throws IOException {
        final File marker = captureClearMarkerFile();
        if (!marker.isFile()) return;
        for (String sessionId : recordIdsOnDisk()) {
            removeCapturedNotificationRows(eventsFile(sessionId));
        }
        if (notificationInboxFile.isFile()) {
            writeReplace(notificationInboxFile, "");
        }
        deleteOrphanedReplacementFiles(notificationInboxFile);
        deleteOrphanedEventReplacementFiles();
        deleteFileIfPresent(marker);
        invalidateCapturedNotificationIds();
    }

    /**
     * Rewrites an events file through a temporary in the same directory, so the move stays within
     * one directory. The temporary's name starts with the events file name, so the orphan cleanups
     * recognize it.
     */
    private static void removeCapturedNotificationRows(File eventsFile) throws IOException {
        if (!eventsFile.isFile()) return;
        final File historyDirectory = eventsFile.getParentFile();
        final File temporary = File.createTempFile(
                eventsFile.getName(),
                ".tmp",
                historyDirectory
        );
        boolean published = false;
        try {
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(eventsFile));
                 FileOutputStream rawOutput = new FileOutputStream(temporary);
                 BufferedOutputStream output = new BufferedOutputStream(rawOutput)) {
                copyWithoutCapturedNotificationRows(input, output);
                output.flush();
                rawOutput.getFD().sync();
            }
            moveReplacement(temporary, eventsFile);
            published = true;
        } finally {
            if (!published && temporary.exists()) temporary.delete();
        }
    }

    /**
     * Fields are separated by tabs as this scanner treats them, and a backslash makes it ignore
     * the next byte, so an escaped tab is not a separator. Rows are never held in full, however
     * long their details.
     */
    private static void copyWithoutCapturedNotificationRows(
            BufferedInputStream input,
            BufferedOutputStream output
    ) throws IOException {
        // Each row is buffered only until its first four fields are known;
        // the rest of the row is then copied or dropped byte by byte.
        final ByteArrayOutputStream candidate = new ByteArrayOutputStream(256);
        boolean skippingEscaped = false;
        boolean decidedLine = false;
        boolean copyDecidedLine = false;
        int tabs = 0;
        for (int value; (value = input.read()) >= 0; ) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Captured-notification clearing was canceled.");
            }
            if (decidedLine) {
                if (copyDecidedLine) output.write(value);
                if (value == '\n') {
                    candidate.reset();
                    decidedLine = false;
                    tabs = 0;
                    skippingEscaped = false;
                }
                continue;
            }
            if (candidate.size() >= MAX_PREFIX_LINE_BYTES) {
                // A row whose prefix exceeds the bound is kept unchanged.
                copyDecidedLine = true;
                decidedLine = true;
                output.write(candidate.toByteArray());
                output.write(value);
                candidate.reset();
                if (value == '\n') {
                    decidedLine = false;
                    tabs = 0;
                }
                skippingEscaped = false;
                continue;
            }
            candidate.write(value);
            // A row that ends before its fourth tab cannot be a captured-notification row, so it
            // is copied whole.
            if (value == '\n') {
                output.write(candidate.toByteArray());
                candidate.reset();
                tabs = 0;
                skippingEscaped = false;
                continue;
            }
            if (skippingEscaped) {
                skippingEscaped = false;
                continue;
            }
            if (value == '\\') {
                skippingEscaped = true;
                continue;
            }
            if (value != '\t') continue;
            // The fourth unescaped tab ends the type field. Example: marker "E", a timestamp, a
            // zone and "notification_captured" followed by a tab causes the rest of that row to be
            // dropped.
            if (++tabs < 4) continue;
            final List<String> prefix = LineCodec.decodePrefix(
                    new String(candidate.toByteArray(), StandardCharsets.UTF_8),
                    4
            );
            final boolean captured = prefix.size() == 4
                    && EVENT_MARKER.equals(prefix.get(0))
                    && CAPTURED_NOTIFICATION_EVENT_TYPE.equals(prefix.get(3));
            copyDecidedLine = !captured;
            if (copyDecidedLine) output.write(candidate.toByteArray());
            decidedLine = true;
            candidate.reset();
        }
        // A final row with no newline that never reached its fourth tab is kept.
        if (!decidedLine && candidate.size() > 0) {
            output.write(candidate.toByteArray());
        }
    }

    /**
     * Counts rows that carry the event marker and the captured type in the fourth field. Any row
     * with four or more fields is accepted.
     */
    private static int countCapturedNotificationRows(File eventsFile) throws IOException {
        if (!eventsFile.isFile()) return 0;
        int count = 0;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(eventsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                if (line.isOversized()) continue;
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() >= 4
                        && EVENT_MARKER.equals(row.get(0))
                        && CAPTURED_NOTIFICATION_EVENT_TYPE.equals(row.get(3))) {
                    count++;
                }
            }
        }
        return count;
    }

    private void deleteSessionFiles(String sessionId) throws IOException {
        // Leftover temporary replacements are removed before the files themselves.
        deleteOrphanedReplacementFiles(eventsFile(sessionId));
        deleteOrphanedReplacementFiles(notesFile(sessionId));
        deleteOrphanedReplacementFiles(stateFile(sessionId));
        deleteOrphanedReplacementFiles(metaFile(sessionId));
        deleteFileIfPresent(eventsFile(sessionId));
        deleteFileIfPresent(notesFile(sessionId));
        deleteFileIfPresent(stateFile(sessionId));
        deleteFileIfPresent(metaFile(sessionId));
        invalidateCapturedNotificationIds();
    }

    private void deleteOrphanedEventReplacementFiles() throws IOException {
        observeScan("orphan-event-scan");
        final File[] orphans = sessionsDirectory.listFiles(
                file -> file.isFile()
                        && file.getName().contains(".events")
                        && file.getName().endsWith(".tmp")
        );
        if (orphans == null) {
            throw new IOException(
                    "Could not enumerate notification-redaction temporary files."
            );
        }
        for (File orphan : orphans) {
            deleteFileIfPresent(orphan);
        }
    }

    /**
     * Deletes files in the target's directory whose names start with the target's name and end in
     * ".tmp", which is how File.createTempFile names writeReplace's temporaries.
     */
    private static void deleteOrphanedReplacementFiles(File target) throws IOException {
        final File parent = target.getParentFile();
        final File[] orphans = parent == null
                ? null
                : parent.listFiles(
                file -> file.isFile()
                        && file.getName().startsWith(target.getName())
                        && file.getName().endsWith(".tmp")
        );
        if (orphans == null) {
            throw new IOException("Could not enumerate replacement temporary files.");
        }
        for (File orphan : orphans) deleteFileIfPresent(orphan);
    }

    /**
     * A missing file is not an error; an existing file that cannot be deleted throws.
     */
    private static void deleteFileIfPresent(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete journal data: " + file.getName());
        }
    }

    @FunctionalInterface
    interface ScanObserver {
        void onScanStarted(String scanName) throws IOException;
    }

    private void observeScan(String scanName) throws IOException {
        final ScanObserver observer = scanObserver;
        if (observer != null) observer.onScanStarted(scanName);
    }

    @FunctionalInterface
    private interface SearchFileOperation {
        void run() throws IOException;
    }

    /**
     * Runs one file's search only when the file exists. An IOException raised while the thread is
     * interrupted is rethrown, so cancellation ends the whole search instead of being counted.
     */
    private static void searchRecordFile(
            File file,
            SearchFileOperation operation,
            SearchAccumulator accumulator
    ) throws IOException {
        if (!file.isFile()) return;
        try {
            operation.run();
        } catch (IOException unreadableFile) {
            if (Thread.currentThread().isInterrupted()) throw unreadableFile;
            accumulator.unreadableFileSkipped();
        } catch (RuntimeException unreadableFile) {
            // One damaged file is counted and skipped instead of failing the search.
            accumulator.unreadableFileSkipped();
        }
    }

    /**
     * Matches event rows. Comment types match by their display text, captured notifications by all
     * their fields, and other types under a category built from the type. Example:
     * "shutdown_observed" is shown as "Machine event: shutdown observed".
     */
    private void searchEventRows(
            File eventsFile,
            String sessionId,
            String query,
            SearchAccumulator accumulator
    ) throws IOException {
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(eventsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                accumulator.rowScanned();
                if (line.isOversized()) {
                    accumulator.oversizedRowSkipped();
                    continue;
                }
                final List<String> row;
                try {
                    row = LineCodec.decode(line.getRetainedText());
                } catch (RuntimeException malformedRow) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                if (row.size() != 5 || !EVENT_MARKER.equals(row.get(0))) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                try {
                    final long occurred = Long.parseLong(row.get(1));
                    final String category;
                    final String visible;
                    final String zoneId = row.get(2);
                    final String type = row.get(3);
                    final String detail = row.get(4);
                    if ("comment".equals(type)
                            || "user_note".equals(type)) {
                        category = "Comment";
                        visible = CommentText.forDisplay(detail);
                    } else if (CAPTURED_NOTIFICATION_EVENT_TYPE.equals(type)) {
                        final CapturedNotification captured =
                                CapturedNotification.decodeDetail(detail);
                        if (captured == null) {
                            accumulator.malformedRowSkipped();
                            continue;
                        }
                        // Every notification field is searchable; the result
                        // text comes from the full display form.
                        final String full = captured.fullDisplay();
                        if (LogSearchPolicy.matchesNormalized(
                                query,
                                "Captured notification",
                                type,
                                sessionId,
                                captured.getCaptureId(),
                                captured.getSourcePackage(),
                                captured.getAppLabel(),
                                captured.getTitle(),
                                captured.getBody(),
                                captured.getSubText(),
                                full
                        )) {
                            accumulator.match(
                                    new JournalSearchResult(
                                            captured.getPostedEpochMillis(),
                                            captured.getCapturedZoneId(),
                                            "Captured notification",
                                            sessionId,
                                            "",
                                            LogSearchPolicy.resultTextForMatch(query, full)
                                    )
                            );
                        }
                        // A captured row never reaches the generic match below, whether or not it
                        // matched.
                        continue;
                    } else {
                        category = "Machine event: " + type.replace('_', ' ');
                        visible = detail;
                    }
                    if (LogSearchPolicy.matchesNormalized(
                            query,
                            category,
                            type,
                            detail,
                            visible,
                            sessionId,
                            zoneId
                    )) {
                        accumulator.match(
                                new JournalSearchResult(
                                        occurred,
                                        zoneId,
                                        category,
                                        sessionId,
                                        "",
                                        LogSearchPolicy.resultTextForMatch(query, visible)
                                )
                        );
                    }
                } catch (RuntimeException malformedValue) {
                    accumulator.malformedRowSkipped();
                }
            }
        }
    }

    /**
     * Matches legacy note rows by partition, date, zone and display text; their results carry the
     * local date.
     */
    private void searchNoteRows(
            File notesFile,
            String sessionId,
            String query,
            SearchAccumulator accumulator
    ) throws IOException {
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(notesFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                accumulator.rowScanned();
                if (line.isOversized()) {
                    accumulator.oversizedRowSkipped();
                    continue;
                }
                final List<String> row;
                try {
                    row = LineCodec.decode(line.getRetainedText());
                } catch (RuntimeException malformedRow) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                if (row.size() != 6 || !NOTE_MARKER.equals(row.get(0))) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                try {
                    final long occurred = Long.parseLong(row.get(3));
                    final String localDate = row.get(2);
                    final String zoneId = row.get(4);
                    final String visible =
                            CommentText.forDisplay(row.get(5));
                    if (LogSearchPolicy.matchesNormalized(
                            query,
                            "Legacy Comment",
                            row.get(1),
                            localDate,
                            zoneId,
                            visible,
                            sessionId
                    )) {
                        accumulator.match(
                                new JournalSearchResult(
                                        occurred,
                                        zoneId,
                                        "Legacy Comment",
                                        sessionId,
                                        localDate,
                                        LogSearchPolicy.resultTextForMatch(query, visible)
                                )
                        );
                    }
                } catch (RuntimeException malformedValue) {
                    accumulator.malformedRowSkipped();
                }
            }
        }
    }

    /**
     * Searches Calendar Comments. Going past the row ceiling throws, which searchRecordFile counts
     * as one unreadable file.
     */
    private void searchCalendarCommentRows(
            String query,
            SearchAccumulator accumulator
    ) throws IOException {
        requireBoundedCalendarCommentsFile();
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(calendarCommentsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            int physicalRows = 0;
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                accumulator.rowScanned();
                if (++physicalRows > MAX_CALENDAR_COMMENT_COUNT * 2) {
                    throw new IOException(
                            "Calendar Comments contains too many physical rows."
                    );
                }
                if (line.isOversized()) {
                    accumulator.oversizedRowSkipped();
                    continue;
                }
                final List<String> row;
                try {
                    row = LineCodec.decode(line.getRetainedText());
                } catch (RuntimeException malformedRow) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                if (row.size() != 6 || !CALENDAR_COMMENT_MARKER.equals(row.get(0))) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                try {
                    LocalDate.parse(row.get(1));
                    ZoneId.of(row.get(2));
                    final long occurred = Long.parseLong(row.get(3));
                    ZoneId.of(row.get(4));
                    final String visible =
                            CommentText.forDisplay(row.get(5));
                    if (LogSearchPolicy.matchesNormalized(
                            query,
                            "Calendar Comment",
                            row.get(1),
                            row.get(2),
                            row.get(4),
                            visible
                    )) {
                        accumulator.match(
                                new JournalSearchResult(
                                        occurred,
                                        row.get(4),
                                        "Calendar Comment",
                                        "",
                                        row.get(1),
                                        LogSearchPolicy.resultTextForMatch(query, visible)
                                )
                        );
                    }
                } catch (RuntimeException malformedValue) {
                    accumulator.malformedRowSkipped();
                }
            }
        }
    }

    /**
     * Searches the inbox. More than 1024 physical rows throws, which searchRecordFile counts as
     * one unreadable file.
     */
    private void searchPendingCaptureRows(
            String query,
            SearchAccumulator accumulator
    ) throws IOException {
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(notificationInboxFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            int physicalRows = 0;
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                accumulator.rowScanned();
                if (++physicalRows > 1024) {
                    throw new IOException(
                            "Notification inbox contains too many physical rows."
                    );
                }
                if (line.isOversized()) {
                    accumulator.oversizedRowSkipped();
                    continue;
                }
                final List<String> row;
                try {
                    row = LineCodec.decode(line.getRetainedText());
                } catch (RuntimeException malformedRow) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                if (row.size() != 2 || !CAPTURE_INBOX_MARKER.equals(row.get(0))) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                final CapturedNotification notification =
                        CapturedNotification.decodeDetail(row.get(1));
                if (notification == null) {
                    accumulator.malformedRowSkipped();
                    continue;
                }
                final String full =
                        notification.fullDisplay();
                if (LogSearchPolicy.matchesNormalized(
                        query,
                        "Pending captured notification",
                        notification.getCaptureId(),
                        notification.getSourcePackage(),
                        notification.getAppLabel(),
                        notification.getTitle(),
                        notification.getBody(),
                        notification.getSubText(),
                        full
                )) {
                    accumulator.match(
                            new JournalSearchResult(
                                    notification.getPostedEpochMillis(),
                                    notification.getCapturedZoneId(),
                                    "Pending captured notification",
                                    "",
                                    "",
                                    LogSearchPolicy.resultTextForMatch(query, full)
                            )
                    );
                }
            }
        }
    }

    /**
     * Loads every valid five-field event row in file order, skipping oversized and malformed rows.
     */
    private List<JournalEvent> readEvents(String sessionId) throws IOException {
        final List<JournalEvent> events = new ArrayList<>();
        final File eventsFile = eventsFile(sessionId);
        if (!eventsFile.isFile()) return events;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(eventsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                if (line.isOversized()) continue;
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() != 5 || !EVENT_MARKER.equals(row.get(0))) continue;
                try {
                    events.add(
                            new JournalEvent(
                                    Long.parseLong(row.get(1)),
                                    row.get(2),
                                    row.get(3),
                                    row.get(4)
                            )
                    );
                } catch (NumberFormatException skippedRow) {
                    // One corrupted event should not hide other readable local logs.
                }
            }
        }
        return events;
    }

    /**
     * Returns the newest eventLimit event rows within the last
     * byteLimit bytes, without reading the earlier part of the file. It first
     * scans backward for a starting boundary, then reads forward from there.
     */
    private TailEvents readTailEvents(
            String sessionId,
            int eventLimit,
            int byteLimit
    ) throws IOException {
        final File events = eventsFile(sessionId);
        if (!events.isFile() || events.length() == 0) {
            return new TailEvents(Collections.emptyList(), false);
        }

        long position = events.length();
        // Example: a 20000-byte file with a 4096-byte budget is scanned back no further than
        // offset 15904.
        final long lowerBound =
                Math.max(0L, position - byteLimit);
        final byte[] buffer = new byte[8192];
        long firstKeptByte = lowerBound;
        boolean boundaryFound = false;
        int newlines = 0;

        // Scan backward within the byte bound for the row boundary that
        // leaves room for the requested number of rows.
        try (RandomAccessFile reader = new RandomAccessFile(events, "r")) {
            while (position > lowerBound && !boundaryFound) {
                throwIfHistoryScanInterrupted();
                final long start = Math.max(lowerBound, position - buffer.length);
                final int count = (int) (position - start);
                reader.seek(start);
                reader.readFully(buffer, 0, count);
                for (int index = count - 1; index >= 0; index--) {
                    if (buffer[index] != '\n') continue;
                    newlines++;
                    // The newest newline ends the final row, so reaching limit plus one newlines
                    // leaves exactly limit complete rows after the boundary. Example: a limit of 2
                    // on "A\nB\nC\n" stops at the newline at offset 1 and keeps B and C.
                    if (newlines == eventLimit + 1) {
                        firstKeptByte = start + index + 1L;
                        boundaryFound = true;
                        break;
                    }
                }
                position = start;
            }
        }

        // Everything before the first kept byte is reported as omitted.
        boolean earlierOmitted = firstKeptByte > 0L;
        try (FileInputStream stream = new FileInputStream(events)) {
            if (firstKeptByte > 0L) {
                skipFully(stream, firstKeptByte);
                if (!boundaryFound) {
                    // The byte bound starts inside a row; drop that partial row.
                    int value;
                    do {
                        value = stream.read();
                    } while (value >= 0 && value != '\n');
                }
            }

            final ArrayDeque<JournalEvent> retained =
                    new ArrayDeque<>(eventLimit);
            try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                    stream,
                    MAX_PERSISTED_LINE_BYTES
            )) {
                for (
                        BoundedUtf8LineReader.Line line;
                        (line = reader.readLine()) != null;
                ) {
                    throwIfHistoryScanInterrupted();
                    if (line.isOversized()) {
                        earlierOmitted = true;
                        continue;
                    }
                    final List<String> row = LineCodec.decode(line.getRetainedText());
                    if (row.size() != 5 || !EVENT_MARKER.equals(row.get(0))) continue;
                    // Rows that are not events used up newlines in the backward scan but are
                    // skipped here, so fewer than the limit may be returned. The deque evicts only
                    // when more valid rows than the limit arrive.
                    if (retained.size() == eventLimit) {
                        retained.removeFirst();
                        earlierOmitted = true;
                    }
                    try {
                        retained.addLast(new JournalEvent(
                                Long.parseLong(row.get(1)),
                                row.get(2),
                                row.get(3),
                                row.get(4)
                        ));
                    } catch (NumberFormatException skippedRow) {
                        // Preserve availability of other local records.
                    }
                }
            }
            return new TailEvents(
                    new ArrayList<>(retained),
                    earlierOmitted
            );
        }
    }

    /**
     * FileInputStream.skip may skip fewer bytes than asked. When it skips none, a single read
     * tells end of file apart from a short skip.
     */
    private static void skipFully(FileInputStream stream, long bytes)
            throws IOException {
        long remaining = bytes;
        while (remaining > 0) {
            final long count = stream.skip(remaining);
            if (count > 0) {
                remaining -= count;
                continue;
            }
            if (stream.read() < 0) {
                throw new IOException("Current-session event file ended during bounded load.");
            }
            remaining--;
        }
    }

    private static final class TailEvents {
        private final List<JournalEvent> events;
        private final boolean earlierEventsOmitted;

        private TailEvents(
                List<JournalEvent> events,
                boolean earlierEventsOmitted
        ) {
            this.events = events;
            this.earlierEventsOmitted = earlierEventsOmitted;
        }
    }

    /**
     * Loads valid six-field notes, sorted by creation time.
     */
    private List<JournalNote> readNotes(String sessionId) throws IOException {
        final List<JournalNote> notes = new ArrayList<>();
        final File notesFile = notesFile(sessionId);
        if (!notesFile.isFile()) return notes;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(notesFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                if (line.isOversized()) continue;
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() != 6 || !NOTE_MARKER.equals(row.get(0))) continue;
                try {
                    notes.add(
                            new JournalNote(
                                    row.get(1),
                                    row.get(2),
                                    Long.parseLong(row.get(3)),
                                    row.get(4),
                                    row.get(5)
                            )
                    );
                } catch (NumberFormatException skippedNote) {
                    // A single bad note should not prevent viewing the rest of the day.
                }
            }
        }
        notes.sort(Comparator.comparingLong(JournalNote::getCreatedEpochMillis));
        return notes;
    }

    /**
     * Loads comments keyed by date and sorted by date. Too many rows or an oversized row fails the
     * whole read, while malformed values are skipped. Exceeding the date ceiling throws an
     * IOException, which the RuntimeException handler does not catch.
     */
    private List<CalendarComment> readCalendarComments() throws IOException {
        final Map<String, CalendarComment> byDate = new LinkedHashMap<>();
        if (!calendarCommentsFile.isFile()) return new ArrayList<>();
        requireBoundedCalendarCommentsFile();
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(calendarCommentsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            int physicalRows = 0;
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                throwIfHistoryScanInterrupted();
                if (++physicalRows > MAX_CALENDAR_COMMENT_COUNT * 2) {
                    throw new IOException(
                            "Calendar Comments contains too many physical rows."
                    );
                }
                if (line.isOversized()) {
                    throw new IOException("Calendar Comments contains an oversized row.");
                }
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() != 6 || !CALENDAR_COMMENT_MARKER.equals(row.get(0))) continue;
                try {
                    LocalDate.parse(row.get(1));
                    ZoneId.of(row.get(2));
                    final long createdEpochMillis = Long.parseLong(row.get(3));
                    ZoneId.of(row.get(4));
                    final CalendarComment comment = new CalendarComment(
                            row.get(1),
                            row.get(2),
                            createdEpochMillis,
                            row.get(4),
                            row.get(5)
                    );
                    // A later row for the same date replaces an earlier one.
                    byDate.put(row.get(1), comment);
                    if (byDate.size() > MAX_CALENDAR_COMMENT_COUNT) {
                        throw new IOException(
                                "Calendar Comments exceeds the supported date count of "
                                        + MAX_CALENDAR_COMMENT_COUNT
                                        + "."
                        );
                    }
                } catch (RuntimeException skippedComment) {
                    // One corrupted comment does not stop loading the others.
                }
            }
        }
        final List<CalendarComment> comments = new ArrayList<>(byDate.values());
        comments.sort(Comparator.comparing(CalendarComment::getTargetLocalDate));
        return comments;
    }

    private void requireBoundedCalendarCommentsFile() throws IOException {
        if (calendarCommentsFile.length() > MAX_CALENDAR_COMMENT_BYTES) {
            throw new IOException(
                    "Calendar Comments exceeds the supported "
                            + MAX_CALENDAR_COMMENT_BYTES
                            + "-byte aggregate limit."
            );
        }
    }

    /**
     * Decodes two-field inbox rows, dropping oversized, malformed and undecodable ones. A missing
     * or empty file gives an empty list.
     */
    private List<CapturedNotification> readCapturedNotificationInbox()
            throws IOException {
        final List<CapturedNotification> pending = new ArrayList<>();
        if (!notificationInboxFile.isFile() || notificationInboxFile.length() == 0) {
            return pending;
        }

        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(notificationInboxFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            for (BoundedUtf8LineReader.Line line; (line = reader.readLine()) != null; ) {
                if (line.isOversized()) continue;
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() != 2 || !CAPTURE_INBOX_MARKER.equals(row.get(0))) continue;
                final CapturedNotification notification =
                        CapturedNotification.decodeDetail(row.get(1));
                if (notification != null) pending.add(notification);
            }
        }
        return pending;
    }

    /**
     * Keys entries by capture ID in file order; a repeated ID keeps its first occurrence.
     */
    private LinkedHashMap<String, CapturedNotification> capturedNotificationInboxById()
            throws IOException {
        final LinkedHashMap<String, CapturedNotification> pending =
                new LinkedHashMap<>();
        for (CapturedNotification notification : readCapturedNotificationInbox()) {
            pending.putIfAbsent(notification.getCaptureId(), notification);
        }
        return pending;
    }

    private void writeCapturedNotificationInbox(List<CapturedNotification> notifications)
            throws IOException {
        final StringBuilder contents = new StringBuilder();
        for (CapturedNotification notification : notifications) {
            contents.append(
                    LineCodec.encode(
                            CAPTURE_INBOX_MARKER,
                            notification.encodeDetail()
                    )
            ).append('\n');
        }
        writeReplace(notificationInboxFile, contents.toString());
    }

    /**
     * Returns a copy of up to 512 stored capture IDs for this journal root. The disk scan runs
     * outside the cache lock and is published only if the epoch is unchanged. IDs appended during
     * the scan are taken from the pending set before publishing. On any failure the initializing
     * mark is cleared and waiters are woken.
     */
    private Set<String> capturedNotificationIds() throws IOException {
        final String cacheKey = captureCacheKey();
        long observedEpoch;
        synchronized (CAPTURE_ID_CACHE_LOCK) {
            // Only one scan per journal root runs at a time; other callers
            // wait for its result.
            while (CAPTURE_ID_CACHE_INITIALIZING.contains(cacheKey)) {
                try {
                    CAPTURE_ID_CACHE_LOCK.wait();
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag, so the caller's own interrupt checks still see
                    // it.
                    Thread.currentThread().interrupt();
                    throw new IOException("Capture-ID scan was canceled.", interrupted);
                }
            }
            final Set<String> cached = CAPTURE_ID_CACHE_BY_ROOT.get(cacheKey);
            if (cached != null) return new HashSet<>(cached);
            // Marking the root as initializing before releasing the lock makes later callers wait
            // for this scan rather than start their own.
            CAPTURE_ID_CACHE_INITIALIZING.add(cacheKey);
            observedEpoch = CAPTURE_ID_CACHE_EPOCH_BY_ROOT.getOrDefault(cacheKey, 0L);
        }
        try {
            observeScan("capture-id-index");
        } catch (IOException failure) {
            releaseCaptureIdInitialization(cacheKey);
            throw failure;
        } catch (RuntimeException failure) {
            releaseCaptureIdInitialization(cacheKey);
            throw new IOException("Capture-ID scan setup failed.", failure);
        }

        while (true) {
            final Set<String> stored = new HashSet<>();
            // The scan stops once the storage ceiling is reached.
            try {
                for (String sessionId : recordIdsOnDisk()) {
                    throwIfHistoryScanInterrupted();
                    collectCapturedNotificationIds(eventsFile(sessionId), stored);
                    // Stops once 512 IDs are known, leaving the remaining files unread.
                    if (stored.size() >= MAX_STORED_CAPTURE_COUNT) break;
                }
            } catch (IOException failure) {
                releaseCaptureIdInitialization(cacheKey);
                throw failure;
            } catch (RuntimeException failure) {
                releaseCaptureIdInitialization(cacheKey);
                throw new IOException("Capture-ID scan failed.", failure);
            }

            synchronized (CAPTURE_ID_CACHE_LOCK) {
                final long currentEpoch = CAPTURE_ID_CACHE_EPOCH_BY_ROOT.getOrDefault(cacheKey, 0L);
                if (currentEpoch != observedEpoch) {
                    // The cache was invalidated during the scan; scan again.
                    observedEpoch = currentEpoch;
                    continue;
                }
                final Set<String> racedIds = CAPTURE_ID_CACHE_PENDING_BY_ROOT.remove(cacheKey);
                if (racedIds != null) addCaptureIdsBounded(stored, racedIds);
                CAPTURE_ID_CACHE_BY_ROOT.put(cacheKey, new HashSet<>(stored));
                CAPTURE_ID_CACHE_INITIALIZING.remove(cacheKey);
                CAPTURE_ID_CACHE_LOCK.notifyAll();
                return new HashSet<>(stored);
            }
        }
    }

    /**
     * Clears the in-progress mark and any published set for the root, then wakes waiters so one of
     * them starts a new scan.
     */
    private static void releaseCaptureIdInitialization(String cacheKey) {
        synchronized (CAPTURE_ID_CACHE_LOCK) {
            CAPTURE_ID_CACHE_INITIALIZING.remove(cacheKey);
            CAPTURE_ID_CACHE_BY_ROOT.remove(cacheKey);
            CAPTURE_ID_CACHE_LOCK.notifyAll();
        }
    }

    /**
     * Caps the union of the scan result, the published set and the pending set of a running scan
     * at 512 IDs.
     */
    private Set<String> mergeCachedCaptureIds(Set<String> scanned) {
        synchronized (CAPTURE_ID_CACHE_LOCK) {
            final Set<String> cached = CAPTURE_ID_CACHE_BY_ROOT.get(captureCacheKey());
            final Set<String> stored = new HashSet<>();
            // Combine the unlocked scan with IDs added to the cache since.
            addCaptureIdsBounded(stored, scanned);
            if (cached != null) addCaptureIdsBounded(stored, cached);
            final Set<String> pending = CAPTURE_ID_CACHE_PENDING_BY_ROOT.get(captureCacheKey());
            if (pending != null) addCaptureIdsBounded(stored, pending);
            return stored;
        }
    }

    /**
     * Adds IDs until the destination holds 512, ignoring nulls and a null source.
     */
    private static void addCaptureIdsBounded(Set<String> destination, Iterable<String> source) {
        if (source == null) return;
        for (String id : source) {
            if (destination.size() >= MAX_STORED_CAPTURE_COUNT) return;
            if (id != null) destination.add(id);
        }
    }

    private static void collectCapturedNotificationIds(File eventsFile, Set<String> ids)
            throws IOException {
        if (!eventsFile.isFile()) return;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(eventsFile),
                MAX_PERSISTED_LINE_BYTES
        )) {
            for (
                    BoundedUtf8LineReader.Line line;
                    ids.size() < MAX_STORED_CAPTURE_COUNT
                            && (line = reader.readLine()) != null;
            ) {
                if (line.isOversized()) continue;
                final List<String> row = LineCodec.decode(line.getRetainedText());
                if (row.size() != 5 || !EVENT_MARKER.equals(row.get(0))) continue;
                if (!CAPTURED_NOTIFICATION_EVENT_TYPE.equals(row.get(3))) continue;
                final CapturedNotification notification =
                        CapturedNotification.decodeDetail(row.get(4));
                if (notification != null) ids.add(notification.getCaptureId());
            }
        }
    }

    /**
     * Two store instances opened on the same directory share one cache entry.
     */
    private String captureCacheKey() {
        // The cache is process-wide and keyed by journal root.
        return journalRoot.getAbsolutePath();
    }

    /**
     * Drops the published and pending sets and bumps the epoch, so a scan running now repeats
     * itself before publishing.
     */
    private void invalidateCapturedNotificationIds() {
        synchronized (CAPTURE_ID_CACHE_LOCK) {
            final String cacheKey = captureCacheKey();
            CAPTURE_ID_CACHE_BY_ROOT.remove(cacheKey);
            CAPTURE_ID_CACHE_PENDING_BY_ROOT.remove(cacheKey);
            CAPTURE_ID_CACHE_EPOCH_BY_ROOT.put(
                    cacheKey,
                    CAPTURE_ID_CACHE_EPOCH_BY_ROOT.getOrDefault(cacheKey, 0L) + 1L
            );
        }
    }

    /**
     * Rewrites the whole notes file. Text limits are checked for every note before anything is
     * written.
     */
    private void writeNotes(String sessionId, List<JournalNote> notes)
            throws IOException {
        final StringBuilder contents = new StringBuilder();
        for (JournalNote note : notes) {
            JournalTextPolicy.requireWithinLimit(note.getText());
            contents.append(
                    LineCodec.encode(
                        NOTE_MARKER,
                        note.getPartitionId(),
                        note.getLocalDate(),
                        Long.toString(note.getCreatedEpochMillis()),
                        note.getZoneId(),
                        note.getText()
                )
            ).append('\n');
        }
        writeReplace(notesFile(sessionId), contents.toString());
    }

    /**
     * Checks the date ceiling and accumulates each encoded row's size plus one newline byte;
     * example: rows of 100 and 200 bytes count as 302. All checks run before writeReplace, so a
     * rejected list leaves the file unchanged.
     */
    private void writeCalendarComments(List<CalendarComment> comments)
            throws IOException {
        if (comments.size() > MAX_CALENDAR_COMMENT_COUNT) {
            throw new IOException(
                    "Calendar Comments exceeds the supported date count of "
                            + MAX_CALENDAR_COMMENT_COUNT
                            + "."
            );
        }

        final StringBuilder contents = new StringBuilder();
        long aggregateUtf8Bytes = 0L;
        for (CalendarComment comment : comments) {
            JournalTextPolicy.requireWithinLimit(comment.getText());
            final String encoded = LineCodec.encode(
                    CALENDAR_COMMENT_MARKER,
                    comment.getTargetLocalDate(),
                    comment.getTargetZoneId(),
                    Long.toString(comment.getCreatedEpochMillis()),
                    comment.getCreatedZoneId(),
                    comment.getText()
            );
            aggregateUtf8Bytes += encoded.getBytes(
                    StandardCharsets.UTF_8
            ).length + 1L;
            if (aggregateUtf8Bytes > MAX_CALENDAR_COMMENT_BYTES) {
                throw new IOException(
                        "Calendar Comments exceeds the supported "
                                + MAX_CALENDAR_COMMENT_BYTES
                                + "-byte aggregate limit."
                );
            }
            contents.append(encoded).append('\n');
        }
        writeReplace(calendarCommentsFile, contents.toString());
    }

    private static void validateLocalDate(String value) throws IOException {
        try {
            LocalDate.parse(value);
        } catch (RuntimeException invalidDate) {
            throw new IOException("Invalid calendar Comment date.", invalidDate);
        }
    }

    /**
     * A null zone is rejected like any invalid one. Date and zone failures both surface as
     * IOException.
     */
    private static void validateZoneId(String value) throws IOException {
        try {
            ZoneId.of(value == null ? "" : value);
        } catch (RuntimeException invalidZone) {
            throw new IOException("Invalid calendar Comment timezone.", invalidZone);
        }
    }

    /**
     * A missing, empty or unrecognized state file reads as UNCLOSED, so such a record is never
     * treated as open.
     */
    private SessionStatus readStatus(String sessionId) throws IOException {
        final String value = readText(stateFile(sessionId)).trim();
        try {
            return SessionStatus.valueOf(value);
        } catch (IllegalArgumentException corruptState) {
            return SessionStatus.UNCLOSED;
        }
    }

    /**
     * Decodes only the first line, bounded to 16 KiB. A missing file, an empty file or an
     * oversized first line throws.
     */
    private static List<String> readFirstRow(File file) throws IOException {
        if (!file.isFile()) throw new IOException("Missing file: " + file.getName());
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(file),
                MAX_PREFIX_LINE_BYTES
        )) {
            final BoundedUtf8LineReader.Line line = reader.readLine();
            if (line == null) throw new IOException("Empty file: " + file.getName());
            if (line.isOversized()) {
                throw new IOException(
                        "Oversized metadata file: " + file.getName()
                );
            }
            return LineCodec.decode(line.getRetainedText());
        }
    }

    /**
     * Example: a 7-byte state file gets an initial buffer of 32 bytes. The 64 KiB cap is never
     * reached, because files over 16 KiB are rejected first.
     */
    private static String readText(File file) throws IOException {
        if (!file.isFile()) return "";
        // State files hold only an enum name.
        if (file.length() > MAX_PREFIX_LINE_BYTES) {
            throw new IOException("Oversized state file: " + file.getName());
        }
        final int capacity = (int) Math.min(
                Math.max(file.length(), 32L),
                64L * 1024L
        );
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream(capacity)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static long parseLong(String value, String description) throws IOException {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException invalid) {
            throw new IOException("Invalid " + description + ".", invalid);
        }
    }

    /**
     * Writes contents to a synced temporary beside target and moves it over target. The finally
     * block removes the temporary whenever the move did not happen.
     */
    private static void writeReplace(File target, String contents) throws IOException {
        final File temporary = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(contents.getBytes(StandardCharsets.UTF_8));
                output.flush();
                output.getFD().sync();
            }
            // Only replace with a complete file, so a failed write keeps the
            // previous contents.
            moveReplacement(temporary, target);
        } finally {
            if (temporary.exists()) temporary.delete();
        }
    }

    private static void moveReplacement(File temporary, File target)
            throws IOException {
        try {
            Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Fall back to a plain replacing move where atomic moves are unsupported.
            Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    /**
     * The allowed characters exclude path separators, so an ID always names a file directly inside
     * the sessions directory.
     */
    private void validateId(String sessionId) throws IOException {
        if (sessionId == null || !sessionId.matches("[A-Za-z0-9._-]+")) {
            throw new IOException("Invalid journal record identifier.");
        }
    }

    /**
     * The revision moves before the observer runs, so an observer that reads localRevision sees
     * the new value.
     */
    private void notifyDurableMutation() {
        LOCAL_REVISION.incrementAndGet();
        final Runnable observer = durableMutationObserver;
        if (observer != null) {
            // Observer failures never fail the already durable operation.
            try {
                observer.run();
            } catch (RuntimeException observerFailure) {
            }
        }
    }

    private File metaFile(String sessionId) {
        return new File(sessionsDirectory, sessionId + ".meta");
    }

    private File eventsFile(String sessionId) {
        return new File(sessionsDirectory, sessionId + ".events");
    }

    private File notesFile(String sessionId) {
        return new File(sessionsDirectory, sessionId + ".notes");
    }

    private File stateFile(String sessionId) {
        return new File(sessionsDirectory, sessionId + ".state");
    }

    private File deleteMarkerFile(String sessionId) {
        return new File(sessionsDirectory, sessionId + DELETE_MARKER_SUFFIX);
    }

    private File clearMarkerFile() {
        return new File(sessionsDirectory, CLEAR_MARKER_NAME);
    }

    private File captureClearMarkerFile() {
        return new File(journalRoot, CAPTURE_CLEAR_MARKER_NAME);
    }

    /**
     * A negative identity means unknown and is compatible with any boot. Example: 5 with 5, or -1
     * with 7, is compatible; 5 with 7 is not.
     */
    private static boolean compatibleBoot(
            long expectedBootIdentity,
            long storedBootIdentity
    ) {
        return expectedBootIdentity < 0
                || storedBootIdentity < 0
                || expectedBootIdentity == storedBootIdentity;
    }

    /**
     * Collects search statistics and keeps the newest matches in a bounded min-heap. Its counters
     * stop at their maximum instead of overflowing.
     */
    private static final class SearchAccumulator {
        /**
         * Orders by time, then category, session, local date and text, so results with equal
         * timestamps still have a fixed order for heap eviction and the report.
         */
        private static final Comparator<JournalSearchResult> OLDEST_FIRST =
                Comparator.comparingLong(JournalSearchResult::getEpochMillis)
                        .thenComparing(JournalSearchResult::getCategory)
                        .thenComparing(JournalSearchResult::getSessionId)
                        .thenComparing(JournalSearchResult::getTargetLocalDate)
                        .thenComparing(JournalSearchResult::getText);
        private int malformedRowsSkipped;
        private int oversizedRowsSkipped;
        private long scannedRows;
        private long totalMatches;
        private int unreadableFilesSkipped;
        private final int maximumResults;
        // Min-heap of the newest matches; its head is the oldest retained one.
        private final PriorityQueue<JournalSearchResult> newestMatches;

        private SearchAccumulator(int maximumResults) {
            this.maximumResults = maximumResults;
            newestMatches = new PriorityQueue<>(maximumResults, OLDEST_FIRST);
        }

        /**
         * Example with a limit of 2: matches at times 5, 9, 3 and 12 leave 9 and 12 retained, and
         * the total reads 4.
         */
        private void match(JournalSearchResult result) {
            if (totalMatches < Long.MAX_VALUE) {
                totalMatches++;
            }
            if (newestMatches.size() < maximumResults) {
                newestMatches.add(result);
                return;
            }
            // Only a match ordered after the oldest retained one replaces it; on equal order the
            // existing match stays.
            if (OLDEST_FIRST.compare(result, newestMatches.peek()) > 0) {
                newestMatches.poll();
                newestMatches.add(result);
            }
        }

        private void rowScanned() {
            if (scannedRows < Long.MAX_VALUE) {
                scannedRows++;
            }
        }

        private void malformedRowSkipped() {
            if (malformedRowsSkipped < Integer.MAX_VALUE) {
                malformedRowsSkipped++;
            }
        }

        private void oversizedRowSkipped() {
            if (oversizedRowsSkipped < Integer.MAX_VALUE) {
                oversizedRowsSkipped++;
            }
        }

        private void unreadableFileSkipped() {
            if (unreadableFilesSkipped < Integer.MAX_VALUE) {
                unreadableFilesSkipped++;
            }
        }

        /**
         * Results are reported newest first.
         */
        private JournalSearchReport toReport() {
            final List<JournalSearchResult> results = new ArrayList<>(newestMatches);
            results.sort(OLDEST_FIRST.reversed());
            return new JournalSearchReport(
                    results,
                    totalMatches,
                    scannedRows,
                    malformedRowsSkipped,
                    oversizedRowsSkipped,
                    unreadableFilesSkipped
            );
        }
    }

    @FunctionalInterface
    interface LocalStorageAction {
        void run() throws IOException;
    }

    /**
     * Holds the count of future dates plus up to the requested number of preview entries, kept as
     * an unmodifiable copy.
     */
    public static final class FutureCalendarCommentScan {
        private final int count;
        private final List<CalendarComment> summaries;

        private FutureCalendarCommentScan(
                int count,
                List<CalendarComment> summaries
        ) {
            this.count = count;
            this.summaries = Collections.unmodifiableList(
                    new ArrayList<>(summaries)
            );
        }

        public int getCount() {
            return count;
        }

        public List<CalendarComment> getSummaries() {
            return summaries;
        }
    }
}
