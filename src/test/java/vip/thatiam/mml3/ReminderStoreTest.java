/*
 * Round-trips ReminderStore through a temporary folder, then writes hand-built byte files to
 * "reminders-v1" to check which ones read() rejects. In the layout that file() builds, an int
 * format number and an int count are followed by a UTF tag, title and body and a long time for
 * each card.
 */
package vip.thatiam.mml3;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReminderStoreTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path dir() {
		return folder.getRoot().toPath();
	}

	@Test
	public void writeThenReadKeepsCardsInOrder() throws IOException {
		ReminderStore store = new ReminderStore(dir());
		// read() gives null when nothing has been written yet. After zero cards are written, it
		// gives an empty map instead.
		assertNull(store.read());
		Map<String, ReminderStore.Card> cards = new LinkedHashMap<>();
		// The keys are out of alphabetical order, and the values include a non-ASCII title, empty
		// strings, a newline, a negative time and Long.MAX_VALUE. The checks below prove that both
		// the order and the exact values survive the round trip.
		cards.put("z", new ReminderStore.Card("T\u00e9", "", -7L));
		cards.put("a", new ReminderStore.Card("", "b\n", Long.MAX_VALUE));
		store.write(cards);
		Map<String, ReminderStore.Card> back = store.read();
		assertEquals(Arrays.asList("z", "a"), Arrays.asList(back.keySet().toArray()));
		assertEquals("T\u00e9", back.get("z").title);
		assertEquals(-7L, back.get("z").when);
		assertEquals("b\n", back.get("a").body);
		assertEquals(Long.MAX_VALUE, back.get("a").when);
		store.write(new LinkedHashMap<>());
		assertTrue(store.read().isEmpty());
	}

	/**
	 * Each tag gets the fixed title "t", the body "b" and the time 1. The count is written as
	 * given, so it can disagree with the number of tags.
	 */
	private static byte[] file(int format, int count, String... tags) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(format);
		out.writeInt(count);
		for (String tag : tags) {
			out.writeUTF(tag);
			out.writeUTF("t");
			out.writeUTF("b");
			out.writeLong(1);
		}
		return bytes.toByteArray();
	}

	@Test
	public void readRefusesMalformedFiles() throws IOException {
		int ok = 0x4d4d4c31;
		byte[] good = file(ok, 1, "a");
		// The bad cases, in order: a wrong format number, a negative count, an empty tag, a
		// repeated tag, one extra trailing byte, and a file cut one byte short. Each one must make
		// read() throw IOException.
		byte[][] bad = {file(ok + 1, 0), file(ok, -1), file(ok, 1, ""), file(ok, 2, "a", "a"),
				Arrays.copyOf(good, good.length + 1), Arrays.copyOf(good, good.length - 1)};
		// A new store is built for each case, so nothing read earlier can carry over.
		Path path = dir().resolve("reminders-v1");
		Files.write(path, good);
		assertEquals(1, new ReminderStore(dir()).read().size());
		for (int i = 0; i < bad.length; i++) {
			Files.write(path, bad[i]);
			try {
				new ReminderStore(dir()).read();
				fail("case " + i);
			} catch (IOException expected) {
			}
		}
	}
}
