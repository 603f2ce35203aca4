// Stand-in for the system's print spooler, which Robolectric lacks: PrintManager.print drives the
// adapter as the spooler does (start, layout, write into a file, finish) and keeps the outcome.
package com.lorlarix.dagl.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {
  /** The file that the last job wrote, or null when it failed or was cancelled. */
  public static File document;
  /** Why the last job wrote nothing: the adapter's failure message, or "cancelled". */
  public static String failure;
  /** Plays a user who cancels the next job while it is written. */
  public static boolean cancelNextWrite;

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    document = null;
    failure = null;
    adapter.onStart();
    adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { write(adapter); }

      @Override public void onLayoutFailed(CharSequence error) { failure = String.valueOf(error); }

      @Override public void onLayoutCancelled() { failure = "cancelled"; }
    }, new Bundle());
    adapter.onFinish();
    return null;
  }

  private static void write(PrintDocumentAdapter adapter) {
    CancellationSignal cancel = new CancellationSignal();
    if (cancelNextWrite) cancel.cancel();
    cancelNextWrite = false;
    try {
      File file = File.createTempFile("print", ".pdf");
      file.deleteOnExit();
      try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)) {
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, cancel, new PrintDocumentAdapter.WriteResultCallback() {
          @Override public void onWriteFinished(PageRange[] pages) { document = file; }

          @Override public void onWriteFailed(CharSequence error) { failure = String.valueOf(error); }

          @Override public void onWriteCancelled() { failure = "cancelled"; }
        });
      }
    } catch (IOException e) {
      failure = e.toString();
    }
  }
}
