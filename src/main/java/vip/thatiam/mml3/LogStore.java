/*
 * Keeps log records in an in-memory queue and appends them, one line per record, to numbered text
 * files in a local-storage document tree the user picks, within a memory budget, a per-file size
 * limit and an optional total folder limit. append queues rows and, when the budget would be
 * exceeded, first saves the oldest rows through flushTo and savePending. savePending lists the
 * folder, checks the active file against the size and tail hash remembered from its last write,
 * trims old files, then writes rows until memory falls to a target. All state lives in
 * unsynchronized fields of one instance. The newest file holding a parseable record is tracked as
 * the previous file for the page footer, and revision increments whenever rows or that footer
 * change.
 */
package vip.thatiam.mml3;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.UUID;

final class LogStore {
    /**
     * After a failed save, automatic saves are refused for this many milliseconds; flush and the
     * other manual paths still try at once.
     */
    private static final long SAVE_RETRY_MS = 5000;

    private final ContentResolver resolver;
    /**
     * Oldest row first; saving removes from the head and page reads from the tail so the newest
     * row is shown first.
     */
    private final ArrayDeque<Row> pending = new ArrayDeque<>();
    /**
     * Every file this instance creates is named from this value plus '-', which lets create and
     * trim tell this session's files from earlier ones.
     */
    private final String session =
            Retention.sessionName(Instant.now());
    /**
     * Rows are tagged with this random value, not with session, so Page.positionFor compares
     * against it.
     */
    private final String identity = UUID.randomUUID().toString();
    /**
     * Tree URI string last accepted by select; null until the first call.
     */
    private String folder;
    private Retention.Limits policy;
    /**
     * Incremented before each append, so the first row gets 1.
     */
    private long sequence;
    /**
     * Highest segment number create has used; it never goes back, even when creation fails.
     */
    private long segment;
    /**
     * Sum of Row.memory over pending; compared against the memory budget and flush targets.
     */
    private long memory;
    /**
     * The active file is the one being appended to; closeSegment clears all five fields so the
     * next write starts a new file.
     */
    private String activeName;
    private Uri activeUri;
    /**
     * Size the active file had after the last write; validateActive drops the file when the listed
     * size differs.
     */
    private long knownBytes;
    /**
     * SHA-256 of the last line written and its length, checked by tailMatches before appending
     * again.
     */
    private byte[] expectedTail;
    private int tailBytes;
    /**
     * Shared by tailMatches and the tail recording in savePending, and reset before each use.
     */
    private final MessageDigest tailDigest = sha256();
    /**
     * Name shown in the page footer; empty when no file with a parseable record is known.
     */
    private String previousFile = "";
    private boolean archiveUnavailable;
    /**
     * Size and URI of the previous file when it was chosen; -1 and null when none.
     * reconcilePrevious rediscovers when they change.
     */
    private long previousBytes = -1;
    private Uri previousUri;
    /**
     * File last written; discoverPrevious tries it before searching the folder.
     */
    private String lastSavedName = "";
    /**
     * Makes savePending list and trim the folder even when no rows need saving.
     */
    private boolean trimPending;
    /**
     * elapsedRealtime deadline before which flushAutomatically throws.
     */
    private long retryAfter;
    /**
     * Change counter; a caller can compare it to notice that rows or the footer changed.
     */
    private long revision;

    LogStore(Context context) {
        resolver = context.getContentResolver();
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Defaults are 256 KiB memory, 1024 KiB per file and 32 MiB total; a total of 0 means no
     * folder limit, as select and applyLimits treat it.
     */
    static Retention.Limits limits(SharedPreferences preferences) {
        return new Retention.Limits(
                preferences.getInt("memory_kib", Retention.DEFAULT_MEMORY_KIB),
                preferences.getInt("file_kib", Retention.DEFAULT_FILE_KIB),
                preferences.getInt("total_mib", Retention.DEFAULT_TOTAL_MIB));
    }

    /**
     * Estimates two bytes per character of the six text fields plus 512 for overhead; fields
     * totalling 100 characters cost 712.
     */
    static long memoryCost(LogRecord record) {
        return (record.time.length() + record.kind.length() +
                record.pkg.length() + record.title.length() +
                record.body.length() +
                record.notificationKey.length()) * 2L + 512L;
    }

    /**
     * Rows rely on Object identity: deleteEntry compares with == and Page.positionFor uses the
     * default equals.
     */
    static final class Row {
        final String session;
        final long sequence;
        final LogRecord record;
        final long memory;

        Row(String session, long sequence, LogRecord record) {
            this.session = session;
            this.sequence = sequence;
            this.record = record;
            memory = memoryCost(record);
        }

        /**
         * Gives the session tag and sequence joined by a colon, such as the tag followed by ":5".
         */
        String tag() {
            return session + ':' + sequence;
        }
    }

    /**
     * Snapshot of visible pending rows, newest first, plus the footer text for the previous saved
     * file.
     */
    static final class Page {
        final ArrayList<Row> rows = new ArrayList<>();
        final String previousFile;
        final String archiveFooter;

        Page(String previousFile, boolean unavailable) {
            this.previousFile = previousFile;
            // The unavailable message takes precedence over a filename; with neither the footer is
            // empty.
            archiveFooter = unavailable ? "Previous log filename unavailable. Check the log directory." :
                    previousFile.isEmpty() ? "" :
                            "Previous saved log:\n" + previousFile;
        }

        /** Resolves the exact row or the newest older adjacent row. */
        int positionFor(Row anchor) {
            int exact = rows.indexOf(anchor);
            if (exact >= 0) {
                return exact;
            }
            // A null anchor that matched no row falls back to the top of the list.
            if (anchor == null) {
                return 0;
            }
            // Rows run newest first, so the first row of the same tag with a lower sequence is the
            // nearest older one; with rows 9, 8, 6 and a deleted anchor 7 this returns 2.
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                if (row.session.equals(anchor.session) &&
                        row.sequence < anchor.sequence) {
                    return i;
                }
            }
            // When nothing older exists the position points past the last row, at the footer;
            // without a footer it steps back to the last row, and an empty page with no footer
            // gives -1, clamped to 0.
            boolean noArchive = archiveFooter.isEmpty();
            int bottom = rows.size();
            if (noArchive) {
                bottom--;
            }
            return Math.max(0, bottom);
        }
    }

    /**
     * Accepts only tree URIs from the external storage documents provider.
     */
    static boolean localTree(Uri uri) {
        return uri != null &&
                "com.android.externalstorage.documents".equals(uri.getAuthority()) &&
                DocumentsContract.isTreeUri(uri);
    }

    /**
     * Used both to validate a setting and to obtain the tree URI; throws with a message meant for
     * the user.
     */
    private static Uri tree(String configured) throws IOException {
        if (configured == null || configured.isEmpty()) {
            throw new IOException("Choose a log directory in Settings");
        }
        Uri uri = Uri.parse(configured);
        if (!localTree(uri)) {
            throw new IOException("Select a local storage directory");
        }
        return uri;
    }

    /**
     * A new folder is validated before anything changes, and queued rows are saved to the old
     * folder first, since they were appended while it was selected; rows it cannot take are saved
     * to the new folder. The automatic path honours the retry delay. Switching then drops the
     * active file and the previous-file footer so both are rebuilt from the new folder.
     */
    private void select(
            String configured,
            Retention.Limits limits,
            boolean automatic) throws Exception {
        boolean folderChanged = !configured.equals(folder);
        if (folderChanged) {
            // Called only for its exception when the setting is invalid.
            tree(configured);
            if (!pending.isEmpty()) {
                try {
                    if (automatic) {
                        flushAutomatically();
                    } else {
                        flush();
                    }
                } catch (Exception error) {
                    // The old folder cannot take them, so they stay queued for the new one.
                }
            }
            folder = configured;
            closeSegment();
            trimPending = false;
            retryAfter = 0;
            lastSavedName = "";
            rememberPrevious("", false, null);
        }
        if (limits.totalMib == 0) {
            // No total limit, so there is nothing to trim.
            trimPending = false;
        } else if (folderChanged || policy == null ||
                policy.totalMib != limits.totalMib) {
            // Enumerate the folder and enforce the total limit on the next save.
            trimPending = true;
        }
        policy = limits;
    }

    /**
     * Rejects a record whose own cost exceeds the whole budget. Otherwise, if memory plus cost
     * would exceed the budget, the oldest rows are saved until memory is at most budget minus
     * cost; writing it as a subtraction avoids overflow since cost is at most the budget. If that
     * save throws, the record is not queued.
     */
    void append(
            String configured,
            Retention.Limits limits,
            LogRecord record) throws Exception {
        select(configured, limits, true);
        long cost = memoryCost(record);
        if (cost > limits.memoryBytes()) {
            throw new IOException("Entry exceeds memory budget");
        }
        if (memory > limits.memoryBytes() - cost) {
            // Save older rows until the new row fits in the memory budget.
            flushAutomatically(limits.memoryBytes() - cost);
        }
        pending.addLast(new Row(identity, ++sequence, record));
        memory += cost;
        revision++;
    }

    /**
     * Walks the queue from the tail so the page is newest first, keeping rows that visibleIn
     * allows for the given notificationsOnly setting.
     */
    Page page(boolean notificationsOnly) {
        Page page = new Page(previousFile, archiveUnavailable);
        Iterator<Row> rows = pending.descendingIterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            if (row.record.visibleIn(notificationsOnly)) {
                page.rows.add(row);
            }
        }
        return page;
    }

    /**
     * Only rows still in memory can be removed; once saved, or when canDelete refuses, this
     * returns false and nothing changes.
     */
    boolean deleteEntry(Row entry) {
        if (entry == null || !entry.record.canDelete()) {
            return false;
        }
        Iterator<Row> rows = pending.iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            if (row == entry) {
                rows.remove();
                memory -= row.memory;
                revision++;
                return true;
            }
        }
        return false;
    }

    /**
     * bytes is mutable because savePending adds each written line to it, keeping the map's sizes
     * current for trimming.
     */
    private static final class Document {
        final Uri uri;
        long bytes;

        Document(Uri uri, long bytes) {
            this.uri = uri;
            this.bytes = bytes;
        }
    }

    /**
     * Lists direct children of the tree, keeping only managed names that are not directories,
     * keyed by display name. The TreeMap's ascending name order is what trim treats as oldest
     * first and discoverPrevious walks backwards.
     */
    private TreeMap<String, Document> files(Uri root) throws Exception {
        TreeMap<String, Document> files = new TreeMap<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                root, DocumentsContract.getTreeDocumentId(root));
        String[] columns = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE};
        try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot list the log directory");
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // Only managed log files count; directories are skipped.
                if (Retention.managed(name) &&
                        !DocumentsContract.Document.MIME_TYPE_DIR.equals(
                                cursor.getString(2))) {
                    Uri document = DocumentsContract.buildDocumentUriUsingTree(
                            root, cursor.getString(0));
                    // A missing size column falls back to opening the document and reading its
                    // stat size.
                    long bytes = cursor.isNull(3) ? -1 : cursor.getLong(3);
                    if (bytes < 0) {
                        try (ParcelFileDescriptor descriptor =
                                     descriptor(document, "r")) {
                            bytes = descriptor.getStatSize();
                        }
                    }
                    // An unknown size or two documents with the same name abort the whole listing,
                    // because trimming and previous-file tracking are keyed by name and need exact
                    // sizes.
                    if (bytes < 0 ||
                            files.put(name, new Document(document, bytes)) != null) {
                        throw new IOException(
                                "Unknown size or duplicate log file: " + name);
                    }
                }
            }
        }
        return files;
    }

    /**
     * revision changes only when the visible footer changes, while size and URI are always
     * refreshed for later comparison in reconcilePrevious.
     */
    private void rememberPrevious(String name, boolean unavailable, Document file) {
        if (!name.equals(previousFile) || unavailable != archiveUnavailable) {
            previousFile = name;
            archiveUnavailable = unavailable;
            revision++;
        }
        previousBytes = file == null ? -1 : file.bytes;
        previousUri = file == null ? null : file.uri;
    }

    /**
     * Any failure to list the folder marks the previous file as unavailable instead of throwing.
     */
    void refreshPreviousFile() {
        if (folder == null) {
            return;
        }
        try {
            discoverPrevious(files(tree(folder)));
        } catch (Exception error) {
            rememberPrevious("", true, null);
        }
    }

    /**
     * Keeps the last saved file if it still holds a parseable record. Otherwise it forgets that
     * name and searches names newest first, this session's files in the first pass and earlier
     * sessions in the second, skipping the rejected file. Any error marks the footer unavailable.
     */
    private void discoverPrevious(TreeMap<String, Document> files) {
        try {
            Document last = files.get(lastSavedName);
            if (last != null && completeRecord(last)) {
                rememberPrevious(lastSavedName, false, last);
                return;
            }
            String previousSave = lastSavedName;
            lastSavedName = "";
            String currentPrefix = session + '-';
            // Prefer files of this session, then fall back to earlier sessions.
            for (int pass = 0; pass < 2; pass++) {
                for (java.util.Map.Entry<String, Document> entry :
                        files.descendingMap().entrySet()) {
                    if (entry.getKey().equals(previousSave)) {
                        continue;
                    }
                    boolean current =
                            entry.getKey().startsWith(currentPrefix);
                    // Pass 0 accepts only this session's names and pass 1 only the others.
                    if (current != (pass == 0)) {
                        continue;
                    }
                    if (completeRecord(entry.getValue())) {
                        rememberPrevious(
                                entry.getKey(), false, entry.getValue());
                        return;
                    }
                }
            }
            rememberPrevious("", false, null);
        } catch (Exception error) {
            rememberPrevious("", true, null);
        }
    }

    /**
     * Scans at most the first 64 KiB and returns true at the first non-empty newline-terminated
     * line that decodes as strict UTF-8 and parses as a LogRecord. A final line without a newline
     * is never checked, and an empty file is false.
     */
    private boolean completeRecord(Document file) throws Exception {
        if (file.bytes <= 0) {
            return false;
        }
        try (ParcelFileDescriptor descriptor =
                     descriptor(file.uri, "r")) {
            java.io.FileDescriptor handle = descriptor.getFileDescriptor();
            long bytesToScan = Math.min(file.bytes, 64 * 1024L);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (long offset = 0; offset < bytesToScan;) {
                // pread reads at an explicit offset, leaving the descriptor's file position
                // untouched.
                int read = Os.pread(
                        handle,
                        buffer,
                        0,
                        (int) Math.min(buffer.length, bytesToScan - offset),
                        offset);
                if (read <= 0) {
                    throw new IOException("Cannot inspect previous log file");
                }
                offset += read;
                for (int i = 0; i < read; i++) {
                    byte current = buffer[i];
                    if (current != '\n') {
                        line.write(current);
                    } else if (line.size() != 0) {
                        try {
                            // A fresh decoder reports malformed bytes as an exception instead of
                            // replacing them, so a corrupt line cannot parse.
                            CharBuffer text = StandardCharsets.UTF_8.newDecoder()
                                    .decode(ByteBuffer.wrap(line.toByteArray()));
                            if (LogRecord.parse(text.toString()) != null) {
                                return true;
                            }
                        } catch (CharacterCodingException ignored) {
                            // Keep scanning; a later line may still parse.
                        }
                        line.reset();
                    } else {
                        line.reset();
                    }
                }
            }
            return false;
        }
    }

    /**
     * With no previous file remembered, a search runs only when the folder has files or the last
     * attempt failed. A remembered file is searched again when it vanished or its size or URI
     * differs from what was recorded.
     */
    private void reconcilePrevious(TreeMap<String, Document> files) {
        if (previousFile.isEmpty()) {
            if (archiveUnavailable || !files.isEmpty()) {
                discoverPrevious(files);
            }
            return;
        }
        Document previous = files.get(previousFile);
        if (previous == null || previous.bytes != previousBytes ||
                !previous.uri.equals(previousUri)) {
            discoverPrevious(files);
        }
    }

    private ParcelFileDescriptor descriptor(Uri uri, String mode)
            throws IOException {
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, mode);
        if (descriptor == null) {
            throw new IOException("Cannot open log file");
        }
        return descriptor;
    }

    /**
     * Os.write may write fewer bytes than asked, so it loops until the whole line is out; a
     * zero-byte result throws instead of spinning.
     */
    private static void write(
            java.io.FileDescriptor descriptor,
            byte[] bytes) throws Exception {
        for (int written = 0; written < bytes.length;) {
            int current = Os.write(
                    descriptor,
                    bytes,
                    written,
                    bytes.length - written);
            if (current <= 0) {
                throw new IOException("Log write made no progress");
            }
            written += current;
        }
    }

    /**
     * The next segment is the larger of segment + 1 and one past the highest existing segment of
     * this session. The floor lookup finds the greatest name not above the prefix followed by
     * 99999999; with floor "S-00000005.log.txt" and segment 2, the eight digits give 5 and the new
     * file gets 6.
     */
    private Document create(
            Uri root,
            TreeMap<String, Document> files) throws Exception {
        String prefix = session + '-';
        String floor = files.floorKey(prefix + "99999999.log.txt");
        long nextSegment = segment + 1;
        if (floor != null && floor.startsWith(prefix)) {
            nextSegment = Math.max(
                    nextSegment,
                    Long.parseLong(floor.substring(prefix.length(),
                            prefix.length() + 8)) + 1);
        }
        String name = Retention.fileName(session, nextSegment);
        // Advanced before creation, so a failed attempt never reuses the same number.
        segment = nextSegment;
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                root, DocumentsContract.getTreeDocumentId(root));
        Uri document = DocumentsContract.createDocument(
                resolver, parent, "text/plain", name);
        if (document == null) {
            throw new IOException("Cannot create " + name);
        }
        // A new file starts with no tail hash, which is why savePending skips the tail check when
        // the file is empty.
        closeSegment();
        activeName = name;
        activeUri = document;
        // The provider may pick another display name; reject anything but the
        // requested one.
        try (Cursor cursor = resolver.query(document, new String[]{
                DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IOException("Cannot verify the created log file");
            }
            if (!name.equals(cursor.getString(0))) {
                // The unexpected document stays in the folder but is no longer the active file.
                closeSegment();
                throw new IOException(
                        "Unexpected filename created; inspect the selected folder");
            }
        }
        // Added to the map at size 0 so later size totals and trims include it.
        Document openedFile = new Document(document, 0);
        files.put(name, openedFile);
        return openedFile;
    }

    /**
     * Sums all file sizes, throwing rather than wrapping past Long.MAX_VALUE.
     */
    private static long size(TreeMap<String, Document> files)
            throws IOException {
        long total = 0;
        for (Document file : files.values()) {
            if (Long.MAX_VALUE - total < file.bytes) {
                throw new IOException("Log directory size overflow");
            }
            total += file.bytes;
        }
        return total;
    }

    /**
     * Deletes whole files, oldest name first, until the total fits: earlier sessions in pass 0,
     * then this session in pass 1, never the active file. With a limit of 10 and files A 4 and B 4
     * from an old session plus C 3 and active D 2, A is deleted and 9 remains. Throws if it still
     * cannot fit.
     */
    private long trim(
            TreeMap<String, Document> files,
            long startingBytes) throws Exception {
        long remaining = startingBytes;
        if (remaining <= policy.totalBytes()) {
            return remaining;
        }
        String currentPrefix = session + '-';
        for (int pass = 0;
             pass < 2 && remaining > policy.totalBytes(); pass++) {
            java.util.Iterator<java.util.Map.Entry<String, Document>> oldest =
                    files.entrySet().iterator();
            while (remaining > policy.totalBytes() && oldest.hasNext()) {
                java.util.Map.Entry<String, Document> entry = oldest.next();
                if (entry.getKey().equals(activeName)) {
                    continue;
                }
                boolean current =
                        entry.getKey().startsWith(currentPrefix);
                // Pass 0 skips this session's names and pass 1 takes only them.
                if (current != (pass == 1)) {
                    continue;
                }
                if (!DocumentsContract.deleteDocument(
                        resolver, entry.getValue().uri)) {
                    throw new IOException(
                            "Cannot expire oldest log: " + entry.getKey());
                }
                remaining -= entry.getValue().bytes;
                // Removing the entry keeps the map equal to what is on disk, so discoverPrevious
                // and later sizes ignore the deleted file.
                oldest.remove();
                if (entry.getKey().equals(previousFile)) {
                    // The previous archive was deleted; look for another one.
                    discoverPrevious(files);
                }
            }
        }
        if (remaining > policy.totalBytes()) {
            throw new IOException(
                    "Cannot enforce total log limit");
        }
        return remaining;
    }

    /**
     * Hashes the last tailBytes of the file in chunks of at most 4096 bytes and compares with the
     * hash of the line last written, so an edited or truncated file, or one whose last record is
     * incomplete, is detected before appending. Returns false when nothing was recorded or the
     * file is shorter than that line.
     */
    private boolean tailMatches(
            java.io.FileDescriptor descriptor,
            long fileBytes) throws Exception {
        if (expectedTail == null || tailBytes <= 0 ||
                tailBytes > fileBytes) {
            return false;
        }
        byte[] buffer = new byte[Math.min(tailBytes, 4096)];
        // Reset in case an earlier exception left the digest partly updated.
        tailDigest.reset();
        for (int offset = 0; offset < tailBytes;) {
            int read = Os.pread(descriptor, buffer, 0,
                    Math.min(buffer.length, tailBytes - offset),
                    fileBytes - tailBytes + offset);
            if (read <= 0) {
                throw new IOException("Cannot inspect active log tail");
            }
            tailDigest.update(buffer, 0, read);
            offset += read;
        }
        return java.util.Arrays.equals(
                expectedTail, tailDigest.digest());
    }

    /**
     * Queries only the active document instead of listing the folder. The map is empty when there
     * is no active file, its name no longer matches or it became a directory, which makes
     * savePending fall back to a full listing.
     */
    private TreeMap<String, Document> activeFile() throws Exception {
        TreeMap<String, Document> files = new TreeMap<>();
        if (activeUri == null) {
            return files;
        }
        String[] columns = {
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = resolver.query(
                activeUri, columns, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Cannot inspect the active log file");
            }
            if (cursor.moveToFirst() && activeName.equals(cursor.getString(0)) &&
                    !DocumentsContract.Document.MIME_TYPE_DIR.equals(
                            cursor.getString(2))) {
                long bytes = cursor.isNull(1) ? -1 : cursor.getLong(1);
                if (bytes < 0) {
                    try (ParcelFileDescriptor descriptor =
                                 descriptor(activeUri, "r")) {
                        bytes = descriptor.getStatSize();
                    }
                }
                if (bytes < 0) {
                    throw new IOException("Unknown size of active log file");
                }
                files.put(activeName, new Document(activeUri, bytes));
            }
        }
        return files;
    }

    /**
     * The active file stays only if it is listed at the same URI with exactly knownBytes and is
     * still below the per-file limit; otherwise the next write starts a new file.
     */
    private void validateActive(TreeMap<String, Document> files) {
        Document expected = activeName == null ? null : files.get(activeName);
        if (expected == null || !expected.uri.equals(activeUri) ||
                expected.bytes != knownBytes ||
                expected.bytes >= policy.fileBytes()) {
            closeSegment();
        }
    }

    /**
     * Applies changed limits at once: an empty setting is ignored, rows above a smaller memory
     * budget are saved down to it, and otherwise the folder is listed and trimmed to the total
     * limit. Bypasses the automatic retry delay.
     */
    void applyLimits(String configured, Retention.Limits limits) throws Exception {
        if (configured.isEmpty()) {
            return;
        }
        select(configured, limits, false);
        if (memory > limits.memoryBytes()) {
            // select has already set trimPending for a new folder or total, so this save also
            // trims.
            flushTo(limits.memoryBytes());
            return;
        }
        if (limits.totalMib == 0) {
            // No total limit, so there is nothing to trim.
            trimPending = false;
            retryAfter = 0;
            return;
        }
        trimPending = true;
        Uri root = tree(folder);
        TreeMap<String, Document> files = files(root);
        reconcilePrevious(files);
        validateActive(files);
        enforceTotal(files, size(files));
        retryAfter = 0;
    }

    /**
     * trimPending is set before trimming and cleared only after trim returns, so a failure leaves
     * a retry pending.
     */
    private long enforceTotal(
            TreeMap<String, Document> files,
            long bytes) throws Exception {
        trimPending = bytes > policy.totalBytes();
        long remaining = trim(files, bytes);
        trimPending = false;
        return remaining;
    }

    private void flushAutomatically() throws Exception {
        flushAutomatically(0);
    }

    /**
     * Used by append and by select's automatic path, so background saving pauses for SAVE_RETRY_MS
     * after a failure.
     */
    private void flushAutomatically(long targetBytes) throws Exception {
        if (SystemClock.elapsedRealtime() < retryAfter) {
            throw new IOException(
                    "Automatic log save deferred after storage failure");
        }
        flushTo(targetBytes);
    }

    /**
     * Rows queued for an old folder are saved there before switching when it can take them; the
     * final flush then writes all remaining rows to the selected folder.
     */
    void saveConfigured(String configured, Retention.Limits limits) throws Exception {
        if (!configured.isEmpty()) {
            if (!configured.equals(folder) && !pending.isEmpty()) {
                try {
                    flush();
                } catch (Exception error) {
                    // Kept queued for the selected folder.
                }
            }
            select(configured, limits, false);
        }
        flush();
    }

    void flush() throws Exception {
        flushTo(0);
    }

    /**
     * Success clears the retry deadline. Failure starts the delay and, when a total limit exists,
     * forces the next save to list and trim again.
     */
    private void flushTo(long targetBytes) throws Exception {
        try {
            savePending(targetBytes);
            retryAfter = 0;
        } catch (Exception error) {
            if (policy != null && policy.totalMib != 0) {
                // Reconcile the folder again on the next save.
                trimPending = true;
            }
            retryAfter = SystemClock.elapsedRealtime() + SAVE_RETRY_MS;
            throw error;
        }
    }

    /**
     * Saves oldest rows until memory is at most targetBytes, trimming the folder before and after
     * each file written.
     */
    private void savePending(long targetBytes) throws Exception {
        // Nothing to write and no trim needed means no storage access at all.
        if (memory <= targetBytes && !trimPending) {
            return;
        }
        Uri root = tree(folder);
        TreeMap<String, Document> files;
        // Without a total limit only the active file needs to be inspected.
        boolean fullList = policy.totalMib != 0 || activeUri == null;
        if (fullList) {
            files = files(root);
        } else {
            files = activeFile();
        }
        if (!fullList && files.isEmpty()) {
            // The active file is gone; list the whole folder instead.
            files = files(root);
            fullList = true;
        }
        if (fullList) {
            reconcilePrevious(files);
        }
        validateActive(files);
        long total = enforceTotal(files, size(files));
        // line is always the encoded oldest pending row, or null when nothing needs writing, in
        // which case the loop never runs.
        byte[] line = memory <= targetBytes ?
                null : pending.peekFirst().record.bytes();
        while (memory > targetBytes) {
            // A line longer than a whole file can never be written, so saving stops and the row
            // stays queued.
            if (line.length > policy.fileBytes()) {
                throw new IOException(
                        "Entry exceeds file limit");
            }
            Document active = activeName == null ? null : files.get(activeName);
            // A new file is needed when there is no active file or this line would push it past
            // the limit; with a limit of 1048576, 1048000 bytes written and a 700-byte line,
            // 1048000 exceeds 1047876. create needs the full listing to find existing segment
            // numbers.
            if (active == null ||
                    active.bytes > policy.fileBytes() - line.length) {
                if (!fullList) {
                    files = files(root);
                    fullList = true;
                    reconcilePrevious(files);
                }
                active = create(root, files);
            }
            try (ParcelFileDescriptor descriptor =
                         descriptor(active.uri, "rw")) {
                java.io.FileDescriptor handle = descriptor.getFileDescriptor();
                // Seeking to the end gives the real size and places the write position there, so
                // lines are appended.
                long fileBytes = Os.lseek(handle, 0, OsConstants.SEEK_END);
                // A size different from the listing means something else wrote the file; it is
                // abandoned so the next save starts a new one.
                if (fileBytes != active.bytes) {
                    closeSegment();
                    throw new IOException(
                            "Log file changed during save");
                }
                if (fileBytes > 0 && !tailMatches(handle, fileBytes)) {
                    closeSegment();
                    throw new IOException(
                            "Log file changed or has incomplete last record");
                }
                byte[] writtenTail = null;
                try {
                    // Each row leaves the queue only after its line has been written, and the loop
                    // stops once memory reaches the target or the next line would overflow the
                    // file.
                    while (memory > targetBytes &&
                            active.bytes <= policy.fileBytes() - line.length) {
                        write(handle, line);
                        writtenTail = line;
                        active.bytes += line.length;
                        knownBytes = active.bytes;
                        total += line.length;
                        memory -= pending.removeFirst().memory;
                        revision++;
                        lastSavedName = activeName;
                        rememberPrevious(
                                lastSavedName, false, active);
                        line = memory <= targetBytes ?
                                null : pending.peekFirst().record.bytes();
                    }
                } finally {
                    // Records the hash of the last complete line even when a later write throws,
                    // so the next tail check compares against what actually ends the file.
                    if (writtenTail != null) {
                        tailDigest.reset();
                        expectedTail = tailDigest.digest(writtenTail);
                        tailBytes = writtenTail.length;
                    }
                }
            } catch (Exception error) {
                if (policy.totalMib != 0) {
                    // Reconcile the folder on the next save.
                    trimPending = true;
                }
                throw error;
            }
            // The running total includes the lines just written, so the folder is trimmed again
            // before another file is started.
            total = enforceTotal(files, total);
        }
    }

    /**
     * Forgets the active file and its tail hash; the next write creates a new file instead of
     * appending.
     */
    private void closeSegment() {
        activeName = null;
        activeUri = null;
        knownBytes = 0;
        expectedTail = null;
        tailBytes = 0;
    }

    /**
     * Reports the estimated memory cost of queued rows, not bytes that will be written to files.
     */
    long pendingBytes() {
        return memory;
    }

    long revision() {
        return revision;
    }
}
