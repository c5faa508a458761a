/*
 * At startup, compares fingerprints of the local journal and of a directory copy against a stored
 * baseline, then stages the winning version of every data file. files collects the recognised
 * files under a root, and fingerprints hashes them within per-file and total byte limits. prepare
 * chooses a side for each key, refuses when both sides changed or an open session would be
 * replaced, and copies the winners into a staging directory. readBaseline and writeBaseline keep
 * the baseline file in the local root.
 */
package vip.thatiam.mml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Startup reconciliation between the local journal and a directory copy. A
 * fingerprint baseline decides which side changed; files are streamed and never
 * loaded into memory whole.
 */
final class JournalStartupMerge {
    /**
     * Name of the baseline file inside the local root.
     */
    static final String BASELINE = ".mml-sync-baseline";
    /**
     * Byte cap for the baseline, applied both when reading and when writing it.
     */
    private static final int MANIFEST_LIMIT = 2 * 1024 * 1024;
    private static final int ENTRY_LIMIT = 8194;
    /**
     * Per-file cap of 64 MiB; TOTAL_LIMIT caps all the files of one root together at 512 MiB.
     */
    private static final long FILE_LIMIT = 64L * 1024L * 1024L;
    private static final long TOTAL_LIMIT = 512L * 1024L * 1024L;

    private JournalStartupMerge() { }

    static final class Result {
        /**
         * True only when at least one key takes directory content that differs from the local
         * content.
         */
        final boolean changed;
        /**
         * Fingerprints of the directory copy, keyed the same way as the local ones.
         */
        final Map<String, String> remote;
        Result(boolean changed, Map<String, String> remote) {
            this.changed = changed;
            this.remote = remote;
        }
    }

    static boolean isDataKey(String key) {
        // Accepts the two fixed root files and session files named id, kind, then ".txt", as in
        // "sessions/abc.events.txt"; null is rejected.
        return "root/calendar-comments".equals(key)
                || "root/notification-inbox".equals(key)
                || (key != null && key.matches(
                "sessions/[A-Za-z0-9._-]+\\.(meta|events|state|notes)\\.txt"));
    }

    static Map<String, File> files(File root) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        // A root file that does not exist is simply absent from the map.
        for (String name : new String[] {"calendar-comments", "notification-inbox"}) {
            File file = new File(root, name);
            if (file.exists()) files.put("root/" + name, file);
        }
        File directory = new File(root, "sessions");
        File[] sessions = directory.listFiles();
        // listFiles returns null when the directory is missing or unreadable, so a missing
        // sessions directory fails the whole reconciliation.
        if (sessions == null) throw new IOException("Session directory is not readable.");
        for (File file : sessions) {
            // Session files on disk carry no ".txt"; it is added to form the key, so "abc.events"
            // becomes "sessions/abc.events.txt". Names that do not match the pattern are ignored.
            String key = "sessions/" + file.getName() + ".txt";
            if (!isDataKey(key)) continue;
            files.put(key, file);
            // The count includes the root files, so the limit covers the whole map.
            if (files.size() > ENTRY_LIMIT) {
                throw new IOException("Too many journal files to reconcile.");
            }
        }
        return files;
    }

    static Map<String, String> fingerprints(File root) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        long total = 0L;
        for (Map.Entry<String, File> entry : files(root).entrySet()) {
            File file = entry.getValue();
            // Each file may use only what remains of the total budget. After 500 MiB have been
            // hashed, the next file is limited to 12 MiB rather than 64 MiB.
            long maximum = Math.min(FILE_LIMIT, TOTAL_LIMIT - total);
            String fingerprint = JournalFileSnapshot.fingerprint(file, maximum);
            result.put(entry.getKey(), fingerprint);
            total += file.length();
            if (total > TOTAL_LIMIT) {
                throw new IOException("Journal reconciliation exceeds its byte limit.");
            }
        }
        return result;
    }

    static Result prepare(File local, File directory, File staging,
                          Map<String, String> baseline) throws IOException {
        Map<String, String> localMap = fingerprints(local);
        Map<String, String> remoteMap = fingerprints(directory);
        // Keys come from both sides, local order first, so a file present on only one side is
        // still decided.
        Set<String> keys = new LinkedHashSet<>(localMap.keySet());
        keys.addAll(remoteMap.keySet());
        Map<String, Boolean> localWins = new LinkedHashMap<>();
        boolean changed = false;
        for (String key : keys) {
            String localHash = localMap.get(key);
            String remoteHash = remoteMap.get(key);
            // Absent entries compare as null, so a key missing on one side equals a key missing
            // from the baseline.
            String baseHash = baseline.get(key);
            boolean isLocal;
            // Worked cases with baseline A: local B and directory A keeps local; local A and
            // directory C takes the directory; local B and directory C throws. A key deleted from
            // the directory while local is still A also takes the directory side, which leaves it
            // out of staging.
            if (Objects.equals(localHash, remoteHash)
                    || Objects.equals(remoteHash, baseHash)) {
                isLocal = true; // Directory unchanged since the baseline, so local content wins.
            } else if (Objects.equals(localHash, baseHash)) {
                isLocal = false; // Directory alone changed, so do not resurrect stale local data.
            } else {
                throw new IOException("Directory save paused: both local and directory "
                        + "content changed for " + key + ". Neither copy was overwritten.");
            }
            // Only directory wins with different content count as a change; a local win needs no
            // refreshed copy.
            if (!isLocal && !Objects.equals(localHash, remoteHash)) {
                if (key.startsWith("sessions/")) {
                    // Strips the prefix and ".txt", then everything from the last dot, so
                    // "sessions/abc.events.txt" gives "abc.events" and session id "abc".
                    String name = key.substring("sessions/".length(), key.length() - 4);
                    String sessionId = name.substring(0, name.lastIndexOf('.'));
                    File state = new File(local, "sessions/" + sessionId + ".state");
                    // If the first line of the local state file is exactly OPEN, the directory
                    // version must not replace a live session, so the merge stops. An oversized
                    // line or any other value lets it proceed.
                    if (state.isFile()) {
                        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                                new FileInputStream(state), 128)) {
                            BoundedUtf8LineReader.Line line = reader.readLine();
                            if (line != null && !line.isOversized()
                                    && "OPEN".equals(
                                    line.getRetainedText())) {
                                throw new IOException("Directory save paused: an open "
                                        + "session was edited outside MML. The live "
                                        + "journal and directory were both retained.");
                            }
                        }
                    }
                }
                changed = true;
            }
            localWins.put(key, isLocal);
        }
        // Nothing needs to come from the directory, so no staging directory is created.
        if (!changed) return new Result(false, remoteMap);
        // mkdirs returns false if staging/sessions already exists, so staging must be a fresh
        // location.
        if (!new File(staging, "sessions").mkdirs()) {
            throw new IOException("Could not prepare refreshed history.");
        }
        long copied = 0L;
        for (Map.Entry<String, Boolean> entry : localWins.entrySet()) {
            String key = entry.getKey();
            // A winning side that lacks the key means the file was deleted there; skipping it
            // leaves the file out of staging.
            if (!(entry.getValue() ? localMap : remoteMap).containsKey(key)) continue;
            File source = localFile(entry.getValue() ? local : directory, key);
            File target = localFile(staging, key);
            // The remaining total budget is passed so that the staged files together stay within
            // TOTAL_LIMIT.
            copy(source, target, Math.min(FILE_LIMIT, TOTAL_LIMIT - copied));
            copied += target.length();
        }
        return new Result(true, remoteMap);
    }

    private static File localFile(File root, String key) throws IOException {
        // Rejects any key outside the data pattern before it becomes a path, so no other name
        // under the root can be reached.
        if (!isDataKey(key)) throw new IOException("Invalid journal reconciliation key.");
        if (key.startsWith("root/")) return new File(root, key.substring(5));
        // Session keys map back by dropping ".txt", which reverses the naming used in files.
        return new File(root, key.substring(0, key.length() - 4));
    }

    private static void copy(File source, File target, long maximum) throws IOException {
        if (!source.isFile() || Files.isSymbolicLink(source.toPath())
                || source.length() > maximum) {
            throw new IOException("Invalid journal reconciliation source.");
        }
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            long copied = 0L;
            while ((count = input.read(buffer)) != -1) {
                if (count == 0) continue;
                if (count > maximum - copied) {
                    throw new IOException("Journal reconciliation copy exceeds its limit.");
                }
                output.write(buffer, 0, count);
                copied += count;
            }
            // Forces the copied bytes to storage before the file is closed.
            output.getFD().sync();
        }
    }

    /** Reads the synchronization baseline, or returns null when none exists. */
    static Map<String, String> readBaseline(File local) throws IOException {
        File file = new File(local, BASELINE);
        // A missing baseline is reported as null, which differs from an empty baseline that holds
        // only an END row.
        if (!file.exists()) return null;
        if (!file.isFile() || file.length() > MANIFEST_LIMIT || Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Invalid local synchronization baseline; existing logs were retained.");
        }
        Map<String, String> result = new LinkedHashMap<>();
        try (BoundedUtf8LineReader reader = new BoundedUtf8LineReader(
                new FileInputStream(file), 1400)) {
            BoundedUtf8LineReader.Line first = reader.readLine();
            // The first line must be exactly the version header.
            if (first == null || !"MML-STARTUP-BASELINE-1".equals(first.getRetainedText())) {
                throw new IOException("Invalid local synchronization baseline header.");
            }
            long bytes = 0L;
            while (true) {
                BoundedUtf8LineReader.Line line = reader.readLine();
                // Running out of lines before END means the file was cut short.
                if (line == null) throw new IOException("Incomplete synchronization baseline.");
                if (line.isOversized()) throw new IOException("Oversized synchronization baseline row.");
                String text = line.getRetainedText();
                // Adds the retained characters plus one per newline to a running total checked
                // against MANIFEST_LIMIT.
                bytes += text.length() + 1L;
                if (bytes > MANIFEST_LIMIT) throw new IOException("Oversized synchronization baseline.");
                List<String> fields = LineCodec.decode(text);
                // The END row closes the file. Its count must equal the number of F rows read and
                // no line may follow, so a truncated or extended file is rejected.
                if (fields.size() == 2 && "END".equals(fields.get(0))) {
                    if (!Integer.toString(result.size()).equals(fields.get(1))
                            || reader.readLine() != null) {
                        throw new IOException("Incomplete synchronization baseline.");
                    }
                    return result;
                }
                // Every other row must be F, a known key and a well-formed fingerprint, with the
                // key not seen before and the row within ENTRY_LIMIT.
                if (fields.size() != 3 || !"F".equals(fields.get(0))
                        || !isDataKey(fields.get(1)) || !validFingerprint(fields.get(2))
                        || result.containsKey(fields.get(1)) || result.size() >= ENTRY_LIMIT) {
                    throw new IOException("Invalid synchronization baseline row.");
                }
                result.put(fields.get(1), fields.get(2));
            }
        }
    }

    private static boolean validFingerprint(String value) {
        // Matches the output of JournalFileSnapshot.fingerprint: a decimal length of one to twelve
        // digits, then 64 lowercase hex digits.
        return value != null && value.matches("[0-9]{1,12}:sha256:[0-9a-f]{64}");
    }

    /** Writes the baseline through a synced temporary file and an atomic move where supported. */
    static void writeBaseline(File local, Map<String, String> manifest) throws IOException {
        StringBuilder data = new StringBuilder("MML-STARTUP-BASELINE-1\n");
        int count = 0;
        for (Map.Entry<String, String> entry : manifest.entrySet()) {
            // Entries with unknown keys or malformed fingerprints are left out silently. count
            // covers only the written rows, so END agrees with what readBaseline will find.
            if (isDataKey(entry.getKey()) && validFingerprint(entry.getValue())) {
                data.append(LineCodec.encode("F", entry.getKey(), entry.getValue())).append('\n');
                count++;
                // Checking against MANIFEST_LIMIT minus 32 keeps room for the END row appended
                // after the loop.
                if (count > ENTRY_LIMIT || data.length() > MANIFEST_LIMIT - 32) {
                    throw new IOException("Synchronization baseline exceeds its limit.");
                }
            }
        }
        data.append("END\t").append(count).append('\n');
        File target = new File(local, BASELINE);
        File temporary = new File(local, BASELINE + ".tmp");
        // The temporary file is written and synced first, so the real baseline is never left half
        // written.
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        try {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Without atomic move support, the replacement is still one move but not an atomic
            // one.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
