/*
 * Tests the plugin's printImages action under Robolectric. Before each test the activity is
 * started and the plugin looked up. Each test sends a JSON path list through a PageCall callback,
 * then checks the PDF or failure text the ShadowPrintSpooler stub recorded. Decode failures and
 * cancellation show up only in the spooler's failure field, since the page still gets "ok".
 */
package com.lorlarix.dagl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlarix.dagl.stubs.ShadowPrintSpooler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class PrintDAGLTest {
  private MainActivity activity;
  private CordovaPlugin printer;

  @Before
  public void start() {
    activity = PageCall.start();
    printer = PageCall.plugin(activity, "PrintDAGL");
  }

  /**
   * The whole path list travels as the single argument. execute must return true even for
   * malformed input, which is then answered through the callback.
   */
  private PluginResult print(Object paths) throws Exception {
    PageCall page = new PageCall();
    assertTrue(printer.execute("printImages", new JSONArray().put(paths), page));
    return page.result();
  }

  private String image(String name, int width, int height) throws Exception {
    return PageCall.image(activity.getCacheDir(), name, width, height).getAbsolutePath();
  }

  @Test
  public void printImagesWritesOneFittedA4PagePerImage() throws Exception {
    JSONArray paths = new JSONArray().put("file://" + image("tall.png", 1000, 2000)).put(image("wide.png", 300, 200));
    assertEquals("ok", print(paths).getStrMessage());
    String pdf = new String(Files.readAllBytes(ShadowPrintSpooler.document.toPath()), StandardCharsets.US_ASCII);
    // 595 x 842 points is A4 in PDF units, and two matches mean one page per image.
    assertEquals(2, Pattern.compile("/MediaBox \\[0 0 595 842\\]").matcher(pdf).results().count());
    assertEquals(2, Pattern.compile("/Type /Page ").matcher(pdf).results().count());
    // 397 x 794 at 99, 24 from the top left: from the bottom left, 842 - 24 - 794 = 24.
    assertTrue(pdf.contains("stream\n99 24 397 794 re f\nendstream"));
  }

  @Test
  public void printImagesRefusesBadListsAndFailsWithoutImages() throws Exception {
    assertEquals("参数错误", print("not-a-list").getStrMessage());
    assertEquals("没有可打印的图片", print(new JSONArray()).getStrMessage());

    // As on a phone, a file that is no image decodes to null.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    Files.write(new File(activity.getCacheDir(), "broken.png").toPath(), new byte[] {1, 2, 3});
    // Neither entry decodes: one holds three non-image bytes and one does not exist. Still, no
    // document is written.
    assertEquals("ok", print(new JSONArray().put("broken.png").put("/no/such.png")).getStrMessage());
    assertNull(ShadowPrintSpooler.document);
    assertEquals("无法解析图片", ShadowPrintSpooler.failure);
  }

  @Test
  public void printImagesStopsWhenTheWriteIsCancelled() throws Exception {
    // The stub cancels the next write, so the plugin must stop before any document exists.
    ShadowPrintSpooler.cancelNextWrite = true;
    assertEquals("ok", print(new JSONArray().put(image("one.png", 10, 10))).getStrMessage());
    assertNull(ShadowPrintSpooler.document);
    assertEquals("cancelled", ShadowPrintSpooler.failure);
  }
}
