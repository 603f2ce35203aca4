/*
 * Starts MainActivity under Robolectric and checks what start-up does to the Cordova WebView, to
 * the stored version, and to the task.
 */
package com.lorlarix.dagl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsThePageThenResetsTheWebView() {
    MainActivity activity = PageCall.start();
    WebView webView = (WebView) PageCall.appView(activity).getEngine().getView();
    assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
    assertFalse(shadowOf(activity).isTaskMovedToBack());

    // Idling the main looper for 200 ms runs the delayed reset; afterwards text zoom is 100,
    // caching is off, and "1.0.70" is stored as last_version.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(100, webView.getSettings().getTextZoom());
    assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
    assertEquals("1.0.70", activity.getSharedPreferences("app_cache", Context.MODE_PRIVATE)
        .getString("last_version", null));
  }

  @Test
  public void startInBackgroundMovesTheTaskBack() {
    // With cdvStartInBackground set, start-up moves the task to the back.
    Intent intent = new Intent().putExtra("cdvStartInBackground", true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }
}
