/*
 * Serves files under the app's files directory through content URIs. uriFor builds the URI for a
 * file, and fileFor maps an incoming URI back to a file, rejecting anything that is not a regular
 * file inside that directory. openFile and query both go through fileFor. openFile always opens
 * read-only, and the write operations change nothing.
 */
package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the app the user shares with read the shared GIF or PNG, which lives in this app's files
 * directory. Read-only.
 */
public class ShareMediaProvider extends ContentProvider {
    static Uri uriFor(Context context, File file) {
        String relative = file.getAbsolutePath().substring(context.getFilesDir().getAbsolutePath().length());
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".media")
                .encodedPath(Uri.encode(relative, "/")).build();
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        File filesDir = getContext().getFilesDir();
        File file = new File(filesDir, uri.getPath());
        try {
            // The canonical comparison with a trailing separator rejects paths that resolve
            // outside filesDir, for example through "..", or into a sibling directory whose name
            // only starts the same way. isFile rejects directories and missing files.
            if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !file.isFile()) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The extension is matched case-insensitively against MediaFileType, so a.GIF gets the GIF
        // type's mimeType. Unknown extensions get application/octet-stream.
        String extension = "." + SdkUtils.extensionOf(uri.getPath());
        for (MediaFileType type : MediaFileType.values()) {
            if (type.extension.equalsIgnoreCase(extension)) {
                return type.mimeType;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Answers only the display name and size and ignores projection, selection and sort order.
        // A missing file leaves the cursor empty instead of throwing.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = fileFor(uri);
            cursor.addRow(new Object[]{file.getName(), file.length()});
        } catch (FileNotFoundException e) {
            Log.warn("No shared media at %s", uri);
        }
        return cursor;
    }

    /**
     * Writes are refused: insert returns null, and update and delete report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
