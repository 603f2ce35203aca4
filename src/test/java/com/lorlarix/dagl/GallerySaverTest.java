/*
 * Exercises GallerySaver's actions: the version name, saves through MediaStore, and direct saves
 * into public Pictures at a faked SDK 28, with or without the storage permission. It also covers
 * batch saves into a folder chosen with the tree picker, and sharing through a FileProvider
 * chooser. Tests that fake SDK 28 depend on restoreSdk putting the real SDK_INT back, since
 * Build.VERSION is static and outlives each test. Answers come through PageCall, and MediaStore
 * inserts are read from the shadow content resolver.
 */
package com.lorlarix.dagl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lorlarix.dagl.stubs.DocumentsStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GallerySaverTest {
  /**
   * Read when the test instance is made, before a test can change SDK_INT, so restoreSdk always
   * has the real value.
   */
  private final int sdk = Build.VERSION.SDK_INT;
  private MainActivity activity;
  private CordovaPlugin saver;
  private File cache;

  @Before
  public void start() {
    activity = PageCall.start();
    saver = PageCall.plugin(activity, "GallerySaver");
    cache = activity.getCacheDir();
    // FileProvider keeps each authority's roots for the process; each test has its own cache dir.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  @After
  public void restoreSdk() {
    // Without this, a test that set SDK_INT to 28 would push later tests in the run onto the old
    // storage path.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
  }

  private PluginResult call(String action, Object... args) throws Exception {
    PageCall page = new PageCall();
    // The varargs become the plugin's argument list element by element: call("saveDocument", path,
    // "notes.txt") gives [path, "notes.txt"].
    assertTrue(saver.execute(action, new JSONArray(args), page));
    return page.result();
  }

  /**
   * getStatus gives an int, so the expected status is compared as its ordinal.
   */
  private static void assertAnswer(boolean ok, String message, PluginResult result) {
    assertEquals(message, result.getStrMessage());
    assertEquals(ok ? PluginResult.Status.OK.ordinal() : PluginResult.Status.ERROR.ordinal(), result.getStatus());
  }

  private File file(String name, String text) throws Exception {
    File f = new File(cache, name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  /** Checks that the save answered the URI of a new row in the collection, and gives the row's values. */
  private ContentValues insertedInto(Uri collection, PluginResult result) {
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    assertTrue(result.getStrMessage().startsWith(collection + "/"));
    // Only the first insert is read, so a test calling this must have made exactly the one save it
    // checks.
    ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
    assertEquals(collection, insert.getUri());
    return insert.getContentValues();
  }

  @Test
  public void getVersionNameAnswersTheManifestVersion() throws Exception {
    // getVersionName answers OK, with the manifest version as its message.
    assertAnswer(true, "1.0.116", call("getVersionName"));
  }

  @Test
  public void saveToGalleryInsertsIntoPicturesDagl() throws Exception {
    File src = file("photo.jpg", "jpeg bytes");
    // With the SDK left as the runner sets it, the save goes through MediaStore, and the answer is
    // the URI of the new images row.
    ContentValues values = insertedInto(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        call("saveToGallery", "file://" + src, "photo.jpg", "image/png"));
    assertEquals("photo.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Pictures/DAGL", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
  }

  @Test
  public void saveDocumentInsertsIntoDownloadDagl() throws Exception {
    File src = file("notes.txt", "notes");
    ContentValues values = insertedInto(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        call("saveDocument", src.getPath(), "notes.txt"));
    assertEquals("notes.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("text/plain", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Download/DAGL", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
  }

  @Test
  public void saveChecksItsSourceAndArguments() throws Exception {
    // A source that doesn't exist answers ERROR with "源文件不存在".
    assertAnswer(false, "源文件不存在", call("saveToGallery", new File(cache, "none.jpg").getPath(), "none.jpg"));
    // With only one argument, the message need only start with "参数错误"; for saveToFolder, a string
    // in place of a list answers exactly "参数错误".
    assertTrue(call("saveDocument", "only-a-path").getStrMessage().startsWith("参数错误"));
    assertAnswer(false, "参数错误", call("saveToFolder", "not-a-list"));
  }

  @Test
  public void belowSdk29SavesToPublicPicturesWithPermission() throws Exception {
    // Faking SDK 28 sends the save down the direct file path; restoreSdk undoes this after the
    // test.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    // The permission is granted beforehand, so the save proceeds without a request.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    File src = file("old.jpg", "old phone");
    File dst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DAGL/old.jpg");
    assertAnswer(true, Uri.fromFile(dst).toString(), call("saveToGallery", src.getPath(), "old.jpg"));
    assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
    // A name that climbs out with "../" is refused with "文件名无效".
    assertAnswer(false, "文件名无效", call("saveToGallery", src.getPath(), "../old.jpg"));
  }

  @Test
  public void belowSdk29WithoutPermissionAsksForIt() throws Exception {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    File src = file("old.txt", "old phone");
    // Grants and answers pair by index: a grant answers "RETRY_AFTER_GRANT", leaving the page to
    // call again, and a denial answers "PERMISSION_DENIED"; both come as errors.
    String[] answers = {"RETRY_AFTER_GRANT", "PERMISSION_DENIED"};
    int[] grants = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
    for (int i = 0; i < 2; i++) {
      PageCall page = new PageCall();
      saver.execute("saveDocument", new JSONArray().put(src.getPath()).put("old.txt"), page);
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
      // The grant result goes through the activity, which hands it on by request code; only then
      // does the pending save answer.
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grants[i]});
      assertAnswer(false, answers[i], page.result());
    }
  }

  @Test
  public void saveToFolderWritesEachItemBesideWhatIsThere() throws Exception {
    Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.MANAGE_DOCUMENTS);
    File folder = new File(activity.getFilesDir(), "chosen");
    folder.mkdirs();
    // An a.png already in the folder makes the first item's name clash.
    Files.write(new File(folder, "a.png").toPath(), new byte[] {0});
    File src = file("source.png", "png bytes");
    // One item copies from a file path; the other carries a base64 data URL, which the folder must
    // end up holding as "hello".
    JSONArray items = new JSONArray()
        .put(new JSONObject().put("name", "a.png").put("mime", "image/png").put("path", src.getPath()))
        .put(new JSONObject().put("name", "b.txt").put("mime", "text/plain").put("data", "data:text/plain;base64,aGVsbG8="));
    PageCall page = new PageCall();
    assertTrue(saver.execute("saveToFolder", new JSONArray().put(items), page));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

    Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, folder.getAbsolutePath());
    // The tree's document id is the folder's path, so the plugin writes into the real folder.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    PluginResult result = page.result();
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    // The message is the number of items saved.
    assertEquals("2", result.getMessage());
    // The clash is solved by inserting "(1)" before the extension, leaving the existing a.png as
    // it was.
    assertEquals("png bytes", Files.readString(new File(folder, "a(1).png").toPath()));
    assertEquals("hello", Files.readString(new File(folder, "b.txt").toPath()));
  }

  @Test
  public void saveToFolderRunsOneAtATimeAndCanBeCancelled() throws Exception {
    PageCall page = new PageCall();
    // This call waits on the tree picker, so the job is still pending when the next call comes.
    assertTrue(saver.execute("saveToFolder", new JSONArray().put(new JSONArray()), page));
    // A second saveToFolder during one in progress is refused at once.
    assertAnswer(false, "已有保存任务进行中", call("saveToFolder", new JSONArray()));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    // Cancelling the tree pick answers the waiting call with the error "CANCELLED".
    assertAnswer(false, "CANCELLED", page.result());
  }

  @Test
  public void shareImagesSharesJpegCopiesThroughTheFileProvider() throws Exception {
    PageCall.image(cache, "one.png", 20, 10);
    File two = PageCall.image(cache, "two.png", 10, 20);
    assertAnswer(true, "ok", call("shareImages", new JSONArray().put("one.png").put("file://" + two)));
    // The started intent is the chooser; the share itself rides in its EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
    ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, uris.size());
    for (Uri uri : uris) {
      assertEquals("com.lorlarix.dagl.cdv.core.file.provider", uri.getAuthority());
      // The sources are PNG files, yet each shared URI ends in .jpg, and its stream must be
      // readable through the resolver.
      assertTrue(uri.getPath().endsWith(".jpg"));
      try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
        assertTrue(in.read() >= 0);
      }
    }
    // A name with no file behind it leaves nothing to share and answers an error.
    assertAnswer(false, "无可用图片或图片格式不支持", call("shareImages", new JSONArray().put("none.png")));
  }

  @Test
  public void shareFileSharesACopyWithItsMimeAndTitle() throws Exception {
    File src = file("report.pdf", "pdf bytes");
    // Arguments are the source path, the MIME type and the chooser's title.
    assertAnswer(true, "ok", call("shareFile", src.getPath(), "application/pdf", "报告"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals("报告", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("application/pdf", share.getType());
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      // The shared copy must hold the source's bytes.
      assertEquals("pdf bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
