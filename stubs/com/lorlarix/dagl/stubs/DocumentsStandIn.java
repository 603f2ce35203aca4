// Stand-in for the system's documents provider, the other side of the document and folder pickers.
// A plain ContentProvider, since Robolectric's resolver calls the pre-O query form that
// DocumentsProvider refuses. It serves real files through DocumentsContract's URIs; a document's
// id is the file's absolute path, so a test picks a folder by building a tree URI over its path.
package com.lorlarix.dagl.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class DocumentsStandIn extends ContentProvider {
  public static final String AUTHORITY = "com.lorlarix.dagl.stubs.documents";
  private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

  @Override public boolean onCreate() { return true; }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
    File file = new File(DocumentsContract.getDocumentId(uri));
    if ("children".equals(uri.getLastPathSegment())) {
      File[] children = file.listFiles();
      if (children != null) for (File child : children) addRow(cursor, child);
    } else if (file.exists()) {
      addRow(cursor, file);
    }
    return cursor;
  }

  private static void addRow(MatrixCursor cursor, File file) {
    int flags = !file.canWrite() ? 0
        : file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
    cursor.newRow()
        .add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
        .add(Document.COLUMN_MIME_TYPE, mimeType(file))
        .add(Document.COLUMN_FLAGS, flags)
        .add(Document.COLUMN_SIZE, file.length())
        .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
  }

  private static String mimeType(File file) {
    if (file.isDirectory()) return Document.MIME_TYPE_DIR;
    String type = URLConnection.guessContentTypeFromName(file.getName());
    return type != null ? type : "application/octet-stream";
  }

  /** Answers DocumentsContract.createDocument: makes the file or folder in the parent document. */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // Only createDocument is served; any other provider call, such as a rename or delete, gets
    // null here, whereas a DocumentsProvider dispatches those to its own methods.
    if (!"android:createDocument".equals(method)) return null;
    Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
    File file = new File(DocumentsContract.getDocumentId(parent),
        extras.getString(Document.COLUMN_DISPLAY_NAME));
    try {
      boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
          ? file.mkdir() : file.createNewFile();
      if (!made) return null;
    } catch (IOException e) {
      return null;
    }
    Bundle out = new Bundle();
    out.putParcelable(DocumentsContract.EXTRA_URI,
        DocumentsContract.buildDocumentUriUsingTree(parent, file.getAbsolutePath()));
    return out;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
        ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return mimeType(new File(DocumentsContract.getDocumentId(uri))); }

  /**
   * These three do nothing here and answer null or 0, while a real DocumentsProvider throws
   * UnsupportedOperationException for insert, delete and update.
   */
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
