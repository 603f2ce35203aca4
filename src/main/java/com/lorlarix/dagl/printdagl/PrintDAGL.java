/*
 * Sends a list of image files, given as paths or file URIs, to the Android print framework as one
 * PDF with one A4 page per image. execute checks the arguments and moves to the UI thread, and
 * doPrint starts a print job whose adapter builds the PDF on demand in onWrite. The Cordova
 * callback reports only whether the job started, not whether printing succeeded.
 */
package com.lorlarix.dagl.printdagl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PrintDAGL extends CordovaPlugin {
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext cb) {
    // Returning false for any other action lets Cordova report the action as unknown.
    if (!"printImages".equals(action)) return false;

    final List<String> paths = new ArrayList<>();
    try {
      JSONArray arr = args.getJSONArray(0);
      for (int i = 0; i < arr.length(); i++) paths.add(arr.getString(i));
    } catch (JSONException e) { cb.error("参数错误"); return true; }

    if (paths.isEmpty()) { cb.error("没有可打印的图片"); return true; }

    // execute returns true at once, and the callback is answered later from doPrint on the UI
    // thread.
    cordova.getActivity().runOnUiThread(() -> doPrint(paths, cb));
    return true;
  }

  private void doPrint(List<String> paths, CallbackContext cb) {
    try {
      PrintManager pm = (PrintManager) cordova.getActivity().getSystemService(Context.PRINT_SERVICE);

      PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
        @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                       CancellationSignal cancel, LayoutResultCallback result, Bundle extras) {
          if (cancel.isCanceled()) {
            result.onLayoutCancelled();
            return;
          }
          PrintDocumentInfo info = new PrintDocumentInfo.Builder("dagl_print")
              .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
          // Passing true marks the content as changed, so the framework asks for a fresh write. No
          // page count is set, so the count comes from the written PDF.
          result.onLayoutFinished(info, true);
        }

        @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                                      CancellationSignal cancel, WriteResultCallback result) {
          PdfDocument doc = new PdfDocument();
          try {
            for (String p : paths) {
              // Cancellation is checked before each image, and the unfinished document is closed
              // before reporting it.
              if (cancel.isCanceled()) { doc.close(); result.onWriteCancelled(); return; }
              Bitmap src = BitmapFactory.decodeFile(toFilePath(p));
              // Images that fail to decode are skipped; if every image fails, the empty-page check
              // below reports the failure.
              if (src == null) continue;

              PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create()); // A4 @72dpi
              Canvas c = page.getCanvas();

              float pw = 595f, ph = 842f, margin = 24f;
              float maxW = pw - margin * 2, maxH = ph - margin * 2;
              float sx = maxW / src.getWidth(), sy = maxH / src.getHeight();
              // The smaller factor keeps the whole image inside the margins, and images smaller
              // than the page are enlarged. For a 1000x2000 image, sx=0.547 and sy=0.397, so
              // s=0.397, giving 397x794 drawn at dx=99, dy=24.
              float s = Math.min(sx, sy);
              float iw = src.getWidth() * s, ih = src.getHeight() * s;
              float dx = (pw - iw) / 2f, dy = (ph - ih) / 2f;

              c.drawBitmap(src, null, new RectF(dx, dy, dx + iw, dy + ih), null);
              doc.finishPage(page);
              src.recycle();
            }

            if (doc.getPages().isEmpty()) {
              doc.close();
              result.onWriteFailed("无法解析图片");
              return;
            }

            FileOutputStream fos = new FileOutputStream(dest.getFileDescriptor());
            doc.writeTo(fos);
            fos.flush();
            doc.close();
            // The requested page ranges are not applied, so every page is always reported as
            // written.
            result.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES });
          } catch (Exception e) {
            try { doc.close(); } catch (Exception ignored) {}
            try { result.onWriteFailed(e.getMessage() == null ? "打印写入失败" : e.getMessage()); } catch (Exception ignored) {}
          }
        }
      };

      PrintAttributes attrs = new PrintAttributes.Builder().build();
      pm.print("DAGL打印", adapter, attrs);
      cb.success("ok");
    } catch (Exception e) {
      cb.error(e.getMessage() == null ? "打印启动失败" : e.getMessage());
    }
  }

  // 将 file:// 或文件名转为可读路径
  private static String toFilePath(String uriOrPath) {
    if (uriOrPath == null) return null;
    try {
      Uri u = Uri.parse(uriOrPath);
      File f = new File(u.getPath());
      return (f.exists() ? f : new File(uriOrPath)).getAbsolutePath();
    } catch (Exception e) {
      return new File(uriOrPath).getAbsolutePath();
    }
  }
}
