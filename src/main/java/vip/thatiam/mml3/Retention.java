/*
 * Limits for log storage and the names of session log files. Limits clamps the configured sizes
 * into fixed ranges, where zero means no limit for the file size and the total size but not for
 * the memory size. sessionName formats a start instant in UTC, fileName adds an eight-digit
 * segment number, and managed recognises only names in exactly that form.
 */
package vip.thatiam.mml3;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Retention {
	static final int DEFAULT_MEMORY_KIB = 256;
	static final int DEFAULT_FILE_KIB = 1024;
	static final int DEFAULT_TOTAL_MIB = 32;

	static final class Limits {
		final int memoryKib;
		final int fileKib;
		final int totalMib;

		Limits(final int memoryKib, final int fileKib, final int totalMib) {
			// For example, Limits(10, 0, 5000) gives memoryKib 64, fileKib 0 (no limit) and
			// totalMib 4096.
			this.memoryKib = Math.max(64, Math.min(4096, memoryKib));
			this.fileKib = fileKib == 0 ? 0 :
					Math.max(64, Math.min(64 * 1024, fileKib));
			this.totalMib = totalMib == 0 ? 0 :
					Math.max(1, Math.min(4096, totalMib));
		}

		long memoryBytes() {
			return memoryKib * 1024L;
		}

		long totalBytes() {
			return totalMib == 0 ? Long.MAX_VALUE : totalMib * 1024L * 1024L;
		}

		/**
		 * A file can never be larger than the total: fileKib 2048 with totalMib 1 gives 1048576
		 * bytes, and both set to zero give Long.MAX_VALUE.
		 */
		long fileBytes() {
			return Math.min(totalBytes(), fileKib == 0 ?
					Long.MAX_VALUE : fileKib * 1024L);
		}
	}

	/**
	 * With uuuu and the STRICT resolver, parsing rejects impossible values such as month 13 or
	 * hour 24, which the digit-only pattern below would still accept.
	 */
	private static final DateTimeFormatter SESSION_TIME =
			DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss.SSS'Z'",
					Locale.ROOT)
					.withResolverStyle(ResolverStyle.STRICT)
					.withZone(ZoneOffset.UTC);
	private static final Pattern MANAGED = Pattern.compile(
			"MML3-session-([0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}-" +
					"[0-9]{2}-[0-9]{2}\\.[0-9]{3}Z)-([0-9]{8})\\.log\\.txt");

	static boolean managed(final String name) {
		if (name == null)
			return false;
		final Matcher matcher = MANAGED.matcher(name);
		// Sequence zero is refused here just as fileName refuses it, so only names that fileName
		// could have produced are managed.
		if (!matcher.matches() || "00000000".equals(matcher.group(2)))
			return false;
		try {
			LocalDateTime.parse(matcher.group(1), SESSION_TIME);
			return true;
		} catch (final DateTimeParseException invalid) {
			return false;
		}
	}

	static String sessionName(final Instant start) {
		return "MML3-session-" + SESSION_TIME.format(start);
	}

	static String fileName(final String sessionName,
			final long sequence) {
		// 99,999,999 is the largest eight-digit number, so %08d always gives the exact eight
		// digits that managed expects.
		if (sequence < 1 || sequence > 99_999_999L)
			throw new IllegalStateException(
					"Log segment sequence exhausted");
		return String.format(Locale.ROOT, "%s-%08d.log.txt",
				sessionName, sequence);
	}
}
