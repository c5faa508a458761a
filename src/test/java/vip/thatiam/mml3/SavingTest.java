/*
 * Checks two events that write the in-memory log rows to the folder: filling a 64 KiB memory
 * budget, and a system shutdown broadcast.
 */
package vip.thatiam.mml3;

import static org.junit.Assert.assertEquals;
import static vip.thatiam.mml3.Host.app;
import static vip.thatiam.mml3.Host.settle;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {
	private static List<String> saved(final File dir) throws Exception {
		// Requires exactly one file in the folder and returns its lines.
		assertEquals(1, dir.list().length);
		return Files.readAllLines(dir.listFiles()[0].toPath());
	}

	@Test
	public void fullMemoryBudgetAndShutdownNoticeSaveTheRows() throws Exception {
		final File dir = Host.fresh();
		Logger.get(app()).prefs.edit().putInt("memory_kib", 64).apply();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Four shared rows are added, each with an 8000-character body, after the memory limit has
		// been set to 64 KiB.
		for (int i = 0; i < 4; i++)
			Logger.get(app()).append(LogRecord.now("SHARED", "", "Shared text " + i,
					"x".repeat(8000)));
		settle();
		// The row type is the second tab-separated field of each line. After the budget fills, the
		// file holds only the session row and one shared row.
		assertEquals(List.of("SESSION", "SHARED"), saved(dir).stream()
				.map(line -> line.split("\t")[1]).toList());
		// The shutdown broadcast writes the three remaining shared rows, which brings the file to
		// five lines.
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		settle();
		assertEquals(5, saved(dir).size());
	}
}
