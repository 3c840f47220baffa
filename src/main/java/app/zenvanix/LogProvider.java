/*
 * Serves the log copies in LogShare's share folder to other apps through content URIs. uri() puts
 * only a file's name into the URI, file() maps that name back into the folder and rejects anything
 * else, openFile hands out a read-only descriptor, and query reports the name and size a receiving
 * app shows. Every write call throws.
 */
package app.zenvanix;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Hands a log copy to the share sheet.
 *
 * <p>One file, read only, out of the copies in the share folder and no
 * other.</p>
 */
public class LogProvider extends ContentProvider {
  static final String AUTHORITY = "app.zenvanix.logs";

  static Uri uri(File log) {
    return new Uri.Builder()
      .scheme(ContentResolver.SCHEME_CONTENT)
      .authority(AUTHORITY)
      .appendPath(log.getName())
      .build();
  }

  private File file(Uri uri) throws FileNotFoundException {
    List<String> path = uri.getPathSegments();
    String name = path.size() == 1 ? path.get(0) : "";
    // A leading dot rules out "." and "..", and a separator would let the name reach outside the
    // share folder.
    if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
      throw new FileNotFoundException(uri.toString());
    }
    File file = new File(LogShare.folder(getContext()), name);
    if (!file.isFile()) throw new FileNotFoundException(uri.toString());
    return file;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only mode "r" passes; "w" or "rw" throws.
    if (!"r".equals(mode)) throw new SecurityException("read only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    File file;
    try {
      file = file(uri);
    } catch (FileNotFoundException gone) {
      // An unknown or missing file yields no cursor rather than an exception.
      return null;
    }
    if (projection == null) {
      projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    }
    // Requested columns other than the name and size stay null in the single row.
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
      else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
    }
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return "text/plain";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("read only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("read only");
  }
}
