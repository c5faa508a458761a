/*
 * Feeds one posted notification straight into the listener service. It expects the journal store,
 * opened the way the app opens it, to find the notification by its text with the title included.
 */
package vip.thatiam.mml;

import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmlNotificationListenerTest {
    @Test public void postedNotificationReachesTheStore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Notification n = new Notification.Builder(app, "c")
                .setContentTitle("Parcel").setContentText("At the door").build();
        // The notification comes from another package, com.example.post, with id 7, no tag and
        // post time 5000.
        Robolectric.setupService(MmlNotificationListener.class).onNotificationPosted(
                new StatusBarNotification("com.example.post", "com.example.post", 7, null,
                        1000, 1000, 0, n, Process.myUserHandle(), 5000L));
        JournalStore store = MmlLogStorage.openJournalStore(app);
        // Polls up to 100 times at 50 ms intervals until the store counts a captured notification,
        // and only then searches.
        for (int i = 0; i < 100 && store.countCapturedNotifications() == 0; i++) Thread.sleep(50);
        assertTrue(store.searchLogs("At the door").getResults().get(0).getText()
                .contains("Title: Parcel"));
    }
}
