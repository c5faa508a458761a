/*
 * Plain unit checks on Retention: how Limits clamps its three settings and turns them into byte
 * counts, and how session names and log file names are built and recognised by managed().
 */
package vip.thatiam.mml3;

import static org.junit.Assert.*;

import java.time.Instant;
import org.junit.Test;

public class RetentionTest {
	private static void assertLimits(Retention.Limits l, int memoryKib, int fileKib, int totalMib) {
		assertEquals(memoryKib, l.memoryKib);
		assertEquals(fileKib, l.fileKib);
		assertEquals(totalMib, l.totalMib);
	}

	@Test
	public void limitsClampAndZeroIsUnlimitedExceptForMemory() {
		// Worked cases for memory: 10 rises to 64, 0 also becomes 64, and 99999 caps at 4096. For
		// the file limit, 1 rises to 64, 0 stays 0, and 99999 caps at 65536. For the total, 5000
		// caps at 4096, -5 rises to 1, and 0 stays 0.
		assertLimits(new Retention.Limits(10, 0, 5000), 64, 0, 4096);
		assertLimits(new Retention.Limits(0, 1, -5), 64, 64, 1);
		assertLimits(new Retention.Limits(99999, 99999, 0), 4096, 65536, 0);
		Retention.Limits unlimited = new Retention.Limits(0, 0, 0);
		// Memory is clamped to 64 KiB, so memoryBytes is 64 × 1024 = 65536. Disk limits of 0 map
		// to Long.MAX_VALUE.
		assertEquals(65536L, unlimited.memoryBytes());
		assertEquals(Long.MAX_VALUE, unlimited.totalBytes());
		assertEquals(Long.MAX_VALUE, unlimited.fileBytes());
	}

	@Test
	public void fileBytesNeverExceedTotalBytes() {
		// A 2048 KiB file limit would be 2097152 bytes, but a 1 MiB total caps it at 1048576. A
		// file limit of 0 also takes the total, and a total of 0 leaves the 2048 KiB as it is.
		assertEquals(1048576L, new Retention.Limits(256, 2048, 1).fileBytes());
		assertEquals(1048576L, new Retention.Limits(256, 0, 1).fileBytes());
		assertEquals(2097152L, new Retention.Limits(256, 2048, 0).fileBytes());
	}

	@Test
	public void fileNamesRoundTripThroughManaged() {
		String session = Retention.sessionName(Instant.parse("2024-02-29T23:59:59.123Z"));
		// The name uses UTC, with dashes in place of colons and the milliseconds kept. The
		// sequence number is zero-padded to eight digits.
		assertEquals("MML3-session-2024-02-29_23-59-59.123Z", session);
		assertEquals(session + "-00000001.log.txt", Retention.fileName(session, 1));
		assertTrue(Retention.managed(Retention.fileName(session, 1)));
		assertTrue(Retention.managed(Retention.fileName(session, 99_999_999L)));
	}

	@Test
	public void managedRefusesNamesFileNameCouldNotProduce() {
		// Each of these is refused: null, sequence 0, month 13, February 29 in a non-leap year,
		// and a trailing ".tmp".
		String[] bad = {null, "MML3-session-2024-02-29_23-59-59.123Z-00000000.log.txt",
				"MML3-session-2024-13-01_00-00-00.000Z-00000001.log.txt",
				"MML3-session-2023-02-29_00-00-00.000Z-00000001.log.txt",
				"MML3-session-2024-01-01_00-00-00.000Z-00000001.log.txt.tmp"};
		for (String name : bad)
			assertFalse(name, Retention.managed(name));
	}

	@Test
	public void fileNameRefusesSequencesOutsideEightDigits() {
		// Sequence numbers must lie from 1 to 99,999,999, so 0 and 100,000,000 both throw
		// IllegalStateException.
		for (long sequence : new long[] {0, 100_000_000L}) {
			try {
				Retention.fileName("MML3-session-x", sequence);
				fail("sequence " + sequence);
			} catch (IllegalStateException expected) {
			}
		}
	}
}
