/*
 * Stand-in for the Android host's native file calls behind android.system.Os, which Robolectric
 * lacks: under it lseek returns 0 and write writes nothing. Real lseek and write on the open file;
 * the rest (pread, stat, open...) stays Robolectric's ShadowLinux. Works only when registered for
 * the whole run (robolectric.properties "shadows=").
 */
package vip.thatiam.mml3.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import libcore.io.Linux;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {
    @Implementation
    protected long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            // The channel shares the descriptor's file position; it is not closed, as that would
            // close the descriptor.
            FileChannel channel = new FileInputStream(fd).getChannel();
            long base = whence == OsConstants.SEEK_END ? channel.size()
                    : whence == OsConstants.SEEK_CUR ? channel.position() : 0;
            channel.position(base + offset);
            return base + offset;
        } catch (IOException error) {
            throw new ErrnoException("lseek", OsConstants.EIO, error);
        }
    }

    @Implementation
    protected int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount)
            throws ErrnoException {
        try {
            return new FileOutputStream(fd).getChannel()
                    .write(ByteBuffer.wrap(bytes, byteOffset, byteCount));
        } catch (IOException error) {
            throw new ErrnoException("write", OsConstants.EIO, error);
        }
    }
}
