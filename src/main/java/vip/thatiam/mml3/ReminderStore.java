/*
 * Stores reminder cards, keyed by tag, in one binary file inside the given directory, and reads
 * them back. write streams a header, a count and then each tag with its title, body and time into
 * a sibling temporary file, syncs that file to disk and moves it over the real file in one step.
 * read checks the header, the count, that every tag is non-empty and unique, and that no bytes
 * follow the last entry. A missing file reads as null, not as an empty map, so callers can tell a
 * store that was never written from one that holds no cards.
 */
package vip.thatiam.mml3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

final class ReminderStore {
	/**
	 * Written as the first int of the file; read rejects any file that starts with another value.
	 */
	private static final int FORMAT = 0x4d4d4c31;
	private final Path file;

	static final class Card {
		final String title;
		final String body;
		final long when;

		Card(final String title, final String body, final long when) {
			this.title = title;
			this.body = body;
			this.when = when;
		}
	}

	ReminderStore(final Path directory) {
		file = directory.resolve("reminders-v1");
	}

	/**
	 * Returns the cards in file order. A short file fails through the EOFException thrown by the
	 * DataInputStream reads, so a partial file is never returned as if it were whole.
	 */
	Map<String, Card> read() throws IOException {
		final Map<String, Card> result = new LinkedHashMap<>();
		try (DataInputStream input = new DataInputStream(
				new BufferedInputStream(Files.newInputStream(file)))) {
			if (input.readInt() != FORMAT)
				throw new IOException("Unknown reminder format");
			final int count = input.readInt();
			if (count < 0)
				throw new IOException("Invalid reminder count");
			for (int i = 0; i < count; i++) {
				final String tag = input.readUTF();
				final Card card = new Card(input.readUTF(), input.readUTF(),
						input.readLong());
				// put returns the card it replaced, so a repeated tag shows up as a non-null
				// result.
				if (tag.isEmpty() || result.put(tag, card) != null)
					throw new IOException("Invalid reminder tag");
			}
			// Only end of stream is accepted here, so the count must describe the whole file.
			if (input.read() != -1)
				throw new IOException("Unexpected reminder data");
			return result;
		} catch (NoSuchFileException absent) {
			return null;
		}
	}

	/**
	 * writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes, so one
	 * oversized title or body fails the whole write and leaves the old file in place.
	 */
	void write(final Map<String, Card> cards) throws IOException {
		final Path temporary = file.resolveSibling(file.getFileName() +
				".tmp");
		try {
			try (FileOutputStream raw = new FileOutputStream(
					temporary.toFile())) {
				try (DataOutputStream output = new DataOutputStream(
						new BufferedOutputStream(raw))) {
					output.writeInt(FORMAT);
					output.writeInt(cards.size());
					for (final var entry : cards.entrySet()) {
						final Card card = entry.getValue();
						output.writeUTF(entry.getKey());
						output.writeUTF(card.title);
						output.writeUTF(card.body);
						output.writeLong(card.when);
					}
					// Flush first so the buffered bytes reach the descriptor before sync forces it
					// to disk.
					output.flush();
					raw.getFD().sync();
				}
			}
			// With ATOMIC_MOVE a reader sees either the old file or the new one, never a mix; if
			// the file system cannot move atomically, this throws and the old file stays.
			Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temporary file is gone and this does nothing; after a
			// failure it removes the partial file.
			Files.deleteIfExists(temporary);
		}
	}
}
