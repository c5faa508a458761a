/*
 * Reads a source log into either a temporary snapshot file or a digest, and writes fingerprints as
 * the length, ":sha256:", then lowercase hex. pin opens the file once and records its size. The
 * returned PinnedSource then copies or hashes exactly that many bytes from the same descriptor, so
 * a path swapped afterwards does not change what is read. capture chains pin and
 * PinnedSource.capture. The static fingerprint and matchesPrefix hash a path directly for
 * comparison with earlier fingerprints. A snapshot owns its temporary file and deletes it on
 * close.
 */
package vip.thatiam.mml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Temporary copy of a source log together with its fingerprint.
 *
 * The copy is deleted when the snapshot is closed.
 */
final class JournalFileSnapshot implements AutoCloseable {
    /**
     * Temporary copy owned by this snapshot; close deletes it.
     */
    private final File file;
    /**
     * Fingerprint of exactly the bytes written into file, computed in the same pass that wrote
     * them.
     */
    private final String fingerprint;

    private JournalFileSnapshot(File file, String fingerprint) {
        this.file = file;
        this.fingerprint = fingerprint;
    }

    File file() { return file; }
    String fingerprint() { return fingerprint; }

    /** Pins one regular file descriptor so later path replacements cannot change the save source. */
    static PinnedSource pin(File source, long maxBytes) throws IOException {
        // A negative maxBytes, a missing path, a directory or a symbolic link is rejected before
        // any descriptor is opened.
        if (maxBytes < 0 || !source.isFile() || Files.isSymbolicLink(source.toPath())) {
            throw new IOException("A source log is unavailable for a stable save.");
        }
        FileInputStream input = new FileInputStream(source);
        // Stays false until PinnedSource holds the stream, so the finally block closes the
        // descriptor if the size check or anything before it throws.
        boolean ownershipTransferred = false;
        try {
            // The length comes from the open channel rather than the path, so it describes the
            // pinned file. It becomes the exact byte count later copied or hashed.
            long length = input.getChannel().size();
            if (length > maxBytes) throw new IOException("A source log exceeds the save limit.");
            PinnedSource pinned = new PinnedSource(input, length);
            ownershipTransferred = true;
            return pinned;
        } finally {
            if (!ownershipTransferred) input.close();
        }
    }

    static JournalFileSnapshot capture(File source, File destinationDirectory,
                                       long maxBytes) throws IOException {
        // The descriptor is closed when this block ends; the returned snapshot file does not
        // depend on it.
        try (PinnedSource pinned = pin(source, maxBytes)) {
            return pinned.capture(destinationDirectory);
        }
    }

    /** Computes a deterministic digest without retaining another full source copy. */
    static String fingerprint(File source, long maxBytes) throws IOException {
        // The limit is checked here on the reported length and again on the bytes actually
        // streamed.
        if (!source.isFile() || Files.isSymbolicLink(source.toPath())
                || source.length() > maxBytes) {
            throw new IOException("Invalid source log for hashing.");
        }
        // Remembered so that a change in size during the read can be detected at the end.
        long expected = source.length();
        MessageDigest digest = sha256();
        long total = 0L;
        byte[] buffer = new byte[32768];
        try (FileInputStream input = new FileInputStream(source)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read == 0) continue;
                // Written as maxBytes minus total so the comparison cannot overflow; growth past
                // the limit in the middle of the read stops hashing.
                if (read > maxBytes - total) {
                    throw new IOException("Source log exceeds the save limit.");
                }
                digest.update(buffer, 0, read);
                total += read;
            }
        }
        // A file that grew or shrank while being read gives a total different from the length seen
        // at the start, for example 100 expected but 140 read.
        if (total != expected) {
            throw new IOException("Source log changed while hashing.");
        }
        // Same format as PinnedSource.transfer, so fingerprints from either path compare directly.
        return total + ":sha256:" + hex(digest.digest());
    }

    /**
     * Hashes only the first {@code length} bytes of a possibly grown journal and
     * compares them with the expected fingerprint. Returns false when the file is
     * shorter than {@code length}.
     */
    static boolean matchesPrefix(File source, long length,
                                 String expected) throws IOException {
        // The length prefix is checked first. For example, length 10 with an expected value
        // starting "12:sha256:" fails at once, without opening the file.
        if (length < 0 || expected == null || !expected.startsWith(length + ":sha256:")) {
            return false;
        }
        MessageDigest digest = sha256();
        try (FileInputStream input = new FileInputStream(source)) {
            long remaining = length;
            byte[] buffer = new byte[32768];
            while (remaining > 0) {
                // Never asks for more than remaining, so bytes past length, such as entries
                // appended later, are not hashed.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // End of file before length bytes means the file is shorter than the fingerprinted
                // prefix.
                if (read < 0) return false;
                if (read == 0) continue;
                digest.update(buffer, 0, read);
                remaining -= read;
            }
        }
        return expected.equals(length + ":sha256:" + hex(digest.digest()));
    }

    private static MessageDigest sha256() {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unreachable) {
            throw new IllegalStateException(unreachable);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Writes the high nibble first, in lowercase, so byte 0xAB gives "ab". The mask
            // removes the sign extension from promoting the byte to an int.
            output.append(Character.forDigit((value >>> 4) & 0x0F, 16));
            output.append(Character.forDigit(value & 0x0F, 16));
        }
        return output.toString();
    }

    @Override
    public void close() throws IOException {
        // Only the temporary copy is deleted and the source log is untouched; a copy that is
        // already gone is not an error.
        Files.deleteIfExists(file.toPath());
    }

    /** One open source descriptor, capturable exactly once. */
    static final class PinnedSource implements AutoCloseable {
        /**
         * Open stream owned by this object from pin until close.
         */
        private final InputStream input;
        /**
         * Byte count taken at pin time; transfer reads exactly this many bytes.
         */
        private final long length;
        /**
         * Set before any reading. Even a failed capture or fingerprint leaves the object unusable,
         * since the stream position has already moved.
         */
        private boolean consumed;

        private PinnedSource(InputStream input, long length) {
            this.input = input;
            this.length = length;
        }

        /** Writes the pinned bytes to a temporary snapshot file. */
        JournalFileSnapshot capture(File destinationDirectory) throws IOException {
            if (consumed) throw new IOException("Save snapshot was already consumed.");
            consumed = true;
            // Created in the caller's directory under a unique name.
            File destination = File.createTempFile("mml-sync-", ".snapshot",
                    destinationDirectory);
            // Stays true until the snapshot object exists, so a failed transfer or flush deletes
            // the partial file.
            boolean cleanup = true;
            try (FileOutputStream output = new FileOutputStream(destination)) {
                String value = transfer(output);
                output.flush();
                JournalFileSnapshot snapshot = new JournalFileSnapshot(destination, value);
                cleanup = false;
                return snapshot;
            } finally {
                if (cleanup) destination.delete();
            }
        }

        /** Hashes the pinned bytes without writing a snapshot. */
        String fingerprint() throws IOException {
            if (consumed) throw new IOException("Save snapshot was already consumed.");
            consumed = true;
            return transfer(null);
        }

        /**
         * With a null output only the digest is computed; otherwise each chunk is written and
         * hashed in the same order.
         */
        private String transfer(FileOutputStream output) throws IOException {
            MessageDigest digest = sha256();
            long remaining = length;
            byte[] buffer = new byte[32768];
            while (remaining > 0) {
                // Checked once per chunk, so a long copy can be cancelled by interrupting its
                // thread.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Save snapshot interrupted.");
                }
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // The source ended before reaching the length recorded at pin time.
                if (read < 0) throw new IOException("Source log was truncated during snapshot capture.");
                if (read == 0) continue;
                if (output != null) output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                remaining -= read;
            }
            return length + ":sha256:" + hex(digest.digest());
        }

        @Override
        public void close() throws IOException {
            // Closes the pinned descriptor; any snapshot already captured keeps its own file.
            input.close();
        }
    }
}
