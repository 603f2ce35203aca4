/*
 * Drives the FilePicker plugin inside a Robolectric-run app. Each test sends pickImages and checks
 * the document picker intent that the plugin starts. It then feeds back a result through the
 * shadow activity and reads the plugin's answer from a PageCall. Picked documents are real files
 * in the app's files dir, served through DocumentsStandIn, which start registers before any pick.
 */
package com.lorlarix.dagl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.lorlarix.dagl.stubs.DocumentsStandIn;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
  private MainActivity activity;
  private CordovaPlugin picker;

  @Before
  public void start() {
    activity = PageCall.start();
    picker = PageCall.plugin(activity, "FilePicker");
    // The provider must be registered under its authority before a document URI built in a test is
    // resolved, or the picked files cannot be opened.
    Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
  }

  /** Calls pickImages and answers the picker that it opens with the given result. */
  private PluginResult pick(int resultCode, Intent data) throws Exception {
    PageCall page = new PageCall();
    // execute answers true once it takes the action; the plugin's actual answer comes later,
    // through page.
    assertTrue(picker.execute("pickImages", new JSONArray().put(true), page));
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
    assertEquals("image/*", intent.getType());
    assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // receiveResult delivers the result to the activity as the closing picker would; page.result
    // then waits up to ten seconds, since the answer may come from another thread.
    shadowOf(activity).receiveResult(intent, resultCode, data);
    return page.result();
  }

  /**
   * The document id is the file's absolute path, the form DocumentsStandIn maps straight back to
   * the file.
   */
  private Uri document(String name, byte[] bytes) throws Exception {
    File file = new File(activity.getFilesDir(), name);
    Files.write(file.toPath(), bytes);
    return DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, file.getAbsolutePath());
  }

  @Test
  public void pickImagesCopiesEachPickIntoTheCache() throws Exception {
    byte[][] bytes = {{1, 2, 3}, {4, 5}};
    // Several picks come back as ClipData items: here "a.PNG", with an upper-case extension, and
    // "b", with none.
    ClipData clip = ClipData.newRawUri("images", document("a.PNG", bytes[0]));
    clip.addItem(new ClipData.Item(document("b", bytes[1])));
    Intent data = new Intent();
    data.setClipData(clip);
    PluginResult result = pick(Activity.RESULT_OK, data);
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

    JSONArray files = new JSONArray(result.getMessage());
    String picked = "file://" + new File(activity.getCacheDir(), "picked/pick_").getAbsolutePath();
    // "a.PNG" must come back ending in ".png", so the extension is lower-cased; "b" has no
    // extension, and its copy ends in ".jpg".
    String[] endings = {".png", ".jpg"};
    for (int i = 0; i < 2; i++) {
      String url = files.getString(i);
      assertTrue(url, url.startsWith(picked) && url.endsWith(endings[i]));
      // The bytes read back through each URL's path must equal what was written, so the copy is
      // byte for byte.
      assertArrayEquals(bytes[i], Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
    }
  }

  @Test
  public void pickImagesAnswersCancelAndUnreadableImages() throws Exception {
    // A cancelled pick with no data answers "已取消"; only the message is checked, not the status.
    PluginResult cancelled = pick(Activity.RESULT_CANCELED, null);
    assertEquals("已取消", cancelled.getStrMessage());
    Uri gone = DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, "/no/such/image.png");
    // A single pick set with setData rather than ClipData, naming a file that doesn't exist, must
    // give an ERROR answer.
    PluginResult unreadable = pick(Activity.RESULT_OK, new Intent().setData(gone));
    assertEquals(PluginResult.Status.ERROR.ordinal(), unreadable.getStatus());
    assertEquals("未能读取所选图片", unreadable.getStrMessage());
  }

  @Test
  public void unknownActionAnswersFalse() throws Exception {
    // An action the plugin doesn't know makes execute return false, so no answer is awaited.
    assertFalse(picker.execute("pickVideos", new JSONArray(), new PageCall()));
  }
}
