/*
 * Wraps a stream so that at most a fixed number of bytes pass through, and fails instead of
 * silently cutting off a longer input. Both read methods share one countdown of bytes still
 * allowed. Once it reaches zero, the single-byte read probes the delegate once: end of input ends
 * normally, but any further byte raises an IOException. The bulk read hands that state to the
 * single-byte read.
 */
package vip.thatiam.mml;

import java.io.IOException;
import java.io.InputStream;

final class BoundedInputStream extends InputStream {
    private final InputStream delegate;
    /**
     * Counts down from the limit and never goes below zero, because the bulk read asks for at most
     * this many bytes.
     */
    private long remaining;

    BoundedInputStream(InputStream delegate, long maximumBytes) {
        if (delegate == null) throw new NullPointerException("delegate");
        if (maximumBytes < 0) {
            throw new IllegalArgumentException("The input byte limit cannot be negative.");
        }

        this.delegate = delegate;
        remaining = maximumBytes;
    }

    @Override public int read() throws IOException {
        if (remaining == 0) {
            // With limit 3 and a 3-byte input, the fourth call sees -1 and ends cleanly; with a
            // 4-byte input the probe gets a byte and throws.
            if (delegate.read() >= 0) {
                throw new IOException("An MML storage metadata document exceeds its supported size.");
            }
            return -1;
        }

        int value = delegate.read();
        if (value >= 0) remaining--;
        return value;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (buffer == null) throw new NullPointerException("buffer");
        if (offset < 0 || length < 0 || offset > buffer.length || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException("Invalid input-buffer range.");
        }
        if (length == 0) return 0;
        // Because the limit is used up, this returns -1 or throws; it never fills the buffer.
        if (remaining == 0) return read();

        // The cast cannot overflow because the minimum is at most length, which is an int.
        int delegateLength = (int) Math.min(length, remaining);
        int read = delegate.read(buffer, offset, delegateLength);
        // Results of -1 or 0 leave the countdown unchanged.
        if (read > 0) remaining -= read;
        return read;
    }

    @Override public void close() throws IOException {
        delegate.close();
    }
}
