// Stand-in for the PDF renderer behind PdfDocument, which Robolectric lacks: each page gets a canvas
// of the page's size that notes where bitmaps are drawn, and writeTo writes the finished pages as a
// plain PDF: a MediaBox a page, and a filled rectangle, in whole points, where each image was drawn.
package com.lorlarix.dagl.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
  private final List<List<RectF>> drawn = new ArrayList<>();
  private List<RectF> current;
  private boolean closed;

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    // Unlike PdfDocument, this stub makes no check for a page still open, so a second startPage
    // before finishPage passes instead of throwing IllegalStateException.
    if (closed) throw new IllegalStateException("document is closed!");
    List<RectF> rects = new ArrayList<>();
    current = rects;
    Bitmap surface = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(surface) {
      // Only this drawBitmap overload is recorded; any other drawing reaches only the surface
      // bitmap, which writeTo never reads, whereas PdfDocument renders everything drawn on the
      // page.
      @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) { rects.add(new RectF(dst)); }
    };
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    pages.add(page.getInfo());
    drawn.add(current);
  }

  @Implementation
  protected List<PdfDocument.PageInfo> getPages() {
    return Collections.unmodifiableList(pages);
  }

  @Implementation
  protected void close() {
    closed = true;
  }

  /** Objects: 1 catalog, 2 page tree, then for each page its dictionary and its content stream. */
  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    if (closed) throw new IllegalStateException("document is closed!");
    List<String> objects = new ArrayList<>();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) {
      PdfDocument.PageInfo info = pages.get(i);
      int h = info.getPageHeight();
      StringBuilder content = new StringBuilder();
      for (RectF r : drawn.get(i)) {
        content.append(Math.round(r.left)).append(' ').append(Math.round(h - r.bottom)).append(' ')
            .append(Math.round(r.width())).append(' ').append(Math.round(r.height())).append(" re f\n");
      }
      kids.append(3 + 2 * i).append(" 0 R ");
      objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " " + h
          + "] /Contents " + (4 + 2 * i) + " 0 R >>");
      objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
    }
    objects.add(0, "<< /Type /Catalog /Pages 2 0 R >>");
    objects.add(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");

    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
    pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
    for (int i = 0; i < objects.size(); i++) {
      xref.append(String.format("%010d 00000 n \n", pdf.size()));
      pdf.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
    }
    int start = pdf.size();
    pdf.write((xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start
        + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
    pdf.writeTo(out);
  }
}
