/*
 * Cordova start activity that can send its task to the background, starts loading the launch URL,
 * and 200 ms later resets the WebView to 100% text zoom with zoom off, no HTTP cache, and cleared
 * cache, form data, history and cookies. A marker kept in private preferences gates a deeper wipe
 * of SSL choices and web storage.
 */
package com.lorlarix.dagl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 若插件通过 cdvStartInBackground 启动，确保不立刻抢占前台
    Bundle extras = getIntent().getExtras();
    // The extra is read with a false default, so an ordinary launch leaves the activity in front.
    if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
      moveTaskToBack(true);
    }

    // 延后一点点执行，确保 WebView 已创建好
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override public void run() {
        try {
          if (appView == null || appView.getEngine() == null) return;
          // The settings calls below need an android.webkit.WebView, so other engine views are
          // skipped.
          if (!(appView.getEngine().getView() instanceof WebView)) return;

          WebView wv = (WebView) appView.getEngine().getView();

          // 1) 每次启动都固定为 100%，并禁用任何缩放手势
          wv.getSettings().setTextZoom(100);
          wv.getSettings().setSupportZoom(false);

          // 2) 清理缓存和数据
          wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
          wv.clearCache(true);
          wv.clearFormData();
          wv.clearHistory();
          
          // 3) 清理cookies
          CookieManager cookieManager = CookieManager.getInstance();
          // A null callback means completion is not reported, and flush persists the emptied
          // store.
          cookieManager.removeAllCookies(null);
          cookieManager.flush();
          
          // 4) 检查记录的版本标记，如果不一致则清理更多数据
          Context context = getApplicationContext();
          SharedPreferences prefs = context.getSharedPreferences("app_cache", Context.MODE_PRIVATE);
          String lastVersion = prefs.getString("last_version", "");
          String currentVersion = "1.0.70"; // 缓存清理所用的版本标记
          
          // A missing marker reads as the default and never matches, so the first launch also
          // wipes. Writing the marker means later launches skip this until the hard-coded value
          // changes.
          if (!currentVersion.equals(lastVersion)) {
            // 版本变化了，清理更多数据
            wv.clearSslPreferences();
            wv.getSettings().setDomStorageEnabled(false);
            wv.getSettings().setDomStorageEnabled(true);
            WebStorage.getInstance().deleteAllData();
            
            // 记录新版本
            prefs.edit().putString("last_version", currentVersion).apply();
          }

        } catch (Exception e) {
          // 静默失败
        }
      }
    }, 200);

    loadUrl(launchUrl);
  }
}
