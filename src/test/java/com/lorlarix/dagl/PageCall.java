package com.lorlarix.dagl;

import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Does the web page's part: takes a plugin from the started app by its service name and records the answers. */
class PageCall extends CallbackContext {
  private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

  PageCall() {
    super("test", null);
  }

  @Override
  public void sendPluginResult(PluginResult result) {
    results.add(result);
  }

  /** Waits for the plugin's next answer, which may come from Cordova's thread pool. */
  PluginResult result() throws InterruptedException {
    PluginResult result = results.poll(10, TimeUnit.SECONDS);
    assertNotNull("no answer", result);
    return result;
  }

  static MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static CordovaWebView appView(MainActivity activity) {
    return ReflectionHelpers.getField(activity, "appView");
  }

  static CordovaPlugin plugin(MainActivity activity, String service) {
    return appView(activity).getPluginManager().getPlugin(service);
  }

  /** Writes a PNG image of the given size, which Robolectric's graphics decode. */
  static File image(File dir, String name, int width, int height) throws IOException {
    File file = new File(dir, name);
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }
}
