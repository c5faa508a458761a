/*
 * Reads newline-terminated lines as UTF-8 while keeping at most a fixed number of bytes per line.
 * The instance method reads from a buffered stream, and the static method reads from a
 * RandomAccessFile at its current pointer. Both consume the whole line even past the bound, count
 * the bytes seen, and flag truncation. They strip one trailing carriage return only when the line
 * was kept whole. Results are immutable Line values, and null means there was no input left.
 */
package vip.thatiam.mml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class BoundedUtf8LineReader implements Closeable {
    private final BufferedInputStream input;
    private final int maximumRetainedBytes;

    public BoundedUtf8LineReader(InputStream input, int maximumRetainedBytes) {
        if (input == null || maximumRetainedBytes < 1) {
            throw new IllegalArgumentException("A stream and positive line bound are required.");
        }

        this.input = new BufferedInputStream(input);
        this.maximumRetainedBytes = maximumRetainedBytes;
    }

    public Line readLine() throws IOException {
        // The initial capacity is capped at 8192, so a large bound does not allocate its full size
        // up front.
        ByteArrayOutputStream retained = new ByteArrayOutputStream(Math.min(maximumRetainedBytes, 8192));
        long observed = 0L;
        boolean observedAny = false;
        boolean oversized = false;
        int next;

        // Bytes past the bound are still consumed up to the end of the line, only not retained.
        while ((next = input.read()) >= 0) {
            // Interruption is polled only when the count is a multiple of 8192, including before
            // the first byte, to keep the per-byte cost low; the interrupt flag stays set.
            if ((observed & 8191L) == 0L && Thread.currentThread().isInterrupted()) {
                throw new IOException("Bounded line scan was canceled.");
            }
            observedAny = true;
            // The newline is neither counted nor kept.
            if (next == '\n') break;

            observed++;
            if (observed <= maximumRetainedBytes) {
                retained.write(next);
            } else {
                oversized = true;
            }
        }

        // Null is returned only for end of input with no byte at all; an empty line gives empty
        // text, and a last line without a newline is still returned.
        if (!observedAny && next < 0) return null;
        byte[] bytes = retained.toByteArray();
        int length = bytes.length;
        // A truncated line's kept bytes stop mid-line, so no carriage return is stripped then;
        // with bound 4, "abc\r\n" is counted as 4 bytes and yields "abc".
        if (!oversized && length > 0 && bytes[length - 1] == '\r') length--;
        return new Line(new String(bytes, 0, length, StandardCharsets.UTF_8), oversized, observed);
    }

    @Override public void close() throws IOException {
        input.close();
    }

    public static Line readLine(RandomAccessFile input, int maximumRetainedBytes) throws IOException {
        if (input == null || maximumRetainedBytes < 1) {
            throw new IllegalArgumentException("A file and positive line bound are required.");
        }

        ByteArrayOutputStream retained = new ByteArrayOutputStream(Math.min(maximumRetainedBytes, 8192));
        byte[] block = new byte[8192];
        // The line starts at the current file pointer, and the file length is read once for the
        // whole scan.
        long start = input.getFilePointer();
        long end = input.length();
        // Null is returned when the pointer is already at or past the end of the file.
        if (start >= end) return null;

        long position = start;
        long observed = 0L;
        boolean oversized = false;
        boolean found = false;
        while (position < end && !found) {
            // Interruption is checked once per block of up to 8192 bytes.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Archive page load was canceled.");
            }
            input.seek(position);
            int read = input.read(block, 0, (int) Math.min(block.length, end - position));
            if (read < 0) break;

            int usable = read;
            for (int index = 0; index < read; index++) {
                if (block[index] == '\n') {
                    usable = index;
                    found = true;
                    break;
                }
            }

            // This is how many bytes of the block still fit; with bound 10000, an 8192-byte block
            // keeps everything, then a newline at index 3000 keeps 1808 bytes, marks the line
            // oversized and counts 11192 bytes.
            int allowed = Math.min(usable, Math.max(0, maximumRetainedBytes - retained.size()));
            if (allowed > 0) retained.write(block, 0, allowed);
            observed += usable;
            if (usable > allowed) oversized = true;
            // Leave the file pointer just after the newline, if one was found.
            position += usable + (found ? 1 : 0);
        }

        // The pointer is left after the newline, or at the end of the file, so the next call
        // continues with the following line.
        input.seek(position);
        byte[] bytes = retained.toByteArray();
        int length = bytes.length;
        if (!oversized && length > 0 && bytes[length - 1] == '\r') length--;
        return new Line(new String(bytes, 0, length, StandardCharsets.UTF_8), oversized, observed);
    }

    /**
     * Holds the decoded kept prefix, the truncation flag, and the number of bytes on the line,
     * which excludes the newline but includes any carriage return.
     */
    public static final class Line {
        private final String retainedText;
        private final boolean oversized;
        private final long encodedBytes;

        private Line(String retainedText, boolean oversized, long encodedBytes) {
            this.retainedText = retainedText;
            this.oversized = oversized;
            this.encodedBytes = encodedBytes;
        }

        public String getRetainedText() { return retainedText; }
        public boolean isOversized() { return oversized; }
        public long getEncodedBytes() { return encodedBytes; }
    }
}
