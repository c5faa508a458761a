/*
 * Joins the active local journal directory into an external directory. merge checks both
 * directories, merges the calendar-comments and notification-inbox row files, copies session files
 * into the external sessions folder by name, and then checks that folder against count and byte
 * limits. A conflict never overwrites: the same key with different rows, or the same session name
 * with different bytes, raises IOException and keeps both copies. Steps write as they go, so a
 * later exception leaves earlier results in place. Row files are parsed into ordered maps keyed by
 * date or capture ID before being rewritten.
 */
package vip.thatiam.mml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class JournalDirectoryJoin {
    /**
     * Per-line byte cap handed to BoundedUtf8LineReader; longer lines are flagged oversized.
     */
    private static final int ROW_BYTES = 384 * 1024;
    /**
     * 64 MiB per file, and 512 MiB for row files plus sessions combined.
     */
    private static final long FILE_LIMIT = 64L * 1024 * 1024;
    private static final long TOTAL_LIMIT = 512L * 1024 * 1024;

    private JournalDirectoryJoin() { }

    static void merge(File active, File external, List<File> sessions) throws IOException {
        if (!external.isDirectory() || !active.isDirectory()) {
            throw new IOException("A local journal is unavailable for directory recovery.");
        }
        mergeRows(new File(active, "calendar-comments"), new File(external, "calendar-comments"), true);
        mergeRows(new File(active, "notification-inbox"), new File(external, "notification-inbox"), false);

        File externalSessions = new File(external, "sessions");
        if (!externalSessions.isDirectory() && !externalSessions.mkdirs()) {
            throw new IOException("Could not prepare session recovery.");
        }
        for (File session : sessions) {
            File target = new File(externalSessions, session.getName());
            // A session already present with identical bytes is skipped; only missing names are
            // copied.
            if (target.isFile()) {
                if (!equal(session, target)) {
                    throw new IOException("Different saved sessions use the same file name: "
                            + session.getName() + ". Both copies were retained; neither directory was overwritten.");
                }
            } else {
                copy(session, target);
            }
        }
        // The total starts with both row files and adds each session; comparing against
        // TOTAL_LIMIT minus length avoids overflow: with 500 MiB counted and a 20 MiB session, 492
        // is below 500, so it throws.
        long total = size(new File(external, "calendar-comments"))
                + size(new File(external, "notification-inbox"));
        File[] recovered = externalSessions.listFiles();
        // listFiles returns null on failure, which is treated like too many files.
        if (recovered == null || recovered.length > 8192) {
            throw new IOException("Recovered history exceeds its file-count limit.");
        }
        for (File session : recovered) {
            long length = size(session);
            if (length > FILE_LIMIT || total > TOTAL_LIMIT - length) {
                throw new IOException("Recovered history exceeds its byte limit. Both source copies were retained.");
            }
            total += length;
        }
    }

    private static void mergeRows(File active, File external, boolean comments)
            throws IOException {
        // A missing or empty local file leaves the external file untouched.
        if (!active.isFile() || active.length() == 0) {
            return;
        }
        // An absent or empty external file is simply replaced by a byte copy.
        if (!external.exists() || external.length() == 0) {
            copy(active, external);
            return;
        }
        if (equal(active, external)) {
            return;
        }
        // External rows go in first, so their order is kept and local-only rows are appended after
        // them.
        LinkedHashMap<String, String> merged = rows(external, comments);
        LinkedHashMap<String, String> local = rows(active, comments);
        int limit = comments ? 4096 : 512;
        for (Map.Entry<String, String> row : local.entrySet()) {
            String existing = merged.get(row.getKey());
            // The same key with different row text is a conflict; identical rows merge silently.
            if (existing != null && !existing.equals(row.getValue())) {
                throw new IOException("The chosen directory and local logs contain different "
                        + (comments ? "Comments for " : "notification records for ") + row.getKey()
                        + ". Both copies were retained; neither was overwritten.");
            }
            merged.putIfAbsent(row.getKey(), row.getValue());
            // Caps are 4096 comment records and 512 notification records.
            if (merged.size() > limit) {
                throw new IOException("The joined " + (comments ? "Comments" : "notification inbox")
                        + " exceeds its record limit. Both copies were retained.");
            }
        }
        long bytes = 0;
        // The merged map is encoded first, one newline-terminated row per record, and the external
        // file is truncated and rewritten only once all of it is within the cap.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            for (String row : merged.values()) {
                byte[] encoded = (row + '\n').getBytes(StandardCharsets.UTF_8);
                long limitBytes = comments ? 16L * 1024 * 1024 : 64L * 1024 * 1024;
                // The cap is 16 MiB for comments and 64 MiB for notifications, checked by
                // subtraction so the running sum cannot overflow.
                if (encoded.length > limitBytes - bytes) {
                    throw new IOException("Joined document exceeds its byte limit.");
                }
                output.write(encoded);
                bytes += encoded.length;
            }
            try (FileOutputStream file = new FileOutputStream(external)) {
                output.writeTo(file);
                // sync forces the bytes to storage before the stream closes.
                file.getFD().sync();
            }
        }
    }

    private static LinkedHashMap<String, String> rows(File file, boolean comments) throws IOException {
        long limit = comments ? 16L * 1024 * 1024 : 64L * 1024 * 1024;
        // File length is checked before reading, using the same per-kind caps as the writer.
        if (file.length() > limit) {
            throw new IOException("Recovery document exceeds its byte limit.");
        }
        LinkedHashMap<String, String> output = new LinkedHashMap<>();
        int maxRows = comments ? 4096 : 512;
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(new FileInputStream(file), ROW_BYTES)) {
            BoundedUtf8LineReader.Line line;
            int lines = 0;
            while ((line = reader.readLine()) != null) {
                // Physical lines, blank ones included, are capped at twice the record limit, and
                // any oversized line aborts the read.
                if (++lines > maxRows * 2 || line.isOversized()) {
                    throw new IOException("Oversized recovery document.");
                }
                if (line.getRetainedText().isEmpty()) {
                    continue;
                }
                List<String> fields = LineCodec.decode(line.getRetainedText());
                try {
                    if (comments) {
                        // A comment row needs six fields starting with "C": a date, a zone, a long
                        // and another zone, parsed only to validate. The date field is the key, so
                        // a repeated date replaces the earlier row's text while keeping its
                        // original position.
                        if (fields.size() != 6 || !"C".equals(fields.get(0))) {
                            throw new IllegalArgumentException();
                        }
                        LocalDate.parse(fields.get(1));
                        ZoneId.of(fields.get(2));
                        Long.parseLong(fields.get(3));
                        ZoneId.of(fields.get(4));
                        output.put(fields.get(1), line.getRetainedText());
                    } else {
                        // A notification row needs two fields starting with "Q", and the decoded
                        // capture ID becomes its key.
                        if (fields.size() != 2 || !"Q".equals(fields.get(0))) {
                            throw new IllegalArgumentException();
                        }
                        CapturedNotification parsed = CapturedNotification.decodeDetail(fields.get(1));
                        if (parsed == null) {
                            throw new IllegalArgumentException();
                        }
                        output.put(parsed.getCaptureId(), line.getRetainedText());
                    }
                } catch (RuntimeException invalid) {
                    throw new IOException("A recovery document contains an unrecognized row. Both copies were retained.",
                            invalid);
                }
                if (output.size() > maxRows) {
                    throw new IOException("Recovery document has too many records.");
                }
            }
        }
        return output;
    }

    private static long size(File file) {
        // A missing file or a directory counts as 0 bytes.
        return file.isFile() ? file.length() : 0;
    }

    private static boolean equal(File left, File right) throws IOException {
        // Symbolic links on either side abort the comparison rather than being followed.
        if (Files.isSymbolicLink(left.toPath()) || Files.isSymbolicLink(right.toPath())) {
            throw new IOException("A symbolic link is not permitted in journal recovery.");
        }
        // Different lengths settle it quickly; equal lengths fall back to comparing fingerprints,
        // each bounded by FILE_LIMIT.
        if (left.length() != right.length()) {
            return false;
        }
        return JournalFileSnapshot.fingerprint(left, FILE_LIMIT).equals(
                JournalFileSnapshot.fingerprint(right, FILE_LIMIT));
    }

    private static void copy(File source, File target) throws IOException {
        if (!source.isFile() || Files.isSymbolicLink(source.toPath()) || source.length() > FILE_LIMIT) {
            throw new IOException("Invalid source file for journal recovery.");
        }
        // Parent directories are created as needed for the target.
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new IOException("Could not create journal recovery directory.");
        }
        long bytes = 0;
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read == 0) {
                    continue;
                }
                // Enforced while copying as well, so a source that grows past its checked length
                // still stops at FILE_LIMIT.
                if (read > FILE_LIMIT - bytes) {
                    throw new IOException("Recovery file exceeds its byte limit.");
                }
                output.write(buffer, 0, read);
                bytes += read;
            }
            output.getFD().sync();
        }
    }
}
