package com.lorlarix.dagl.filepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FilePicker extends CordovaPlugin {
  /**
   * Request code that tags the picker launch so onActivityResult can pass other plugins' results
   * to the superclass.
   */
  private static final int REQ_PICK = 8712;
  private CallbackContext callback;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
    if ("pickImages".equals(action)) {
      // A missing or non-boolean first argument means single selection.
      boolean multiple = args.optBoolean(0, false);
      callback = cb;
      openPicker(multiple);
      return true;
    }
    return false;
  }

  private void openPicker(boolean multiple) {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("image/*");
    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      cordova.startActivityForResult(this, i, REQ_PICK);
    } catch (ActivityNotFoundException e) {
      Intent chooser = Intent.createChooser(
          new Intent(Intent.ACTION_GET_CONTENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType("image/*"),
          "选择图片");
      try {
        cordova.startActivityForResult(this, chooser, REQ_PICK);
      } catch (Exception ex) {
        if (callback != null) { callback.error("无法打开文件选择器"); callback = null; }
      }
    }
  }

  @Override
  public void onActivityResult(int req, int res, Intent data) {
    if (req != REQ_PICK) { super.onActivityResult(req, res, data); return; }
    // The field is cleared before use, so a repeated result cannot answer the same call twice.
    CallbackContext cb = callback;
    callback = null;
    if (cb == null) return;

    if (res != Activity.RESULT_OK || data == null) {
      cb.error("已取消");
      return;
    }

    List<Uri> uris = new ArrayList<>();
    ClipData cd = data.getClipData();
    // Multi-select results arrive as ClipData, while a single pick may only set getData, so both
    // are checked.
    if (cd != null && cd.getItemCount() > 0) {
      for (int i = 0; i < cd.getItemCount(); i++) uris.add(cd.getItemAt(i).getUri());
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }

    JSONArray files = new JSONArray();
    for (Uri u : uris) {
      String fileUrl = copyToCache(u);
      if (fileUrl != null) files.put(fileUrl);
    }
    // URIs that fail to copy are dropped without notice, and the call errors only when none
    // succeed.
    if (files.length() == 0) {
      cb.error("未能读取所选图片");
      return;
    }
    cb.success(files);
  }

  private String copyToCache(Uri uri) {
    Activity act = cordova.getActivity();
    if (act == null) return null;
    try {
      // 读取原文件名扩展
      String ext = ".jpg";
      String name = queryDisplayName(uri);
      if (name != null) {
        int dot = name.lastIndexOf('.');
        // The extension is kept only when the dot is neither first nor last. For example,
        // "photo.PNG" gives ".png", while ".hidden" or "scan." keep ".jpg".
        if (dot > 0 && dot < name.length() - 1) ext = name.substring(dot).toLowerCase();
      }

      // 目标文件：cache/picked/pick_<时间戳>_<随机数><ext>
      File dir = new File(act.getCacheDir(), "picked");
      if (!dir.exists()) dir.mkdirs();
      // The millisecond timestamp plus a random number below 1000 keeps names from colliding
      // across picks.
      File out = new File(dir, "pick_" + System.currentTimeMillis() + "_" + (int)(Math.random()*1000) + ext);

      // 拷贝
      try (InputStream in = act.getContentResolver().openInputStream(uri)) {
        if (in == null) return null;
        try (OutputStream os = new FileOutputStream(out)) {
          // Copies in 8 KB chunks and stops when read returns -1 at end of stream, or 0.
          byte[] buf = new byte[8192];
          int n;
          while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
      }

      // 返回 file://…
      return "file://" + out.getAbsolutePath();
    } catch (Exception e) {
      // Any I/O failure yields null, and onActivityResult treats null as a skipped file.
      return null;
    }
  }

  private String queryDisplayName(Uri uri) {
    Activity act = cordova.getActivity();
    if (act == null) return null;
    Cursor c = null;
    try {
      // A null projection returns all columns, but only DISPLAY_NAME from the first row is read.
      // Any failure yields null, so the caller keeps ".jpg".
      c = act.getContentResolver().query(uri, null, null, null, null);
      if (c != null && c.moveToFirst()) {
        int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
        if (idx >= 0) return c.getString(idx);
      }
    } catch (Exception ignored) {
    } finally {
      if (c != null) try { c.close(); } catch (Exception ignored) {}
    }
    return null;
  }
}
