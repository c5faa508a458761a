/*
 * Opens the JournalStore where logs are kept. LogStorageMode.WITH_APP, the default, is the only
 * mode that names a directory, so the store lives under the app's files directory. The generation
 * numbers that choice for callers that cache a store; nothing in this build switches it.
 */
package vip.thatiam.mml;

import android.content.Context;

import java.io.IOException;

final class MmlLogStorage {
    private MmlLogStorage() { }

    static JournalStore openJournalStore(Context context) throws IOException {
        return new JournalStore(context.getFilesDir());
    }

    static long journalBackendGeneration() {
        return 0L;
    }
}
