/*
 * Sends the given WebView's current content to the system print dialog on Letter paper.
 */
package com.calnerio.fanclub;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

public class PrintRunnable implements Runnable {
  final Activity act; final WebView web; final String name;
  PrintRunnable(Activity a, WebView w, String n) { act = a; web = w; name = n; }
  public void run() {
    try {
      PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
      // Letter paper
      PrintAttributes attrs = new PrintAttributes.Builder()
          .setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build();
      // The name serves as both the print job name and the document name; any failure is
      // swallowed, so nothing is shown.
      pm.print(name, web.createPrintDocumentAdapter(name), attrs);
    } catch (Exception e) {}
  }
}
