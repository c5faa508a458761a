/*
 * Stand-in for the Android host's external-storage documents provider
 * (com.android.externalstorage.documents), which Robolectric lacks. It serves each installed local
 * directory as the tree "DIR:" with flat children "DIR:NAME", and does the real file work for the
 * calls LogStore makes: list, query one document, create, delete and open.
 */
package vip.thatiam.mml3.host;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public final class LocalDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    /** Served directories by root document ID, "DIR:". */
    private final Map<String, File> dirs = new HashMap<>();

    /**
     * Serves dir at AUTHORITY for the current test (Robolectric forgets providers between tests),
     * beside the directories installed before it, and returns its tree URI.
     */
    public static Uri install(File dir) {
        String root = dir.getName() + ":";
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, root);
        LocalDocumentsProvider provider = ShadowContentResolver.getProvider(tree)
                instanceof LocalDocumentsProvider served ? served : new LocalDocumentsProvider();
        if (provider.dirs.isEmpty()) {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            provider.attachInfo(RuntimeEnvironment.getApplication(), info);
            ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        }
        provider.dirs.put(root, dir);
        return tree;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The root ID of a document ID: its text up to the first ':'. */
    private static String root(String id) {
        return id.substring(0, id.indexOf(':') + 1);
    }

    private File file(String id) throws FileNotFoundException {
        File dir = dirs.get(root(id));
        String name = id.substring(root(id).length());
        // Names containing "/" are refused, so only direct children of a served directory can be
        // reached. In the platform's provider, document IDs carry full relative paths.
        if (dir == null || name.contains("/")) {
            throw new FileNotFoundException("No document " + id);
        }
        return name.isEmpty() ? dir : new File(dir, name);
    }

    private MatrixCursor add(MatrixCursor cursor, String root, File file) {
        boolean top = file.equals(dirs.get(root));
        // Every file is reported as text/plain here, while the platform's provider derives the
        // MIME type from the file's extension.
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, top ? root : root + file.getName())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE,
                        file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                .add(Document.COLUMN_SIZE, file.length());
        return cursor;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // This gives an empty cursor with only the root ID column. The platform's provider lists
        // its storage roots here.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        File file = file(id);
        if (!file.exists()) {
            throw new FileNotFoundException("No document " + id);
        }
        return add(new MatrixCursor(projection == null ? COLUMNS : projection), root(id), file);
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        File[] children = file(parentId).listFiles();
        if (children == null) {
            throw new FileNotFoundException("Not a directory " + parentId);
        }
        Arrays.sort(children);
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        for (File child : children) {
            add(cursor, root(parentId), child);
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        // This holds only when the parent is a root ID, so nested directories never count as
        // parents.
        return root(parentId).equals(parentId) && id.startsWith(parentId);
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(file(parentId), displayName);
        try {
            // An existing name throws here, whereas the platform's provider picks a unique name
            // instead.
            if (!file.createNewFile()) {
                throw new FileNotFoundException("Exists: " + displayName);
            }
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
        return root(parentId) + displayName;
    }

    @Override
    public void deleteDocument(String id) throws FileNotFoundException {
        if (!file(id).delete()) {
            throw new FileNotFoundException("Cannot delete " + id);
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
