/*
 * Tests LogStore against a temporary directory installed as a local documents folder. It covers
 * rows held in memory up to a byte budget, the oldest rows spilling to segment files, and full
 * files rolling over to the next segment number. It also checks retention deletes, the refusal of
 * a changed active file, and the page's rows, footer and revision.
 */
package vip.thatiam.mml3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.provider.DocumentsContract;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import vip.thatiam.mml3.host.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {
	/**
	 * In the tests below, 64 lets four rows of cost 16384 stay in memory, 65536 bytes in all, and
	 * 1024 is never reached by the few rows written.
	 */
	private static final Retention.Limits SMALL = new Retention.Limits(64, 1024, 0);
	/**
	 * Names the first segment of an older session; %d picks a January 2020 day, so such names sort
	 * before any file this run creates.
	 */
	private static final String OLD = "MML3-session-2020-01-0%d_00-00-00.000Z-00000001.log.txt";
	private File dir;
	private String folder;
	private LogStore store;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("logstore").toFile();
		folder = LocalDocumentsProvider.install(dir).toString();
		store = new LogStore(RuntimeEnvironment.getApplication());
	}

	/** A SHARED record whose body starts with id and has len chars; its line is 33 + len bytes. */
	private static LogRecord rec(String id, int len) {
		return new LogRecord("2024-03-05T07:08:09Z", LogRecord.SHARED, "p", "t",
				id + "x".repeat(len - id.length()));
	}

	private static String line(LogRecord r) {
		return new String(r.bytes(), UTF_8);
	}

	private List<String> names() {
		String[] names = dir.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), UTF_8);
	}

	private void file(String name, long size) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, name), "rw")) {
			f.setLength(size);
		}
	}

	private static void fails(String message, ThrowingRunnable run) {
		assertEquals(message, assertThrows(IOException.class, run).getMessage());
	}

	private void save(LogRecord r, Retention.Limits limits) throws Exception {
		store.append(folder, limits, r);
		store.saveConfigured(folder, limits);
	}

	@Test
	public void appendSavesOldestRowsOnlyWhenBudgetIsFull() throws Exception {
		LogRecord[] r = new LogRecord[6];
		for (int i = 1; i <= 5; i++) {
			r[i] = rec("" + i, 7908);
			// Each such row costs 16384 bytes, so four fill the 65536 of SMALL exactly and no file
			// is written yet.
			assertEquals(16384, LogStore.memoryCost(r[i]));
		}
		for (int i = 1; i <= 4; i++)
			store.append(folder, SMALL, r[i]);
		assertEquals(List.of(), names());
		LogRecord huge = new LogRecord("2024-03-05T07:08:09Z", "K".repeat(40000), "p", "t", "b");
		// A kind of 40000 chars makes a single row larger than the whole budget. It is refused
		// before any pending row is spilled.
		fails("Entry exceeds memory budget", () -> store.append(folder, SMALL, huge));
		assertEquals(List.of(), names());
		// The fifth row pushes the oldest out to disk, so memory stays at 65536 and the only file
		// holds just r1's line.
		store.append(folder, SMALL, r[5]);
		assertEquals(65536, store.pendingBytes());
		LogStore.Page page = store.page(false);
		assertEquals(4, page.rows.size());
		for (int i = 0; i < 4; i++)
			assertSame(r[5 - i], page.rows.get(i).record);
		assertEquals(1, names().size());
		assertEquals(line(r[1]), read(names().get(0)));
	}

	@Test
	public void appendRefusesMissingOrNonLocalFolder() {
		fails("Choose a log directory in Settings", () -> store.append("", SMALL, rec("a", 9)));
		String other = DocumentsContract.buildTreeDocumentUri(
				"com.android.providers.downloads.documents", "x").toString();
		// A tree URI of a different provider is refused too, and neither refused row is kept in
		// memory.
		fails("Select a local storage directory", () -> store.append(other, SMALL, rec("a", 9)));
		assertEquals(0, store.pendingBytes());
	}

	@Test
	public void fullFileStartsNextSegment() throws Exception {
		// Each line is 33 + 8159 = 8192 bytes. With the second value 64, eight lines fill one
		// 65536-byte file on flush, and the ninth starts segment 00000002.
		Retention.Limits limits = new Retention.Limits(4096, 64, 0);
		LogRecord last = null;
		for (int i = 1; i <= 9; i++)
			store.append(folder, limits, last = rec("" + i, 8192 - 33));
		store.flush();
		List<String> names = names();
		assertEquals(2, names.size());
		assertTrue(names.get(0).endsWith("-00000001.log.txt"));
		assertEquals(names.get(0).replace("-00000001.", "-00000002."), names.get(1));
		assertEquals(65536, new File(dir, names.get(0)).length());
		assertEquals(line(last), read(names.get(1)));
	}

	@Test
	public void applyLimitsTrimsOldSessionsFirstAndKeepsActiveFile() throws Exception {
		save(rec("a", 9), SMALL);
		String active = names().get(0);
		String old1 = String.format(OLD, 1), old2 = String.format(OLD, 2);
		file(old1, 600 << 10);
		file(old2, 600 << 10);
		file("notes.txt", 2 << 20);
		Retention.Limits oneMib = new Retention.Limits(64, 1024, 1);
		// Two files of 614,400 bytes plus the active one exceed 1 MiB, so only old1, the oldest,
		// is deleted. The 2 MiB notes.txt stays because it does not carry a log name.
		store.applyLimits(folder, oneMib);
		assertEquals(List.of(old2, active, "notes.txt"), names());
		// Even after old2 goes, a later file of this session must go before the active one.
		String later = active.replace("-00000001.", "-00000009.");
		// This later segment is 1,048,576 bytes on its own, so even after old2 is deleted the
		// total still exceeds 1 MiB.
		file(later, 1 << 20);
		store.applyLimits(folder, oneMib);
		assertEquals(List.of(active, "notes.txt"), names());
		assertEquals(line(rec("a", 9)), read(active));
	}

	@Test
	public void changedActiveFileIsNotAppendedTo() throws Exception {
		LogRecord r1 = rec("1", 9), r2 = rec("2", 9), r3 = rec("3", 9);
		save(r1, SMALL);
		String seg1 = names().get(0);
		Files.write(new File(dir, seg1).toPath(), "junk\n".getBytes(UTF_8),
				StandardOpenOption.APPEND);
		// A changed size is seen in the listing: a new file is started without an error.
		save(r2, SMALL);
		String seg2 = seg1.replace("-00000001.", "-00000002.");
		assertEquals(List.of(seg1, seg2), names());
		assertEquals(line(r1) + "junk\n", read(seg1));
		assertEquals(line(r2), read(seg2));
		// Same size, other bytes: the tail check refuses the save and keeps the row.
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, seg2), "rw")) {
			f.write('X');
		}
		store.append(folder, SMALL, r3);
		fails("Log file changed or has incomplete last record", store::flush);
		// The failed flush keeps r3 pending at its full cost, and the retry writes it to a new
		// segment 00000003.
		assertEquals(LogStore.memoryCost(r3), store.pendingBytes());
		store.flush();
		assertEquals(3, names().size());
		assertEquals(line(r3), read(seg1.replace("-00000001.", "-00000003.")));
	}

	@Test
	public void footerNamesNewestFileWithARecord() throws Exception {
		String good = String.format(OLD, 1);
		Files.write(new File(dir, good).toPath(), rec("g", 9).bytes());
		// The day-2 file is newer by name but holds only junk, so the footer passes over it to the
		// day-1 file that has a valid record.
		Files.write(new File(dir, String.format(OLD, 2)).toPath(), "junk\n".getBytes(UTF_8));
		store.saveConfigured(folder, SMALL);
		store.refreshPreviousFile();
		assertEquals("Previous saved log:\n" + good, store.page(false).archiveFooter);
		save(rec("a", 9), SMALL);
		store.refreshPreviousFile();
		assertEquals("Previous saved log:\n" + names().get(2), store.page(false).archiveFooter);
		for (File f : dir.listFiles())
			assertTrue(f.delete());
		assertTrue(dir.delete());
		long revision = store.revision();
		// With the folder gone, the footer becomes a hint and the revision rises, so a Logger
		// observer would be told.
		store.refreshPreviousFile();
		assertEquals("Previous log filename unavailable. Check the log directory.",
				store.page(false).archiveFooter);
		assertTrue(store.revision() > revision);
	}

	@Test
	public void deleteEntryRemovesOnlyPendingNonSessionRows() throws Exception {
		store.append(folder, SMALL, rec("saved", 9));
		LogStore.Row saved = store.page(false).rows.get(0);
		store.saveConfigured(folder, SMALL);
		LogRecord session = LogRecord.sessionStart();
		store.append(folder, SMALL, session);
		store.append(folder, SMALL, rec("a", 9));
		List<LogStore.Row> rows = store.page(false).rows;
		long revision = store.revision();
		// A row already saved to disk and the session row are both refused, and a refusal leaves
		// the revision unchanged.
		assertFalse(store.deleteEntry(saved));
		assertFalse(store.deleteEntry(rows.get(1)));
		assertEquals(revision, store.revision());
		// Rows are newest first, so index 0 is the pending a row. Once it is deleted, only the
		// session row and its cost remain.
		assertTrue(store.deleteEntry(rows.get(0)));
		assertTrue(store.revision() > revision);
		assertEquals(LogStore.memoryCost(session), store.pendingBytes());
		assertEquals(List.of(rows.get(1)), store.page(false).rows);
	}
}
