/*
 * Builds two comment files of about 9,000,000 bytes each (30 rows of 300,000 chars). It checks
 * that a merge that fails with an IOException leaves the external file byte for byte as it was.
 */
package vip.thatiam.mml;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalDirectoryJoinTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** 30 comment rows of about 300,000 bytes each, dated from the given day on. */
    private File comments(String folder, int firstDay) throws IOException {
        StringBuilder rows = new StringBuilder();
        // Covers days firstDay to firstDay + 29 after 2030-01-01, one row per day, so the calls
        // with 0 and 30 give two neighbouring 30-day runs with no shared date.
        for (int day = firstDay; day < firstDay + 30; day++) {
            rows.append(LineCodec.encode("C", LocalDate.of(2030, 1, 1).plusDays(day).toString(),
                    "UTC", "1", "UTC", "x".repeat(300_000))).append('\n');
        }
        File file = new File(dir.newFolder(folder), "calendar-comments");
        Files.writeString(file.toPath(), rows);
        return file;
    }

    @Test public void joinOverTheByteCapLeavesTheExternalRowsWhole() throws Exception {
        File active = comments("active", 0);
        File external = comments("external", 30);
        // Read before the merge so the comparison below would see any partial write to the
        // external rows.
        byte[] before = Files.readAllBytes(external.toPath());
        assertThrows(IOException.class, () -> JournalDirectoryJoin.merge(
                active.getParentFile(), external.getParentFile(), List.of()));
        assertArrayEquals(before, Files.readAllBytes(external.toPath()));
    }
}
