package vip.thatiam.mml3;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class LogRecordTest {
	private static final String T = "2024-03-05T07:08:09Z";

	@Test
	public void escapedLineRoundTrips() {
		LogRecord r = LogRecord.notification("p\\k", "a\tb", "c\r\nd\\n\u00e9\uD83D\uDE00", "key", 5);
		String line = new String(r.bytes(), StandardCharsets.UTF_8);
		assertEquals(line.length() - 1, line.indexOf('\n'));
		assertEquals(4, line.split("\t", -1).length - 1);
		LogRecord back = LogRecord.parse(line.substring(0, line.length() - 1));
		assertEquals(r.time, back.time);
		assertEquals(LogRecord.NOTIFICATION, back.kind);
		assertEquals("p\\k", back.pkg);
		assertEquals("a\tb", back.title);
		assertEquals("c\r\nd\\n\u00e9\uD83D\uDE00", back.body);
		assertEquals("", back.notificationKey);
		assertEquals(0L, back.notificationPostTime);
	}

	@Test
	public void parseRefusesLinesThatWouldNotComeBackUnchanged() {
		assertNotNull(LogRecord.parse(T + "\tDEVICE\tp\tt\t"));
		String[] bad = {T + "\tDEVICE\tp\tt\tb\tx", T + "\tOTHER\tp\tt\tb",
				"2024-03-05\tDEVICE\tp\tt\tb", "+10000-03-05T07:08:09Z\tDEVICE\tp\tt\tb",
				T + "\tDEVICE\tp\ta\\x\tb", T + "\tDEVICE\tp\tt\tb\\", T + "\tDEVICE\tp\tt\tb\rc",
				T + "\tDEVICE\tp\t" + "x".repeat(4097) + "\tb",
				T + "\tDEVICE\tp\t\uD800\tb"};
		for (String line : bad)
			assertNull(line.length() > 60 ? line.substring(0, 60) : line, LogRecord.parse(line));
	}

	@Test
	public void notificationKeyKeptOnlyForUnchangedText() {
		assertEquals("k", LogRecord.notification(null, "t", "b", "k", 1).notificationKey);
		assertEquals("", LogRecord.notification("p", "t\u0001", "b", "k", 1).notificationKey);
		assertEquals("", LogRecord.notification("p", "t", "x".repeat(8193), "k", 1).notificationKey);
		assertEquals("", LogRecord.notification("p", "t", "b", "k".repeat(4097), 1).notificationKey);
	}

	@Test
	public void shortFilterShowsOnlyNotificationSessionAndShared() {
		String[] kinds = {"NOTIFICATION", "SESSION", "SHARED", "DEVICE", "LAUNCH", "OTHER"};
		for (int i = 0; i < kinds.length; i++) {
			LogRecord r = new LogRecord(T, kinds[i], "p", "t", "b");
			assertTrue(r.visibleIn(false));
			assertEquals(kinds[i], i < 3, r.visibleIn(true));
		}
	}

	@Test
	public void longFieldsAreTruncatedWithoutSplittingPairs() {
		String body = new LogRecord(T, "DEVICE", "p", "t", "y".repeat(9000)).body;
		assertEquals("y".repeat(8177) + " [truncated]", body);
		String exact = "y".repeat(8192);
		assertEquals(exact, new LogRecord(T, "DEVICE", "p", "t", exact).body);
		String pair = "y".repeat(8176) + "\uD83D\uDE00" + "y".repeat(100);
		assertEquals("y".repeat(8176) + " [truncated]", new LogRecord(T, "DEVICE", "p", "t", pair).body);
	}

	@Test
	public void summaryRowIsOneLineOfAtMost240Chars() {
		LogRecord r = new LogRecord(T, "NOTIFICATION", "p", "T", "a\nb\tc\rd");
		assertEquals("\u25cb\u00a0T  Mar 5, 07:08  a b c d  NOTIFICATION", r.displayRow(false));
		String row = new LogRecord(T, "SHARED", "p", "", "\n".repeat(300)).displayRow(false);
		assertEquals(237, row.length());
		assertEquals("\u25a0\u00a0p  Mar 5, 07:08 ", row.substring(0, 18));
		assertEquals(" ".repeat(207) + " [truncated]", row.substring(18));
	}
}
