/*
 * Saves a calendar comment and finds it by a log search. Saving blank text for the same date must
 * then return null, leave no comment for that date and leave the comment list empty.
 */
package vip.thatiam.mml;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalendarCommentTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test public void blankSaveRemovesTheDate() throws Exception {
        JournalStore store = new JournalStore(dir.getRoot());
        store.saveCalendarComment("2030-01-02", "UTC", 1L, "UTC", "dentist");
        assertEquals("dentist", store.searchLogs("dentist").getResults().get(0).getText());
        assertNull(store.saveCalendarComment("2030-01-02", "UTC", 2L, "UTC", "  "));
        assertNull(store.findCalendarComment("2030-01-02"));
        assertTrue(store.listCalendarComments().isEmpty());
    }
}
