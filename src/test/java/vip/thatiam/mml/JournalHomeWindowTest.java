/*
 * Submits a user entry through the Journal singleton and expects its home window to hold that
 * body, tagged with the journal's current session.
 */
package vip.thatiam.mml;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JournalHomeWindowTest {
    @Test public void homeWindowReturnsSessionRows() throws Exception {
        Journal journal = Journal.get(RuntimeEnvironment.getApplication());
        boolean[] saved = new boolean[1];
        journal.submit(Entry.user("milk"), (ok, error) -> saved[0] = ok);
        // Waits at most 100 rounds of 50 ms. Each round idles the main looper so the submit
        // callback that sets the flag can run there.
        for (int i = 0; i < 100 && !saved[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(journal.homeWindow(0L, 10, null).entries.stream()
                .anyMatch(e -> "milk".equals(e.body) && e.session.equals(journal.session())));
    }
}
